package com.belrazo.binder.ui.pageview;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import annotate.ErrorListener;
import annotate.StringCallback;

import app.binder2.MepCoreManager;

import app.interactor.ResultCallback;

import app.media2.DisplayNames;
import app.media2.MediaOpener;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.media2.PostActivityUtil;
import app.media2.SnackbarUtils;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.User;

import app.pager.BinderPageListView;
import app.pager.BinderPageView;
import app.pager.MeetToolbarView;
import app.pager.ToolbarVisibilityListener;

import app.res.R;
import app.res.ColorResources;

import app.signature.ChoiceFragment;
import app.signature.SignFieldView;
import app.signature.SignatureThumbAdapter;
import app.signature.TypedSignatureFragment;

import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.ContentHost;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import app.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageFragment;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.CameraSource;
import com.belrazo.util.Log;

import comments.CommentsFragment;
import app.config.BooleanResourceCache;
import controller.AnnotationController;
import app.interactor.AppContext;
import core.PdfFragment;
import app.dialog.AlertDialogBuilder;
import editor.Editor;
import editor.StampItem;
import element.ViewHelper;
import fileopen.FileOpenHelper;
import floating.FloatingManager;
import parcel.ParcelUtils;
import policy.AccessPolicy;
import app.annotation.AnnotationStore;
import app.resource2.SvgElement;
import theme.ColorUtils;
import tools.ToolListener;

/**
 * Page viewer screen. It routes toolbar, signing, stamp, comment, clip and meet callbacks to the
 * action panel, the presenter and the shared Editor state.
 */
