package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.android.cameraview.CameraView;

import action.PageActionListener;
import app.pager.MeetToolbarView;
import app.res.R;
import clip.ClipRecorder;
import editor.Editor;

/**
 * The page viewer's panel: the annotation tools of AnnotationToolbar, plus the page indicator and
 * the signing progress, the page's action buttons (sign, the signee's sign now, comments, add page), the comment count,
 * a warning line, the camera preview of a clip, and the panel's modes (navigation, sign, clip,
 * paint). The camera preview is the CameraView stand-in (stubs/), which startCamera starts and
 * shows and stopCamera stops and hides.
 */
public class PageDetailActionPanel extends AnnotationToolbar {

    /** The actions that the sign panel offers; the page view hands the picked one to the page. */
    public final List<Object> actions = new ArrayList<>();
    /** The tool buttons by annotation mode, used as anchors for the page's annotation popups. */
    public final SparseArray<View> toolButtons = new SparseArray<>();

    private TextView pageIndicator;
    private ProgressBar pageProgress;
    private View pageNavigation;
    private TextView commentsCount;
    private TextView warningText;
    private FrameLayout cameraFrame;
    private CameraView cameraView;
    private Button signButton;
    /** The signee's own action on a document waiting on him: signing it (startSigning). */
    private Button signNowButton;
    private Button commentButton;
    private Button addButton;
    private Button annotateButton;
    private View actionBar;

    private PageActionListener pageListener;
    private ClipRecorder.Callback recordListener;

