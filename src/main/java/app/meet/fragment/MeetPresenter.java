/*
 * Contract between the pre-join screen and its presenter, typed by MeetView and UserBinder. A
 * nullable audioMuted means audio is unavailable, and AnonymousJoinPresenter then leaves the mute
 * flag unset. videoOn carries the camera choice.
 */
package app.meet.fragment;

import androidx.annotation.Nullable;

import app.model2.UserBinder;
import app.page.Presenter;

public interface MeetPresenter extends Presenter<MeetView, UserBinder> {
    void startScheduledMeet(@Nullable Boolean audioMuted, boolean videoOn);

    boolean isAutoMute();

    void joinAudio(@Nullable Boolean audioMuted, boolean videoOn);

    void setSessionCode(String sessionCode);

    void joinAnonymously(@Nullable String email, @Nullable String name, @Nullable String password, String sessionCode, Boolean audioMuted, boolean videoOn);

    void setAutoMute(boolean autoMute);
}
