/*
 * Declares what a meeting toolbar offers. Camera, mute, recording indicator, banner and hint each
 * have paired show and hide calls, while the panel and tooltip have only hide calls. Click
 * handlers receive the tapped View. Tool selection and size callbacks are keyed by int ids. Lock,
 * fullscreen, expansion and visibility state can be changed or queried, and isRecording,
 * isExpanded, isLocked and shouldKeepToolbar report state before callers act.
 */
package app.pager;

import android.view.View;

import app.session.SessionStatus;

/**
 * Contract for a meeting toolbar. Many show and hide methods take the container view they act on.
 * Status methods take a SessionStatus, and there are no default implementations.
 */
public interface MeetToolbarView {
    void onColorChanged(int color);

    void showMeetStatus(SessionStatus status);

    void hideCameraButton();

    void hideMuteButton();

    void hideRecordingIndicator();

    void showRecordingIndicator();

    boolean isRecording();

    void onMoreToggle(View view);

    void hideBanner(View container);

    void showCloseButton();

    void hideHint(View container);

    void onToolSizeChanged(int toolResId, int size);

    void setScrollVisible(boolean visible);

    boolean isExpanded();

    void onAddPageClicked(View view);

    void onMoreClicked(View view);

    void showOptions();

    void onActionsCollapsed();

    void hideTooltip(View container);

    void showMuteButton();

    void onSizeButtonClick(View view);

    void onToolsRestored();

    void onStatusChanged(SessionStatus status);

    void showHint(View container);

    void showLeaveButton();

    void showBanner(View container);

    void hidePanel(View container);

    boolean isLocked();

    void setLocked(boolean locked);

    void enterFullscreen();

    void exitFullscreen();

    void onToolIdSelected(int id);

    boolean shouldKeepToolbar();

    void onRedoClick(View view);

    void onToolSelected(int id);

    void onEraseClick(View view);

    void onLayoutChanged(SessionStatus status);

    void onConfirmClick(View view);

    void showCameraButton();

    void toggleLock();

    void onUndoClick(View view);

    void onLaserToggled(View view, boolean checked);

    void onToolsReset();

    void setViewPosition(View container, int position);

    void setToolbarVisible(boolean visible);
}
