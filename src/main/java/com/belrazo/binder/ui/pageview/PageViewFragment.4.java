package com.belrazo.binder.ui.pageview;

import app.pager.BinderPageListView;
import app.pager.BinderPageView;
import app.pager.MeetToolbarView;
import app.pager.ToolbarVisibilityListener;
import app.res.R;

import app.signature.SignFieldView;
import app.signature.SignatureThumbAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.layer.ElementLayer;
import com.belrazo.binder.ui.chat.ChatActionHelper;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Preferences;
import com.belrazo.binder.ui.page.PageContainerFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.SignOptionsSheet;
import com.belrazo.meetsdk.CameraSession;
import com.belrazo.util.Log;
import app.media2.ChatMemberUtils;
import app.media2.SignFlow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SignatureElement;
import app.model2.SignatureFile;
import app.model2.Submission;
import app.model2.Workflow;

import app.interactor.ResultCallback;

import annotate.ErrorListener;

import annotator.AnnotationController;
import app.interactor.AppContext;
import broadcast.BroadcastSender;
import dateutil.DateFormatter;
import app.dialog.AlertDialogBuilder;
import panel.ActionPanelListener;
import parcel.ParcelUtils;
import recording.SaveRecordingFragment;
import signconfig.SignatureConfig;
import signdoc.SignDocumentFragment;
import tracker.PageTracker;
import ui.mention.MentionListAdapter;

/**
 * pageview fragment
 *
 */
