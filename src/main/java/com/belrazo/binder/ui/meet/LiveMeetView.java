/*
 * View contract for the live meet screen, extending BaseView and Stopwatch.TickListener so one
 * object both renders the meet and takes stopwatch ticks. Most members are abstract display
 * commands. The default methods near the end are aliases that forward to one of those abstract
 * methods, so an implementer writes each behaviour once. setChatBadge is the only method that
 * declares a checked exception, the nested ChatBadgeException.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import com.belrazo.meetsdk.MeetError;
import app.meet3.MeetSession;

import app.interactor.PresenceInteractor;
import app.media2.Stopwatch;
import app.model2.FolderItem;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.page.BaseView;
import callstate.CallState;
import app.core.ShapeTool;

public interface LiveMeetView extends BaseView, Stopwatch.TickListener
{
    /**
     * addParticipant, removeParticipant and this method take a MeetError, while updateUser and
     * removeUser take a SessionParticipant.
     */
    void updateParticipant(MeetError participant);

    void setVideoRect(boolean resetPosition, RectF rect);

    void showShape(RectF rect, ShapeTool tool, boolean visible);

    void removeParticipant(MeetError participant);

    void setHostName(String hostName);

    void addParticipant(MeetError participant);

    void showShareDialog(CallState currentCallState);

    void hideShareDialog();

    void setButtons(boolean handRaised, boolean mute, boolean recording);

    void setControlsVisible(final boolean shown, final boolean userTap);

    void showParticipantList();

    void showMessage(String message, PresenceInteractor.PresenceData presenceData);

    void showStartDialog();

    void updateUser(SessionParticipant participant);

    void showRecordingIndicator();

    void hideRecordingIndicator();

    void showMuteIcon();

    void hideMuteIcon();

    void showNotice(int resId, String subject);

    void showBackground();

    void hideBackground();

    void finishMeet();

    void removeUser(SessionParticipant participant);

    void showSession(UserBinder sessionData, FolderItem user);

    void showTitle(String title);

    void hideTitle();

    /**
     * Declares the checked ChatBadgeException, so every caller must catch or rethrow it.
     */
    void setChatBadge(int count) throws ChatBadgeException;

    void hideChatPanel();

    void showChatPanel();

    void toggleVideo();

    void hideVideo();
    void setMuteState(boolean muted);
    void showErrorCode(int code, String error);

    void setRecordingIcon(boolean isRecording);

    void setLockState(boolean locked);

    void onLeave();
    void refresh();
    void showEndScreen();
    void hideEndScreen();

    void setMuteIcon(boolean muted);
    void setOrgId(String orgId);

    void setCameraIcon(boolean enabled);

    void hideParticipantList();
    void showProgress();
    void hideProgress();

    void setRecordingState(MeetSession.RecordingState state);
    void showSettings();
    void dismissSettings();

    void showRetry();

    void setHandRaised(boolean isHost);

    void refreshRecordingLayout();

    void setStatus(int resId);

    void setLayoutMode(int layout);

    void onShareStopped();

    void showShareIcon();

    void onShareStarted();

    void hideShareIcon();

    void setRecording(boolean recording);

    void refreshToolbar();

    void requestPermission();

    void showSubtitle(String sub);

    void showFailure(int code, String err);

    void showDialog(String err, String code);

    void showReconnect();

    void onError3(int code, String errCode);

    void showWarning(int code, String warn);

    void setCallState(CallState state);

    void showToast(String message);

    void onSaveFailed();

    void clearShare();

    void updateShare();

    void revokePermission();

    /**
     * showProgressDialog and showLoading both forward to showProgress, and hideProgressDialog to
     * hideProgress, so overriding those two covers all four.
     */
    default void showProgressDialog() {
        showProgress();
    }

    default void hideProgressDialog() {
        hideProgress();
    }

    default void showLoading() {
        showProgress();
    }

    /**
     * setLocked forwards to setLockState, and setMicIcon to setMuteIcon.
     */
    default void setLocked(boolean locked) {
        setLockState(locked);
    }

    default void setMicIcon(boolean muted) {
        setMuteIcon(muted);
    }

    default void updateVideoLayout(RectF rect, ShapeTool tool, Boolean visible) {
        // Boolean.TRUE.equals turns a null visible into false instead of throwing on unboxing; for
        // example null leaves the shape hidden.
        showShape(rect, tool, Boolean.TRUE.equals(visible));
    }

    /**
     * Forwards its flag as the handRaised argument of setHandRaised.
     */
    default void setHostMode(boolean isHost) {
        setHandRaised(isHost);
    }

    /**
     * Passes the tab number through unchanged as the layout mode.
     */
    default void selectTab(int tab) {
        setLayoutMode(tab);
    }

    /**
     * A failed leave is shown through the same path as any other error code.
     */
    default void onLeaveMeetFailed(int code, String error) {
        showErrorCode(code, error);
    }

    /**
     * Carries only a message; it is thrown from setChatBadge.
     */
    class ChatBadgeException extends Exception
    {
        public ChatBadgeException(String msg)
        {
            super(msg);
        }
    }
}
