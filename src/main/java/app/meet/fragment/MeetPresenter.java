package app.meet.fragment;

import androidx.annotation.Nullable;

import app.model2.UserBinder;
import app.page.Presenter;

public interface MeetPresenter extends Presenter<MeetView, UserBinder> {
    /**
     * The Boolean is the mute choice and may be null when audio is unavailable. The boolean
     * requests video.
     */
    void startScheduledMeet(@Nullable Boolean bool, boolean z);

    boolean isAutoMute();

    void joinAudio(@Nullable Boolean bool, boolean z);

    void setSessionCode(String str);

    void joinAnonymously(@Nullable String str, @Nullable String str2, @Nullable String str3, String str4, Boolean bool, boolean z);

    void setAutoMute(boolean autoMute);
}