public class PageViewFragment extends BasePageViewFragment implements MeetToolbarView, ToolbarVisibilityListener,
        BinderPageListView, AlertDialogFragment.DialogListener, SignatureThumbAdapter.OnItemSelectedListener,
        AnnotationController.ToolListener, FloatingWindowService.RecordListener, ActionPanelListener,
        ElementLayer.OnElementListener {
    BinderPageView presenter;
    private ConstraintLayout bottomBar2;
    private TextView titleText;
    private TextView subtitleText;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton actionButton;
    private View bottomPanel2;
    protected LinearLayout bottomPanel;
    private AlertDialog alertDialog;
    private AlertDialog confirmDialog;
    private final Handler mainHandler = new Handler();

    private ErrorListener pageController;

    private MentionListAdapter mentionAdapter;

    private boolean drawingEnabled;
    protected MenuItem signMenuItem;
    protected MenuItem pagesMenuItem;
    protected RecyclerView recyclerView;
    protected SignatureThumbAdapter pageAdapter;
    private SignFieldView firstFieldView;
    private SignFieldView secondFieldView;
    private SignFieldView thirdFieldView;
    protected PageDetailActionPanel actionPanel;
    private ChatActionHelper chatActionHelper;
    private boolean isMovingFile = false;
    private int cameraState = 0;
    private boolean pendingUpdate = false;
    private boolean isFirstLaunch = true;
    private boolean exitConfirmNeeded = false;
    private long filePageFeedSequence = -1L;
    private ActivityResultLauncher<Intent> activityResultLauncher;

    private void showErrorDialog(String message) {
        new AlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.R5, message))
                .cancelable(false)
                .message(R.string.S5)
                .setNegativeButton(R.string.W6, (dialog, which) -> onCloseConfirmed(dialog, which))
                .showDialog();
    }

    private void onFinishDialogClick(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void updatePageList(boolean update, SignatureFile pageFile) {
        // A null adapter, a null file or a file with no pages changes nothing, including the panel
        // visibility.
        if (pageAdapter != null && pageFile != null && !pageFile.getPages().isEmpty()) {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.VISIBLE);
            }
            pageAdapter.setItems(pageFile.getPages());
            pageAdapter.notifyDataSetChanged();
            // Passing true also hides the thumbnail list.
            if (update) {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            refreshFirstPage(update);
        }
    }

    private void configureSignatureSettings() {

        // With no board, the singleton keeps whatever sequential flag and step an earlier call
        // left. With a board but no workflow, signing is non-sequential with no current step.
        Board _binder = getCurrentBoard();
        if (_binder != null) {
            Workflow workflow = _binder.getWorkflow();
            if (workflow != null) {
                SignatureConfig.getInstance().setSequential(!workflow.isParallel());
                SignatureConfig.getInstance().setCurrentStep(workflow.getCurrentStep());
            } else {
                SignatureConfig.getInstance().setSequential(false);
                SignatureConfig.getInstance().setCurrentStep(null);
            }
        }
        SignatureConfig.getInstance().setSignatureLabel(this.getContext().getString(R.string.Io));
        SignatureConfig.getInstance().setInitialsLabel(this.getContext().getString(R.string.yd));
        SignatureConfig.getInstance().setDateLabel(this.getContext().getString(R.string.a6));
        SignatureConfig.getInstance().setTextLabel(this.getContext().getString(R.string.mq));
        SignatureConfig.getInstance().setNameLabel(this.getContext().getString(R.string.p4));
        SignatureConfig.getInstance().setCompanyLabel(this.getContext().getString(R.string.kc));
        SignatureConfig.getInstance().setTitleLabel(this.getContext().getString(R.string.hp));
        SignatureConfig.getInstance().setDefaultFontSize(12f);
        SignatureConfig.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        SignatureConfig.getInstance().setResources(getContext().getResources());
        String path = AppContext.getCacheDirPath() + "/signature_checkbox_empty.png";
        String path1 = AppContext.getCacheDirPath() + "/signature_checkbox_checked.png";
        String path2 = AppContext.getCacheDirPath() + "/signature_radio_button_empty.png";
        String path3 = AppContext.getCacheDirPath() + "/signature_radio_button_checked.png";
        File file = new File(path);
        File file1 = new File(path1);
        // The cached PNGs are decoded from drawables only when the path is not an existing regular
        // file, so later calls reuse the files already written.
        if (!file.isFile() || !file.exists()) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.Z);
            DialogUtils.saveBitmap(bmp, file);
        }
        if (!file1.isFile() || !file1.exists()) {
            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.Y);
            DialogUtils.saveBitmap(bmp1, file1);
        }
        // The paths are set whether or not the save above succeeded.
        SignatureConfig.getInstance().setCheckboxEmptyPath(path);
        SignatureConfig.getInstance().setCheckboxCheckedPath(path1);

        File file2 = new File(path2);
        File file3 = new File(path3);
        if (!file2.isFile() || !file2.exists()) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.a5);
            DialogUtils.saveBitmap(bmp, file2);
        }
        if (!file3.isFile() || !file3.exists()) {
            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.Z4);
            DialogUtils.saveBitmap(bmp1, file3);
        }

        SignatureConfig.getInstance().setRadioCheckedPath(path3);
        SignatureConfig.getInstance().setRadioEmptyPath(path2);
        // Runs after all labels, sizes and image paths are set.
        SignatureConfig.getInstance().initialize();

        // The cache directory is set only for local binders. Otherwise it keeps any earlier value.
        if (binder != null && binder.isLocal()) {
            SignatureConfig.getInstance().setCacheDir(AppContext.getCacheDirPath());
        }

    }

    private void refreshPages() {
        switchToAnnotationTray(true);
    }

    private void bindViews(View container) {
        bottomBar2 = container.findViewById(R.id.ov);
        titleText = container.findViewById(R.id.rv);
        subtitleText = container.findViewById(R.id.uv);
        progressIndicator = container.findViewById(R.id.tv);
        actionButton = container.findViewById(R.id.sv);
        actionButton.setOnClickListener(this);
    }

    private void onDialogDismiss(DialogInterface dialog, int which) {
        // The field is cleared before dismissing so the next isActive call can build a fresh
        // dialog.
        alertDialog = null;
        dismissAlertDialog();
    }

    private void showSignatureOptions() {
        SignOptionsSheet optionsView = new SignOptionsSheet(getActivityOrNull());
        optionsView.setListener(new SignOptionsSheet.Listener() {

            @Override
            public void onFirstOption() {
                requestPermissionForMode(false);
            }

            @Override
            public void onSecondOption() {
                requestPermissionForMode(true);
            }
        });
        optionsView.show();
    }

    // True when the current signee's submission is the assignee and its status is 2.
    private boolean isCurrentPageSignable() {
        SignatureFile currentPage = presenter.getSignFile();
        if (currentPage != null) {
            Entity pageFeed = currentPage.getAssignee();
            Submission submission = currentPage.getSubmission();
            return pageFeed != null
                    && submission != null
                    && pageFeed.equals(submission)
                    && currentPage.getAssignee().getStatus() == 2;
        }
        return false;
    }

    private void showInvalidPassword(FileItem file) {
        if (getActivityOrNull() == null) {
            Log.w("PageView", "showInvalidPassword: activity destroyed!");
            return;
        }
        // The primary fragment is told about the bad password before the dialog is shown.
        PageContainerFragment primaryFragment = getPrimaryFragment2();
        if (primaryFragment != null) {
            primaryFragment.onInvalidPassword(file);
        }
        showPasswordDialog(file, AppContext.getResourceString(R.string.wr), AppContext.getResourceString(R.string.Lh));
    }

    private void showPasswordDialog(FileItem file, String title, String message) {
        AlertDialogFragment.Builder annotationFileFragment = new AlertDialogFragment.Builder(getActivityOrNull());
        annotationFileFragment.setTitle(title);
        annotationFileFragment.setMessage(message);
        annotationFileFragment.setPositiveButton(R.string.mu, PageViewFragment.this);
        annotationFileFragment.setNegativeButton(R.string.Y3, PageViewFragment.this);
        annotationFileFragment.setListener(PageViewFragment.this);
        Bundle args = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        // The file travels in the dialog extras under "entity" so the dialog callback can tell
        // which file was meant.
        args.putParcelable("entity", ParcelUtils.wrap(fileVO));
        annotationFileFragment.setExtras(args);
        super.showDialogFragment(annotationFileFragment.build(), "enter_password_dlg");
    }

    private boolean isClipMode() {
        Bundle extras = getArguments();
        // Missing arguments count as not in clip mode.
        return extras != null && extras.getBoolean("binder-clip", false);
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        dismissAlertDialog();
    }

    private void updateMenuVisibility() {
        if (pagesMenuItem != null) {
            // The pages item is visible only on first launch, and the sign item is always hidden
            // here.
            pagesMenuItem.setVisible(isFirstLaunch);
        }
        if (signMenuItem != null) {
            signMenuItem.setVisible(false);
        }
    }

    private Entity currentBinderFile;

    private AnnotationController annotationController;

    @Override
    public void updateMembers(List<BoardCollaborator> list) {
        ChatMemberUtils.setMembers(mentionAdapter, list);
    }

    @Override
    public void onPanelItemSelected(int pos) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().onActionSelected(actionPanel.actions.get(pos));
        }
    }

    private int cameraId;
    private boolean cameraStarted = false;

    @Override
    public void onStartCamera(CameraSession.CameraInfo cameraInfo) {
        Log.i("PageView", "onStartCamera: cameraId={}", cameraInfo);
        cameraId = cameraInfo.getCameraId();
        // The started flag is reset before the permission request, and the id is kept for when the
        // camera actually starts.
        cameraStarted = false;
        requestCameraPermission();
    }

    public boolean isPageViewVisible() {
        return bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onErrorCode(int errorCode, String message) {
        // Without a presenter nothing is shown. The toast appears only when the presenter does not
        // handle the error itself.
        if (presenter != null && !presenter.handleError(errorCode, message)) {
            UiUtils.showErrorToast(AppContext.getAppContext(), R.string.Im);
        }
    }

    @Override
    public void openSignatureFlow() {
        // The arguments are copied so adding the sign file and binder does not change this
        // fragment's own arguments. Request code 125 identifies the result.
        Bundle args = new Bundle(getArguments());
        args.putParcelable("KEY_SIGN_FILE", presenter.getSignFile());
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
        UiUtils.startFragmentForResult(getActivityOrNull(), PageViewFragment.this, 125,
                ActivityRegistry.getActivityClass(8), SignDocumentFragment.class.getName(), args);
    }

    @Override
    public void onFileRemoved(FileItem file) {
        super.closeView();
    }

    public void showPositionTips() {
        if (!Preferences.getBoolean("ever_show_position_tips", false)) {
            // The tip is shown once. The preference is written only when the toast actually shows,
            // so later calls keep trying until the conditions hold.
            if (presenter != null && (presenter.getSignFile() == null && canEditSignature())) {
                Toast.makeText(getContext(), R.string.mD, Toast.LENGTH_LONG).show();
                Preferences.putBoolean("ever_show_position_tips", true);
            }
        }
    }

    @Override
    public void showWebEditorDialog(int accountType, String joinUrl) {
        AlertDialogFragment.Builder annotationFileFragment = new AlertDialogFragment.Builder(
                getActivityOrNull());
        int title = R.string.Ev;
        String message = getResources().getString(R.string.d1);
        annotationFileFragment.setMessage(message);
        annotationFileFragment.setPositiveButton(title, this);
        annotationFileFragment.show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onEntityChanged() {
        Entity mEntity = this.getCurrentEntity();
        updateButtons(mEntity);
    }

    @Override
    public void onStopCamera() {
        Log.i("PageView", "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    @Override
    public void onPrepareEdit() {
        DialogUtils.setKeepScreenOn(true, getActivityOrNull());
        if (actionPanel != null) {
            actionPanel.collapse();
        }
        currentBinderFile = getCurrentEntity();
    }

    @Override
    public void onElementChanged(SignatureElement element) {
        if (pageAdapter != null) {
            pageAdapter.refresh();
        }
    }

    @Override
    public void showSaveProgress() {
        // Save progress is suppressed while the action panel is busy.
        if (!actionPanel.isBusy()) {
            super.showSaveProgress();
        }
    }

    protected void startSignNow(SignatureFile pageFile) {
        setContentTopMargin();
        setRecording(true);
        // This fills the shared SignatureConfig singleton, which must happen before signing
        // starts.
        configureSignatureSettings();

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            private void onSignStarted(SignatureFile pageFile) {
                if (getActivityOrNull() != null) {
                    updatePageList(true, pageFile);
                    getPrimaryFragment2().setSignMode(true);
                    updateMenuState(true);
                    updatePageIndicator();
                    updateTitle(AppContext.getResourceString(R.string.k2));
                    actionPanel.enterSignMode();
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                Log.i("PageView", "startSignNow: success");
                if (getActivityOrNull() != null) {
                    // The page file is stored at once. The UI switch is posted and rechecks the
                    // activity, since it may be gone by the time the post runs.
                    setCurrentPageFile(pageFile);
                    mainHandler.post(() -> {
                        onSignStarted(pageFile);
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("PageView", "startSignNow: errorCode={}, message={}", errorCode, errorMessage);
            }
        };
        // On error only a log entry is written. The margin, recording flag and signature config
        // set above stay as they are.
        presenter.startSignNow(pageFile, callback);
    }

    @Override
    public void startSigning() {
        // Stops before any sign flow starts when the network check fails.
        if (!DialogUtils.checkNetworkAvailable(getContext())) {
            return;
        }
        SignFlow.start(binder, presenter.getSignFile(), filePageFeedSequence, getActivityOrNull(), true);
    }

    protected boolean isPanelOpen() {
        return annotationController != null && annotationController.isOpen();
    }

    @Override
    public void onItemSelected(Submission pageFeed, int pos, boolean signable) {
        if (getPrimaryFragment2() == null) {
            return;
        }
        // Pending edits are saved first only when the item is signable. Tool buttons are bound
        // only after the save succeeds, and a failed save leaves them unbound with just a log
        // entry.
        if (getPrimaryFragment2().hasPendingChanges() && signable) {
            getPrimaryFragment2().savePendingChanges(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void o) {
                    bindToolButtons(pageFeed, pos);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("PageView", "errorCode={},message={}", i, s);
                }
            });
        } else {
            if (pos == 0) {
                // The first item goes to performPageAction after 50 ms instead of binding tool
                // buttons directly.
                mainHandler.postDelayed(() -> performPageAction(pageFeed, pos), 50);
            } else {
                bindToolButtons(pageFeed, pos);
            }
        }
    }

    public void openSignDocument(SignatureFile pageFile) {
        if (!DialogUtils.checkNetworkAvailable(getContext())) {
            return;
        }
        setContentTopMargin();
        setRecording(true);
        configureSignatureSettings();
        setCurrentPageFile(pageFile);
        // Posted so the sign screen opens after the current page file and signature config above
        // are in place.
        mainHandler.post(() -> onSignatureSaved(pageFile));
    }

    @Override
    public void showUnsupported() {
        UiUtils.showToast(AppContext.getAppContext(), R.string.ma);
    }

    @Override
    public void onSignClick() {
        if (presenter != null) {
            Entity mEntity = this.getCurrentEntity();
            if (mEntity instanceof BinderPage) {
                BinderPage mBinderPage = (BinderPage) mEntity;
                // Only BinderPage entities can be signed here. Other entity types are ignored
                // without feedback.
                if (!this.isPageEnabled(mBinderPage)) {
                    this.showNotReadyMessage();
                } else {
                    presenter.signPage((BinderPage) mEntity);
                }
            }
        }
    }

    @Override
    public boolean isActive() {
        // This is a one-shot flag: the first call after a move returns false and clears it, and
        // later calls fall through. Every other path returns true.
        if (isMovingFile) {
            isMovingFile = false;
            return false;
        }

        if (exitConfirmNeeded) {
            if (binder != null && binder.isEditable()) {
                showPermissionDialog();
            } else {
                this.showErrorDialog(getString(R.string.n));
            }
        } else {
            // The null check keeps repeated calls from stacking dialogs. onDialogDismiss clears
            // the field so a later call can build a new one.
            if (alertDialog == null) {
                AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
                builder.messageText(getString(R.string.Vq));
                builder.confirmButton(getString(R.string.wj), (dialog, which) -> onDialogDismiss(dialog, which));
                alertDialog = builder.create();
                alertDialog.show();
            }
        }
        return true;
    }

    @Override
    public void endAnnotationEdit() {
        annotationController.finishEditing();
    }

    @Override
    public void onRecordStopped(String videoPath, long recordStartTime) {

        // Undoes the keep-screen-on set in onPrepareEdit.
        DialogUtils.setKeepScreenOn(false, getActivityOrNull());

        if (!TextUtils.isEmpty(videoPath)) {
            long duration = 0;
            int videoWidth = 0;
            int videoHeight = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try (FileInputStream inputStream = new FileInputStream(videoPath)) {
                    retriever.setDataSource(inputStream.getFD());
                }

                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoWidthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // Long.parseLong and Integer.parseInt throw NumberFormatException on null, so
                // missing metadata leaves the values at 0. A failure part way keeps the values
                // already parsed, e.g. the duration when only the width is missing.
                try {
                    duration = Long.parseLong(durationStr);
                    videoWidth = Integer.parseInt(videoWidthStr);
                    videoHeight = Integer.parseInt(videoHeightStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                Log.e("PageView", "onRecordStopped() - ", e);
                UiUtils.showErrorToast(AppContext.getAppContext(), R.string.Il);
                return;
            } finally {
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        retriever.release();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Bundle extras = new Bundle();
            extras.putLong("startTime", recordStartTime);//视频开始时间
            extras.putLong("duration", duration);//视频时长
            // The name is a formatted resource around the current date in MM-dd-yyyy form,
            // followed by ".mp4".
            extras.putString("recordName", AppContext.getFormattedString(R.string.M4, DateFormatter.format(System.currentTimeMillis(), "MM-dd-yyyy")) + ".mp4");
            extras.putString("path", videoPath);
            extras.putInt("video_width", videoWidth);
            extras.putInt("video_height", videoHeight);
            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(binder.getObjectId());
            extras.putParcelable("entity", ParcelUtils.wrap(entityVO));

            // Falls back to the application context so the save screen still opens after the
            // activity is gone.
            Context ctx = getActivityOrNull();
            if (ctx == null) {
                ctx = AppContext.getAppContext();
                Log.d("PageView", "onRecordStopped activity is destroyed!");
            }

            // currentBinderFile is captured in onPrepareEdit. Pages and files attach different
            // extras keys, and any other type attaches nothing.
            if (currentBinderFile != null) {
                if (currentBinderFile instanceof BinderPage) {
                    BinderPageVO binderPageVO = new BinderPageVO();
                    binderPageVO.copyFrom((BinderPage) currentBinderFile);
                    extras.putParcelable("BinderPageVO", ParcelUtils.wrap(binderPageVO));
                } else if (currentBinderFile instanceof FileItem) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom((FileItem) currentBinderFile);
                    extras.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO));
                }
            }

            if (cameraState == 1) {
                // The size argument is rendered as "500MB".
                extras.putString("message", AppContext.getFormattedString(R.string.Q4, String.format("%dMB", 500L)));
            }
            if (getFolderArgument() != null) {
                extras.putParcelable("folder", getFolderArgument());
            }
            extras.putBoolean("Show_Share", presenter != null && presenter.canShare());
            UiUtils.startFragment(ctx, ActivityRegistry.getActivityClass(8), SaveRecordingFragment.class, extras);
        }
        this.hideProgress();

        // In clip mode the hosting activity closes once the recording has been handed off.
        if (isClipMode() && getActivityOrNull() != null) {
            getActivityOrNull().finish();
        }
    }

    public void prepareSignDocument(SignatureFile pageFile) {
        setCurrentPageFile(pageFile);
        openSignDocument(pageFile);
    }

    @Override
    public boolean canAddSignature() {
        Entity mEntity = this.getCurrentEntity();
        if (mEntity instanceof BinderPage) {
            // Type-1 pages never accept signatures, and non-page entities return false.
            return ((BinderPage) mEntity).getPageType() != 1;
        } else {
            return false;
        }
    }

    @Override
    public void onBindView(View container) {

    }

    @Override
    public void onTouchEnd(View container) {

    }

    @Override
    public void refreshToolbar() {
        actionPanel.refresh();
    }

    @Override
    public void openWhiteboard(View container) {
        // Only BinderPage entities open the whiteboard. After the broadcast is sent, the activity
        // finishes.
        if (!drawingEnabled) {
            return;
        }
        Entity mEntity = getCurrentEntity();
        if (mEntity instanceof BinderPage) {
            Entity pageable = ((BinderPage) mEntity).getFile();
            if (pageable != null) {
                PageTracker.INSTANCE.track(pageable.getId());
            }
            Intent drawIntent = new Intent("com.belrazo.temp.whiteboard");
            BinderPageVO binderPageVO = new BinderPageVO();
            binderPageVO.copyFrom((BinderPage) mEntity);
            drawIntent.putExtra("pager", ParcelUtils.wrap(binderPageVO));
            BroadcastSender.getInstance(getContext()).send(drawIntent);
            getActivityOrNull().finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.i("PageView", "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);

        hideCommentInput();

        clearSelection();

        Entity mEntity = null;

        if (pagerAdapter != null) {
            Log.i("PageView", "onPageSelected: count={}", pagerAdapter.getCount());
            mEntity = pagerAdapter.getEntity(position);
            // An open page view is closed only for non-file entities. A FileItem or a null entity
            // resets the page UI instead.
            if (mEntity != null && !(mEntity instanceof FileItem)) {
                if (isPageViewVisible()) {
                    closePageView(null);
                }
            } else {
                resetPageUi();
            }
            updateTitleFromPage(mEntity);
            updateButtons(mEntity);
        }

        if (actionPanel != null) {
            // Sign visibility is left as it was while the shared config reports mode 3.
            if (SignatureConfig.getInstance().getMode() != 3) {
                actionPanel.setSignVisible(!binder.isPrivate() && isSignEnabled());
            }

            // This only ever sets read-only. A writable binder does not clear an earlier read-only
            // state here.
            if (binder.isReadOnly()) {
                actionPanel.setReadOnly(true);
            }
        }

        if (actionPanel != null) {
            if (!actionPanel.isSignMode()) {
                int totalPages = 1;
                int index = 1;
                if (mEntity instanceof BinderPage) {
                    BinderPage binderPage = (BinderPage) mEntity;
                    if (binderPage.getPageType() == 1) {
                        actionPanel.setSwipeEnabled(false);
                    } else {
                        FileItem file = binderPage.getFile();
                        if (file != null) {
                            totalPages = file.getPageCount();
                            index = pagerAdapter.indexOf(mEntity);
                        }
                        actionPanel.setSwipeEnabled(true);
                    }
                    // A sign file in progress takes priority over the selected page when building
                    // the action bar.
                    if (presenter != null && presenter.getSignFile() != null) {
                        presenter.updateActionBar(presenter.getSignFile());
                    } else {
                        if (presenter != null) {
                            presenter.updateActionBar(mEntity);
                        }
                    }
                } else {
                    actionPanel.setSwipeEnabled(false);
                    if (presenter != null) {
                        presenter.updateActionBar(mEntity);
                    }
                }
                if (totalPages != 0) {
                    // Index and total default to 1 of 1 for non-file entities and type-1 pages,
                    // and the indicator is skipped when a file reports 0 pages. The boolean is
                    // true only for multi-page files, e.g. page 3 of 10.
                    actionPanel.setPageIndicator(getString(R.string.OB, index, totalPages), totalPages != 1, 0);
                }

            } else {
                updatePageIndicator();
            }
        }

        // Posted so it runs after this method and the base class selection handling have returned.
        mainHandler.post(() -> onPageSelected2());

        // This runs 300 ms later on the pager's own queue, after the selection work above and the
        // posted onPageSelected2 have been queued.
        pager.postDelayed(() -> expandFolderPages(position), 300);

        if (pagerAdapter != null) {
            // The count runs from the end of the pager, so with 5 pages the value is 3 at position
            // 1 and 0 at the last page.
            refreshMandatoryRead(pagerAdapter.getCount() - 1 - position);
        }
    }

}