    private boolean panelShown = true;
    private boolean signMode;
    private boolean clipMode;
    private boolean readOnly;
    private boolean restricted;
    private boolean drawEnabled = true;
    private boolean commentEnabled = true;
    private boolean annotateEnabled = true;
    private boolean annotateAllowed = true;
    private boolean signEnabled = true;
    private boolean clipEnabled;
    private boolean clipAllowed;
    private boolean videoClipEnabled;
    private boolean idPresent;
    private boolean floatingCameraEnabled;
    private boolean cameraOn;
    private boolean recording;
    private boolean paused;

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pageIndicator = findViewById(R.id.page_indicator);
        pageProgress = findViewById(R.id.page_progress);
        pageNavigation = findViewById(R.id.page_navigation);
        commentsCount = findViewById(R.id.comments_count);
        warningText = findViewById(R.id.warning_text);
        cameraFrame = findViewById(R.id.camera_preview);
        cameraView = new CameraView(getContext());
        cameraFrame.addView(cameraView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        actionBar = findViewById(R.id.page_action_bar);
        signButton = findViewById(R.id.action_sign);
        commentButton = findViewById(R.id.action_comment);
        addButton = findViewById(R.id.action_add);
        signButton.setOnClickListener(v -> {
            if (pageListener != null) {
                pageListener.onSignClick();
            }
        });
        signNowButton = findViewById(R.id.action_sign_now);
        signNowButton.setOnClickListener(v -> {
            if (pageListener != null) {
                pageListener.startSigning();
            }
        });
        commentButton.setOnClickListener(v -> {
            if (pageListener != null) {
                pageListener.openCommentsScreen(null);
            }
        });
        annotateButton = findViewById(R.id.action_annotate);
        // opens the annotation tools, their tool list shown, on the page, unless the page is only viewed
        annotateButton.setOnClickListener(v -> {
            if (!readOnly && !isViewOnly() && !clipMode) {
                showAnnotationTools();
                selectTool(0, false);
                if (actionListener != null) {
                    actionListener.onToolsRestored();
                }
            }
        });
        addButton.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onAddPageClicked(v);
            }
        });
        refresh();
    }

    /** The tools' panel shows once Annotate is tapped, not by the auto-hide timer. */
    @Override
    protected boolean autoHideEnabled() {
        return false;
    }

    /** The listener of the tools; when it is also the page's action listener, the buttons go there. */
    @Override
    public void setOnActionPanelEventListener(MeetToolbarView listener) {
        super.setOnActionPanelEventListener(listener);
        pageListener = listener instanceof PageActionListener ? (PageActionListener) listener : null;
    }

    public void setOnRecordStatusListener(ClipRecorder.Callback listener) {
        recordListener = listener;
    }

    /** Applies the enabled flags and the modes to the buttons. */
    public void refresh() {
        boolean editable = !readOnly && !isViewOnly();
        signButton.setEnabled(signEnabled && editable && !clipMode);
        commentButton.setEnabled(commentEnabled && idPresent && !clipMode);
        addButton.setEnabled(editable && !restricted && !signMode && !clipMode);
    }

    public void resetActions() {
        actions.clear();
        refresh();
    }

    public void clearPanel() {
        actions.clear();
        hideWarning();
        setActionVisible(false);
    }

    public void setActionVisible(boolean visible) {
        signNowButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSignVisible(boolean visible) {
        signButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAddEnabled(boolean enabled) {
        addButton.setVisibility(enabled ? VISIBLE : GONE);
        addButton.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        boolean editable = !readOnly && !isViewOnly();
        signButton.setEnabled(enabled && signEnabled && editable && !clipMode);
        commentButton.setEnabled(enabled && commentEnabled);
        addButton.setEnabled(enabled && editable && !restricted && !signMode && !clipMode);
    }

    public void disableAll() {
        drawEnabled = false;
        commentEnabled = false;
        clipEnabled = false;
        annotateEnabled = false;
        annotateAllowed = false;
        signEnabled = false;
        refresh();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        refresh();
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
        Editor.getInstance().setRestricted(restricted);
        refresh();
    }

    public void setDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
    }

    public void setCommentEnabled(boolean enabled) {
        commentEnabled = enabled;
        refresh();
    }

    /** annotating: the tools may be opened now; allowed: the page takes annotations at all. */
    public void setAnnotateEnabled(boolean annotating, boolean allowed) {
        annotateEnabled = annotating;
        annotateAllowed = allowed;
    }

    public void setSignEnabled(boolean enabled) {
        signEnabled = enabled;
        refresh();
    }

    public void setIdPresent(boolean present) {
        idPresent = present;
        refresh();
    }

    /** Whether the indicator lets the user move between pages. */
    public void setSwipeEnabled(boolean enabled) {
        pageNavigation.setEnabled(enabled);
    }

    public void setCommentsCount(int count) {
        commentsCount.setText(String.valueOf(count));
        commentsCount.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    // page indicator and progress

    public void setPageNavigationVisible(boolean visible) {
        pageNavigation.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The text of the indicator; navigable tells whether there are other pages to move to. The
     * indicator stands in this panel, above the page, clear of the bottom bar that bottomPadding
     * keeps it above: the padding would only take the page's height.
     */
    public void setPageIndicator(String text, boolean navigable, int bottomPadding) {
        pageIndicator.setText(text);
        pageIndicator.setVisibility(navigable ? VISIBLE : GONE);
    }

    public void showPageIndicator(String text, boolean navigable, int bottomPadding) {
        setPageIndicator(text, navigable, bottomPadding);
    }

    /** Shows page index + 1 of count as the signing progress. */
    public void setPageProgress(int index, int count) {
        pageProgress.setMax(Math.max(count, 1));
        pageProgress.setProgress(index + 1);
        pageProgress.setVisibility(VISIBLE);
    }

    public void showWarning(String text) {
        warningText.setText(text);
        warningText.setVisibility(VISIBLE);
    }

    private void hideWarning() {
        warningText.setVisibility(GONE);
    }

    // panel visibility

    public boolean isPanelShown() {
        return panelShown;
    }

    public void hide() {
        panelShown = false;
        hideTools();
    }

    @Override
    public void showToolbar() {
        panelShown = true;
        super.showToolbar();
        // the tools' panel (undo, redo) shows with the annotation tools alone
        if (!isAnnotationMode()) {
            findViewById(R.id.tool_panel).setVisibility(GONE);
        }
    }

    public void setActionBarVisible(boolean visible) {
        actionBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void hideBottomToolbar() {
        setActionBarVisible(false);
    }

    public void restoreToolbar() {
        setActionBarVisible(true);
        showToolbar();
    }

    public void updateToolbar() {
        refreshToolbar();
        refresh();
    }

    public void collapse() {
        collapseTools();
    }

    public void exitFullScreen() {
        if (actionListener != null) {
            actionListener.exitFullscreen();
        }
        showToolbar();
    }

    public void dismissPopups() {
        hideSizePanel();
    }

    public void showSecondaryActions() {
        if (actionListener != null) {
            actionListener.showOptions();
        }
    }

    // modes

    public boolean isSignMode() {
        return signMode;
    }

    public void enterSignMode() {
        signMode = true;
        clipMode = false;
        setActionVisible(true);
        refresh();
    }

    public void showSignPanel() {
        enterSignMode();
        setActionBarVisible(true);
    }

    public void enterNavigationMode() {
        signMode = false;
        disableAnnotationMode();
        setActionBarVisible(true);
        refresh();
    }

    public void setClipAllowed(boolean allowed) {
        clipAllowed = allowed;
    }

    public void setVideoClipEnabled(boolean enabled) {
        videoClipEnabled = enabled;
    }

    public void setClipEnabled(boolean enabled) {
        clipEnabled = enabled && clipAllowed;
    }

    public void setClipMode(boolean clipMode) {
        this.clipMode = clipMode;
        refresh();
    }

    public void enterClipMode() {
        if (videoClipEnabled) {
            setClipMode(true);
        }
    }

    /** The annotation tray can open while annotation is allowed on the page and in this mode. */
    public boolean isAnnotationTrayAvailable() {
        return annotateEnabled && annotateAllowed && !isViewOnly() && !clipMode;
    }

    public void showAnnotationTray() {
        enableAnnotationMode();
        expandTools();
    }

    public void showAnnotationTools() {
        enableAnnotationMode();
        showToolbar();
    }

    public void hideAnnotationTools() {
        disableAnnotationMode();
        collapseTools();
        // the tools' panel (undo, redo) goes with them, as before Annotate
        findViewById(R.id.tool_panel).setVisibility(GONE);
    }

    /** The paint tools, while drawing is allowed. */
    public void showPaintBar() {
        if (drawEnabled) {
            showAnnotationTools();
        } else {
            enterNavigationMode();
        }
    }

    public void resetTools() {
        stopAnnotating();
        collapseTools();
    }

    public void checkToolsOnResume() {
        if (isToolsExpanded() && !isAnnotating()) {
            collapseTools();
        }
    }

    /** Undoes every change of the current edit, one step after the other. */
    public void undoAll() {
        if (actionListener != null) {
            actionListener.onUndoClick(this);
        }
    }

    /** True while the panel records a clip, when saving progress is left to it. */
    public boolean isBusy() {
        return recording;
    }

    // the host's life cycle

    public void onHostPause() {
        if (recording) {
            paused = true;
        }
    }

    public void onHostResume() {
        if (!cameraOn) {
            paused = paused && recording;
        }
    }

    // camera and recording

    public void setFloatingCameraEnabled(boolean enabled) {
        floatingCameraEnabled = enabled;
    }

    /** The floating camera window takes over the preview while it is shown. */
    public void onFloatingCameraShown() {
        cameraFrame.setVisibility(GONE);
    }

    public void onFloatingCameraHidden() {
        cameraFrame.setVisibility(cameraOn && !floatingCameraEnabled ? VISIBLE : GONE);
    }

    /** Starts the preview of the camera with the given facing. */
    public void startCamera(int cameraId) {
        cameraOn = true;
        cameraView.setFacing(cameraId);
        cameraView.start();
        cameraFrame.setVisibility(VISIBLE);
    }

    /** Stops the preview; a running recording is paused until the camera is back. */
    public void stopCamera() {
        cameraOn = false;
        cameraView.stop();
        if (recording) {
            paused = true;
        }
        cameraFrame.setVisibility(GONE);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPaused() {
        return paused;
    }

    public void resumeRecording() {
        paused = false;
        recording = true;
    }

    public void stopRecording() {
        boolean wasRecording = recording;
        recording = false;
        paused = false;
        if (wasRecording && recordListener != null) {
            recordListener.onStopped();
        }
    }
}
