package app.pager;

import android.view.View;

import app.session.SessionStatus;

/**
 * Contract for a meeting toolbar. Many show and hide methods take the container view they act on.
 * Status methods take a SessionStatus, and there are no default implementations.
 */
public interface MeetToolbarView {
    void setIconResId(int resId);

    void showMeetStatus(SessionStatus status);

    void hideCameraButton();

    void hideMuteButton();

    void hideRecordingIndicator();

    void showRecordingIndicator();

    boolean isRecording();

    void hideMenu(View container);

    void hideBanner(View container);

    void showCloseButton();

    void hideHint(View container);

    void setSize(int w, int h);

    void setRecording(boolean arg0);

    boolean isExpanded();

    void showPanel(View container);

    void showMenu(View container);

    void showOptions();

    void hideAll();

    void hideTooltip(View container);

    void showMuteButton();

    void showTooltip(View container);

    void showAll();

    void onStatusChanged(SessionStatus status);

    void showHint(View container);

    void showLeaveButton();

    void showBanner(View container);

    void hidePanel(View container);

    boolean isMuted();

    void setLocked(boolean locked);

    void enterFullscreen();

    void exitFullscreen();

    void setBadgeCount(int count);

    boolean isToolbarVisible();

    void showOverlay(View container);

    void setTitleResId(int id);

    void hideOverlay(View container);

    void onLayoutChanged(SessionStatus status);

    void showDialogView(View container);

    void showCameraButton();

    void showSettings();

    void hideDialogView(View container);

    void setViewVisible(View container, boolean b);

    void resetLayout();

    void setViewPosition(View container, int position);
}
