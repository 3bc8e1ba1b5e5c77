package app.meet.call;

import app.page.BaseView;

import app.model2.Board;
import app.model2.UserBinder;
import app.model2.UserRelation;

/**
 * Implemented by the call screen; the presenter checks it is attached before every call.
 */
public interface CallView extends BaseView {
    void dismiss();

    void showActiveMeet(Board binder);

    void setMyName(String name);

    void showMeetJoined();

    void showMessageSent();

    void showMeet(UserBinder binder);

    void showChannel(UserRelation relation);

    void onUserJoined();

    void onMeetEnded();

    /** Told that the other party's name changed. */
    void onNameChanged(String name);

    /** Told that the call was hung up. */
    void onHangUp();

    /** Told that the call has nothing going on. */
    void onIdle();
}
