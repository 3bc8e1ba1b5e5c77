/*
 * Presenter contract that pairs a CallView with a UserBinder: implementers take call-state and
 * meeting-name updates, report whether presenting, set muting, and answer per-user checks for
 * hiding names and isOneOneChat.
 */
package app.meet.call;

import app.model2.User;
import app.model2.UserBinder;
import app.page.Presenter;

public interface CallPresenter extends Presenter<CallView, UserBinder> {
    void onCallStateUpdated(String state, boolean videoMode);

    boolean isPresenting();

    void onMeetingNameUpdated(String name);

    boolean shouldHideName(User user);

    void setMuted(boolean width);

    boolean isOneOneChat(User user);
}