public class PageViewFragment extends BasePageViewFragment implements
        MeetToolbarView, ToolbarVisibilityListener, BinderPageListView,
        ContentHost.Listener, SignatureThumbAdapter.OnItemSelectedListener, AnnotationController.ChoiceListener,
        FloatingWindowService.Listener, ToolListener, SignatureLayer.FolderSelectListener {

    private final Handler mainHandler = new Handler();

    protected PageDetailActionPanel actionPanel;

    private View commentInputContainer;

    private EmojiconAutoMentionedTextView commentInput;

    private View turnView;

    private boolean dragInProgress;
    private boolean drawingEnabled;
    protected SignatureThumbAdapter pageAdapter;

    private androidx.appcompat.app.AlertDialog confirmDialog;
    private SignFieldView button60;
    private SignFieldView button70;
    private SignFieldView button80;
    private SignFieldView button90;
    private SignFieldView button100;
    private SignFieldView button110;
    private SignFieldView bookmarkHelper;

    BinderPageView presenter;
    protected String[] colorStartArray;
    private String[] colorEndArray;
    private StringCallback choiceCallback;

    ActivityResultLauncher<Intent> choiceLauncher;

    private ErrorListener pageController;
    private String currentFileName;
    private View bottomPanel2;
    private ConstraintLayout bottomBar2;
    private boolean clipEnabled = false;
    private boolean cameraStarted = false;
    private int cameraId;
    private boolean hasPendingAction = false;
    private boolean isFromTransactionOverview = false;
    private long filePageFeedSequence = -1;

    private AnnotationController annotationController;
    private ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    protected int getLayoutResId() {
        return R.layout.pageview_wrapper;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clip mode is applied only when clipping is enabled and the host reports clip mode. The
        // action panel must already exist here, since it is not null-checked.
        if (this.clipEnabled) {
            if (this.isClipMode()) {
                this.actionPanel.setClipMode(true);
            }
        }
    }

    @Override
    public void scrollToPage(final BinderPage entity) {
        if (this.pagerAdapter != null) {
            // positionOf returns -1 for a page the adapter does not hold, and the pager is left
            // where it is.
            int pos = this.pagerAdapter.positionOf(entity);
            if (pos != -1 && this.pager != null) {
                this.pager.setCurrentItem(pos);
            }
        }
    }

    @Override
    public void onStartFullScreenCamera(CameraSource.CameraInfo info) {
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", info);
        // The camera id and the started flag are stored before the capture request, so the capture
        // step can read them.
        this.cameraId = info.getCameraId();
        this.cameraStarted = true;
        this.requestScreenCapture();
    }

    @Override
    public void openCommentsScreen(Bundle bd) {
        UiUtils.showFragment(getActivity(), Navigator.getContainerId(8), CommentsFragment.class.getName(), bd, CommentsFragment.class.getSimpleName());
    }

    public void notifyPresenterPage(BinderPage e) {
        if (this.presenter != null && e != null) {
            this.presenter.setCurrentPage(e);
        }
    }

    @Override
    public void onViewTapped(View view) {
    }

    @Override
    public void placeStamp(StampItem stampItem, float x, float y) {
        super.placeStamp(stampItem, x, y);

        actionPanel.restoreToolbar();
    }

    @Override
    public void onPageGroupOpen() {

        if (!isPaginationEnabled()) {
            Log.w("PageView", "onPageGroupOpen: pagination disabled");
            return;
        }

        // Pending changes are saved before the stack opens. The stack opens on success and on
        // error, so a failed save never blocks navigation.
        if (this.getPrimaryFragment2().hasPendingChanges()) {
            this.getPrimaryFragment2().savePendingChanges(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    openBinderFileStack();
                }

                @Override
                public void onError(int i, String s) {
                    openBinderFileStack();
                }
            });
        } else {
            this.openBinderFileStack();
        }

    }

    @Override
    public void openPageFlow() {
        Navigator.showPageFlow(getContext(), binder, this.presenter.getCurrentFile(), false, filePageFeedSequence);
        // Posted to the main handler so the buttons update after showPageFlow returns, not during
        // it.
        mainHandler.post(PageViewFragment.this::updateButtons2);
    }


    @Override
    public void showMoreMenu(View view) {
        PopupMenu moreMenu = new PopupMenu(getContext(), view);
        // Item ids 115 and 116 are dispatched by onTogglePageItem. The second item is added only
        // when the plan enables interactive lessons.
        moreMenu.getMenu().add(Menu.NONE, 115, 0, getString(R.string.I_am_absent));
        if (MepCoreManager.getInstance().getPlan().isInteractiveLessonEnabled()) {
            moreMenu.getMenu().add(Menu.NONE, 116, 0, getString(R.string.Mark_All_Students_Absent));
        }
        moreMenu.setOnMenuItemClickListener(this::onTogglePageItem);
        moreMenu.show();
    }

    @Override
    public void onCommentSelected(CommentPositionBinder comment) {
        if (this.presenter != null) {
            this.presenter.openComment(comment, null, false);
        }
    }

    @Override
    public void onSignError(int errorCode, String errorMessage) {
    }

    @Override
    public void showSignedToast() {
        Toast.makeText(getContext(), R.string.signed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showErrorToast(int rc, String error) {
        UiUtils.showToast(AppContext.getAppContext(), R.string.Sent_failed);
    }

    @Override
    public void onDialogDismissed(ContentHost content) {
    }

    @Override
    public void hideFloating(View root) {
        FloatingManager.getInstance().hide();
    }

    @Override
    public boolean isSignPage() {
        Entity currentEntity = this.getCurrentEntity();
        // Only a BinderPage with page type 60 counts. Files, sign documents and a null entity
        // return false.
        return currentEntity instanceof BinderPage && ((BinderPage) currentEntity).getPageType() == 60;
    }

    public void openPdfViewer(final FileItem file, String path, String pwd) {
        Bundle bund = new Bundle();
        bund.putString("PDFPath", path);
        bund.putString("PDFPwd", pwd);
        // With no file, the viewer gets no name extra.
        if (file != null) {
            bund.putString("PDFName", file.getName());
        }

        Intent intent = new Intent(this.getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz", PdfFragment.class.getName());
        intent.putExtra("primary_fragment_args", bund);
        // NEW_TASK is added because the start goes through a plain Context rather than the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getContext().startActivity(intent);
    }

    @Override
    public void showConfirmDialog(String originalFilePassword, FolderItem folder, FileItem destFile, boolean isEmail) {
        // Menu state is updated before the dialog shows. Cancel only dismisses, and OK passes
        // every argument on to onSignConfirmed.
        this.updateMenuState(true);

        String title = isEmail ? AppContext.getResourceString(R.string.Attention) :
                AppContext.getResourceString(R.string.send_document_to_chat);
        String message = isEmail ? AppContext.getResourceString(R.string.email_signed_document) :
                AppContext.getResourceString(R.string.signed);
        AlertDialogBuilder b = new AlertDialogBuilder(this.getContext());
        b.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.OK, (dialog, which) -> onSignConfirmed(originalFilePassword,
                        folder, destFile, dialog, which));
        b.show();


    }

    @Override
    public void onEnterPassword(FileItem file) {

        // A null file is logged and dropped, so no password dialog appears.
        if (file == null) {
            Log.w("PageView", "onEnterP: no file object!");
            return;
        }

        Log.i("PageView", "onEnterP: file={}", file);

        this.showPasswordDialog(file, AppContext.getResourceString(R.string.please_enter_password), AppContext.getResourceString(R.string.invalid_password));
    }

    /**
     * check buttons and set enable(true) or disable(false)
     *
     * @param entity current entity
     */
    protected void updateButtons(Entity entity) {
        if (this.actionPanel == null) {
            return;
        }

        // The order of checks matters. Read-only, workflow mock and locked each return early, so
        // later rules never re-enable what they turned off.
        boolean isBinderReadOnlyRole = this.binder.isReadOnly();
        if (isBinderReadOnlyRole) {
            this.actionPanel.disableAll();
            this.actionPanel.setViewOnly(true);
            return;
        }

        if (this.isWorkflowMock()) {
            actionPanel.disableAll();
            return;
        }

        // disable all buttons when locked
        if (this.binder.isLocked()) {
            this.actionPanel.setDrawEnabled(false);
            this.actionPanel.setCommentEnabled(false);
            this.actionPanel.setClipEnabled(false);
            this.actionPanel.setAnnotateEnabled(false, false);
            this.actionPanel.setSignEnabled(false);
            return;
        }

        // Restricted does not return. It only marks the panel, and the checks below still run.
        if (this.binder.isRestricted()) {
            this.actionPanel.setRestricted(true);
        }

        AccessPolicy accessPolicy = null;
        if (this.presenter != null) {
            accessPolicy = this.presenter.getAccessPolicy();
        }

        boolean isBinderEditable = isBinderEditable();

        // With no entity, annotate, comment and clip are turned off. Draw and sign keep their
        // previous state.
        if (entity == null) {
            // disable all buttons
            this.actionPanel.setAnnotateEnabled(false, false);
            this.actionPanel.setCommentEnabled(false);
            this.actionPanel.setClipEnabled(false);
            return;
        }

        if (this.presenter != null) {
            this.presenter.setDisplayPage(this.getCurrentDisplayPage());
        }

        // Sign is offered for a non-sign-document entity with no current file, but not while the
        // editor is in mode 3.
        if (!(entity instanceof SignDocument) && this.presenter.getCurrentFile() == null) {
            if (Editor.getInstance().getMode() != 3) {
                this.actionPanel.setSignEnabled(isBinderEditable && isSignEnabled());
            }
        } else if (Editor.getInstance().getMode() == 3) {
            this.actionPanel.setAnnotateEnabled(false, false);
            this.actionPanel.setCommentEnabled(BooleanResourceCache.getInstance().getBoolean(R.bool.enable_comment_in_sign_mode) && this.isBinderIdPresent());
            this.actionPanel.setClipEnabled(false);
            this.actionPanel.setSignEnabled(false);
            this.actionPanel.setDrawEnabled(false);
            this.actionPanel.enterNavigationMode();
            return;
        } else if (Editor.getInstance().getMode() == 2) {
            this.actionPanel.enterNavigationMode();
            this.actionPanel.disableAll();
        }

        boolean isFile = entity instanceof FileItem;
        // Email-only files never allow comments. Anything else allows them only when a binder id
        // is present.
        if (isFile && ((FileItem) entity).isEmailOnly()) {
            this.actionPanel.setCommentEnabled(false);
        } else {
            this.actionPanel.setCommentEnabled(this.isBinderIdPresent());
        }

        boolean isPage = entity instanceof BinderPage;
        boolean annotating = false;
        boolean allowComment = false;
        boolean allowDrawing = false;
        if (isPage) {
            BinderPage page = (BinderPage) entity;
            // annotation mode depends on the page type.
            if (page.getPageType() == 20) {
                annotating = this.canEditPage();
            } else {
                annotating = this.canSign();
            }

            // An access policy can only narrow annotation: the page must be previewable and the
            // policy must allow annotating. Without a policy the earlier result stands.
            if (accessPolicy != null) {
                if (PagePreviewHelper.isPreviewable(page)
                        && accessPolicy.canAnnotate()) {
                    annotating = annotating && true;
                } else {
                    annotating = false;
                }
            }

            allowComment = PagePreviewHelper.allowsComment(page);
            allowDrawing = PagePreviewHelper.allowsDrawing(page);
        }
        // Annotation is also off in full screen. The second flag needs an editable binder and a
        // page that allows comments.
        this.actionPanel.setAnnotateEnabled(annotating && !this.fullScreen, isBinderEditable && allowComment);
        this.actionPanel.setDrawEnabled(isBinderEditable && allowDrawing);
        // Clip state is left alone in sign mode.
        if (!this.actionPanel.isSignMode()) {
            this.actionPanel.setClipEnabled(this.isClipAllowed());
        }

        if (isPage) {
            // A page that cannot be previewed forces the panel out of full screen.
            if (!PagePreviewHelper.isPreviewable((BinderPage) entity)) {
                if (this.isFullScreen()) {
                    this.actionPanel.exitFullScreen();
                }
            }
        }

        // disable or enable some buttons that the operations aren't supported
        if (isPage) {
            if (!this.presenter.isClipSupported((BinderPage) entity)) {
                this.actionPanel.setClipEnabled(false);
            }
        } else if (isFile) {
            if (!this.presenter.isClipSupported(((FileItem) entity).getFirstPage())) {
                this.actionPanel.setClipEnabled(false);
            }

            // For files this flag overrides the comment setting chosen above.
            if (!BooleanResourceCache.getInstance().getBoolean(R.bool.enable_comment_on_non_preview_file)) {
                this.actionPanel.setCommentEnabled(false);
                Log.w("PageView", "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }

        // Outside editor modes 1, 2 and 4, the panel shows the paint bar while an action is
        // pending and navigation mode otherwise.
        if (Editor.getInstance().getMode() != 2
                && Editor.getInstance().getMode() != 4
                && Editor.getInstance().getMode() != 1) {
            if (hasPendingAction) {
                this.actionPanel.showPaintBar();
            } else {
                this.actionPanel.enterNavigationMode();
            }
        }
    }

    @Override
    public void onFileReady(FileItem fileItem, String filePath, String password, String destPath) {
        // The helper is used only when the presenter cannot open the file itself. The presenter
        // must also be an AnnotationStore for the casts below.
        if (this.presenter != null && !this.presenter.openFile(filePath, password, destPath)) {
            // The helper is a shared instance, so it is reset before this file's store, activity
            // and file are set.
            FileOpenHelper.getInstance().reset();
            FileOpenHelper.getInstance().setAnnotationStore((AnnotationStore) this.presenter);
            FileOpenHelper.getInstance().setActivity(getActivity());
            FileOpenHelper.getInstance().setFile(fileItem);

            // Sign documents open without annotation. Other files ask MediaUtils whether the
            // presenter may annotate them.
            if (fileItem instanceof SignDocument) {
                FileOpenHelper.getInstance().open(true, false, filePath, 2);
            } else {
                FileOpenHelper.getInstance().open(true, MediaUtils.canAnnotate((AnnotationStore) this.presenter, fileItem), filePath, 3);
            }
        }
    }

    @Override
    public boolean hasChanges() {
        return false;
    }

    @Override
    public void showDiscardDialog() {
        // The dialog is built once and reused. Its message reflects the draft state at first
        // creation.
        if (this.confirmDialog == null) {
            AlertDialogBuilder b = new AlertDialogBuilder(this.requireContext());
            String message = getString(binder.isDraft() ? R.string.pending_document_content : R.string.sign_session_share);
            // It cannot be cancelled by tapping outside and has only a Cancel button, so
            // onFinishDialogClick handles every exit.
            b.setTitle(getString(R.string.leave_page_with_unsharrd_annotations, getString(R.string.document)))
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton(R.string.Cancel, (dialog, which) -> onFinishDialogClick(dialog, which));
            this.confirmDialog = b.create();
        }

        // Skips show while the dialog is already visible, so repeated calls do not stack it.
        if (!this.confirmDialog.isShowing()) {
            this.confirmDialog.show();
        }
    }

    @Override
    public void onKeyboardVisible(boolean isVisible) {

    }

    @Override
    public int getBrandingColor() {
        return ColorUtils.getColor(this.requireContext(), R.attr.colorAccent, 0);
    }

    @Override
    public String getFullName() {
        return this.presenter.getFullName();
    }

    @Override
    public String getInitialsPath() {
        return this.presenter.getInitialsPath();
    }

    @Override
    public float getSignBarHeight() {
        float height = 0;
        // A missing or hidden sign bar counts as height 0.
        if (this.bottomBar2 != null && this.bottomBar2.getVisibility() == View.VISIBLE) {
            height = this.bottomBar2.getHeight();
        }
        return height;
    }

    @Override
    public String getSignaturePath() {
        return this.presenter.getSignaturePath();
    }

    @Override
    public float getToolBarHeight() {
        float height = 0;
        // A missing or hidden toolbar counts as height 0.
        if (actionPanel.getToolbar() != null && actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
            height = actionPanel.getToolbar().getHeight();
        }
        return height;
    }

    @Override
    public void onPlayVideo(String url, String fileName) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", url, fileName);
        // A null or empty url is ignored. Anything else is opened as a URI.
        if (!TextUtils.isEmpty(url)) {
            UiUtils.openUri(AppContext.getAppContext(), Uri.parse(url));
        }
    }

    @Override
    public void onPickStamp(ErrorListener pageController) {
        // The controller is kept so the stamp chosen in StampActivity can be handed back when the
        // launcher result arrives.
        this.pageController = pageController;
        Intent intent = new Intent(this.requireContext(), StampActivity.class);
        this.activityResultLauncher.launch(intent);
    }

    @Override
    public void onDownloadRequested(String filePath, String originalFilePassword, String destPath, long cacheSize,
                                    String fileName, String fileType) {
        final FragmentActivity activity = getActivity();
        // Without an attached activity the permission cannot be requested, so the download is
        // dropped.
        if (activity == null) {
            return;
        }
        // The request code is passed back to showMessage along with the file path and password.
        PermissionRequester.request(activity, 20160
                , (requestCode) -> this.showMessage(filePath, originalFilePassword, requestCode));
    }

    @Override
    public void onSignNow(SignDocument signDocument) {
        // The binder and file are wrapped as parcelables so TypedSignatureFragment can rebuild
        // them from the bundle.
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(new Board(signDocument.getBinderId()));

        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(signDocument);

        Bundle bd = new Bundle();
        bd.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
        bd.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO));
        bd.putBoolean("key_sign_now", true);
        UiUtils.showFragment(requireActivity(), Navigator.getContainerId(8),
                TypedSignatureFragment.class.getName(), bd, TypedSignatureFragment.class.getSimpleName());

        // This screen closes right after the signing fragment is shown.
        this.closeActivity(null);
    }

    @Override
    public void onRefreshPage() {
        if (this.getPrimaryFragment2() != null) {
            this.getPrimaryFragment2().reload(true);
        }
    }

    @Override
    public void onShowToolbar() {
        actionPanel.showToolbar();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onSelectionChanged() {
        // Buttons are recomputed before the annotation controller refreshes, so it sees the new
        // panel state.
        this.updateButtons(this.getCurrentEntity());
        annotationController.refresh();
    }

    @Override
    public void onElementUpdated(SvgElement e) {
        if (ViewHelper.isSignature(e.getType())) {
            if (this.pageAdapter != null) {
                this.pageAdapter.updateItem(e);
            }
        }
    }

    protected void resetAnnotationState() {
        // This clears the shared Editor singleton so the next page does not inherit a board,
        // submission or sign state. The mode is set to 0 only when it differs.
        if (Editor.getInstance().getMode() != 0) {
            Editor.getInstance().setMode(0);
        }

        Editor.getInstance().setBackgroundColor(null);
        Editor.getInstance().setBoardId(null);
        Editor.getInstance().setSubmission(null);
        Editor.getInstance().setSubmissionPage(null);
        Editor.getInstance().setSignMode(false);
        Editor.getInstance().setQuickSign(false);
    }

    @Override
    public void showSnackbarMessage(boolean isSuccess) {
        SnackbarUtils.show(this.turnView, isSuccess ? R.string.document_saved :
                R.string.document_not_saved, 0);
    }

    @Override
    public void onAnnotationProgress(int rc) {
        this.getPrimaryFragment2().onAnnotationProgress(rc);
    }

    @Override
    public void undo() {
        this.actionPanel.undoAll();
    }

    @Override
    public void onPageTitleChanged() {
        this.updateTitleFromPage(this.getCurrentEntity());
    }

    @Override
    public void redo() {
        // Posted so the sign UI updates after the current callback finishes.
        mainHandler.post(PageViewFragment.this::updateUIForSign);
    }

    @Override
    public boolean canProceedWithMeet() {
        // While in a meeting, an alert is shown and the caller must not continue.
        if (LiveMeetManager.isInMeet()) {
            MXAlertDialog.showAlert(AppContext.getAppContext(), AppContext.getResourceString(R.string.Meet_meeting_in_progress), null);
            return false;
        }

        return true;
    }

    @Override
    public void setLocked(boolean isLocked) {
        // Editable is set to true when the editor is in mode 1 or the binder is read-only.
        // Otherwise nothing changes.
        if (Editor.getInstance().getMode() == 1) {
            setEditable(true);
        } else if (this.binder.isReadOnly()) {
            setEditable(true);
        }
    }

    @Override
    public void onRefresh() {
        this.closeActivity(null);
    }

    @Override
    public void onSecondaryAction() {
        this.actionPanel.showSecondaryActions();
    }

    protected void submitFile(FileItem file) {
        this.presenter.submitFile(this.getBinderTitle(), this.getBinderFolder(), file);
    }

    @Override
    public void onRecordClick(View v) {
        // Recording needs an editable binder and is blocked while presenting in a meeting.
        if (!this.isBinderEditable()) {
            UiUtils.showAlert(this.getActivity(), AppContext.getFormattedString(R.string.only_bender_owner, this.getBinderOwnerName()));
            return;
        }

        if (LiveMeetManager.isInMeet() &&
                LiveMeetManager.getInstance().isPresenting()) {
            MXAlertDialog.showAlert(AppContext.getAppContext(), AppContext.getResourceString(R.string.Meet_meeting_in_progress), null);
            return;
        }

        // The screen is locked before recording starts. The record service is bound only when
        // clipping is enabled, but camera permission is requested either way.
        DialogUtils.setScreenLocked(true, this.getActivity());
        if (this.clipEnabled) {
            Intent intent = new Intent(this.getContext(), RecordService.class);
            this.getContext().bindService(intent, recordConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        this.requestCameraPermission();
    }

    @Override
    public void showHint() {
        UiUtils.showMessage(this.getActivity(), R.string.quick_sign_hint);
    }

    @Override
    public void showDialog(StringCallback listener, String current, String label, String choices) {
        // The callback is held until choiceLauncher delivers the picked choice. Label, current
        // value and choices travel as strings in the fragment arguments.
        this.choiceCallback = listener;

        Intent intent = new Intent(this.requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", ChoiceFragment.class.getName());
        Bundle bd = new Bundle();
        bd.putString("arg_key_label", label);
        bd.putString("arg_key_current_selected_choice", current);
        bd.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", bd);
        this.choiceLauncher.launch(intent);
    }

    @Override
    public void onKeyboardChanged(boolean isKeyboardVisible) {

    }

    @Override
    public void onAnnotationStarted(int mode) {
        PageFragment fragment = this.getPrimaryFragment2();
        if (fragment == null) {
            Log.w("PageView", "onAnnotationStarted: cannot get primary fragment!");
        } else {
            fragment.startAnnotation();
            // Tool buttons are looked up by the annotation mode, so every mode passed here needs
            // an entry.
            fragment.setAnnotationAnchor(actionPanel.toolButtons.get(mode));
        }
    }

    @Override
    public void onTouchStart(View v) {
    }

    /**
     * hide comment input box
     */
    public void hideCommentInput() {
        // Acts only while the input is visible. It clears the text, hides the keyboard, and gives
        // the action bar back before hiding the container.
        if (this.commentInputContainer != null && this.commentInputContainer.getVisibility() == View.VISIBLE) {
            this.actionPanel.setActionBarVisible(true);
            this.commentInput.setText("");
            DialogUtils.hideKeyboard(getActivity(), this.commentInput);
            this.commentInputContainer.setVisibility(View.GONE);

            // An image page is told separately so it can undo its own comment-input layout.
            if (this.getPrimaryFragment2().getCurrentPageView() instanceof ImagePageFragment) {
                ((ImagePageFragment) this.getPrimaryFragment2().getCurrentPageView()).onCommentInputHidden();
            }
        }
    }

    @Override
    public void openSharedFile(String id, String mimeType, FileItem file) {
        MediaOpener.open(this.getActivity(), Uri.parse(id.toString()), mimeType);
        PostActivityUtil.onFileShared(file);
    }

    @Override
    public void onFolderSelected(FileItem file) {
        PageFragment fragment = this.getPrimaryFragment2();
        if (fragment != null) {
            fragment.onFolderSelected(file);
        }

        if (this.presenter != null) {
            this.presenter.selectFile(file);
        }
    }

    @Override
    public void onSignDocumentSelected(SignDocument doc) {
        // An empty current file name or a read-only binder ends here with only an isActive call.
        if (TextUtils.isEmpty(this.currentFileName) || this.binder.isReadOnly()) {
            this.isActive();
            return;
        }

        Board board = new Board(doc.getBinderId());
        // Draft boards get the permission dialog. All others get the error dialog.
        if (board.isDraft()) {
            this.showPermissionDialog();
        } else {
            this.showErrorDialog(this.getString(R.string.document));
        }

    }

    /**
     * Picks the submission's colors from the color arrays by the given index.
     */
    protected void applyAnnotationColors(Submission submission, int bindColorIndex) {
        // Both color arrays are loaded lazily, once per fragment.
        if (this.colorStartArray == null) {
            this.colorStartArray = AppContext.getAppContext().getResources().getStringArray(ColorResources.rainbow_colors1);
        }

        if (this.colorEndArray == null) {
            this.colorEndArray = AppContext.getAppContext().getResources().getStringArray(ColorResources.rainbow_colors2);
        }

        // The index wraps by each array's length. For example, index 9 with 7 colors picks entry
        // 2. Java % keeps the sign, so bindColorIndex must not be negative.
        String s1 = this.colorStartArray[bindColorIndex % this.colorStartArray.length];
        int startColor = Color.parseColor(s1);
        s1 = this.colorEndArray[bindColorIndex % this.colorEndArray.length];
        int endColor = Color.parseColor(s1);

        // The submission is filled in before it becomes the Editor's active submission. Its
        // current sequence becomes the base sequence, and the draw color matches its start color.
        User user = submission.getCreator();
        submission.setStartColor(startColor);
        submission.setEndColor(endColor);
        submission.setCreatorName(DisplayNames.getDisplayName(user));
        submission.setBaseSequence(submission.getSequence());
        Editor.getInstance().setActiveSubmission(submission);
        Editor.getInstance().setDrawColor(startColor);
    }


    @Override
    public void hideBottomPanel() {
        // The action bar is restored even when the bottom panel is absent.
        this.actionPanel.setActionBarVisible(true);
        if (this.bottomPanel2 != null) {
            this.bottomPanel2.setVisibility(View.GONE);
            DialogUtils.hideKeyboard(getActivity(), this.bottomPanel2);
        }
    }

    @Override
    public void onDropPlaced(final int toolbarId) {
        // The base class handles the drop first. Then the drag flag is cleared so new drags can
        // start.
        super.onDropPlaced(toolbarId);

        this.dragInProgress = false;

        switch (toolbarId) {
            // Toolbar id 0 re-enables all six sign field buttons but not bookmarkHelper. Other ids
            // re-enable only their matching button, and unknown ids change nothing.
            case 0:
                if (this.button90 != null) {
                    this.button90.setEnabled(true);
                }
                if (this.button60 != null) {
                    this.button60.setEnabled(true);
                }
                if (this.button70 != null) {
                    this.button70.setEnabled(true);
                }
                if (this.button80 != null) {
                    this.button80.setEnabled(true);
                }
                if (this.button100 != null) {
                    this.button100.setEnabled(true);
                }
                if (this.button110 != null) {
                    this.button110.setEnabled(true);
                }
                break;

            case 90:
                if (this.button90 != null) {
                    this.button90.setEnabled(true);
                }
                break;

            case 60:
                if (this.button60 != null) {
                    this.button60.setEnabled(true);
                }
                break;

            case 70:
                if (this.button70 != null) {
                    this.button70.setEnabled(true);
                }
                break;

            case 80:
                if (this.button80 != null) {
                    this.button80.setEnabled(true);
                }
                break;

            case 100:
                if (this.button100 != null) {
                    this.button100.setEnabled(true);
                }
                break;

            case 110:
                if (this.button110 != null) {
                    this.button110.setEnabled(true);
                }
                break;

            case 120:
                if (this.bookmarkHelper != null) {
                    this.bookmarkHelper.setEnabled(true);
                }
                break;
        }
    }

}
