package com.belrazo.binder.ui.pageview;

import action.PageActionListener;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import chat.ChatHelper;
import clip.ClipRecorder;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.ActionSheet;
import com.belrazo.binder.ui.common.LoadingIndicator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import app.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import comment.CommentPresenter;
import app.config.BooleanResourceCache;
import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import app.interactor.AppContext;
import event.AppEvent;
import selectfolder.SelectFolderFragment;
import java.util.List;
import meeting.MeetingController;
import meeting.MeetingState;
import ui.mention.MentionListAdapter;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import model.Signee;
import app.model2.User;
import app.model2.Workflow;
import app.pager.BinderPageListView;
import app.pager.BinderPageView;
import app.pager.MeetToolbarView;
import app.pager.ToolbarVisibilityListener;
import panel.BottomPanelPresenter;
import rearrange.RearrangePagesFragment;
import app.res.MEPClient;
import app.res.R;
import app.signature.SignFieldView;
import app.signature.SignatureThumbAdapter;
import signing.SignSession;
import transaction.TransactionDetail;
import app.util.BinderUtils;
import app.media2.DisplayNames;
import app.media2.ErrorDialogUtil;

public class PageViewFragment extends BasePageViewFragment implements
        MeetToolbarView, ToolbarVisibilityListener, BinderPageListView, ActionSheet.OnItemClickListener,
        SignatureThumbAdapter.OnItemSelectedListener, ClipRecorder.Callback, FloatingWindowService.Listener,
        PageActionListener, SignatureLayer.Callback {
    private LinearProgressIndicator progressIndicator;
    private MeetingState meetingState;
    private MaterialButton primaryButton;
    private boolean dragInProgress;
    private boolean signModeOn;
    protected MenuItem signMenuItem;
    protected MenuItem pagesMenuItem;
    private FloatingWindowService floatingService;
    private ServiceConnection floatingConnection;
    private String signerName;
    private int cameraId;
    private EmojiconAutoMentionedTextView commentInput;
    private MentionListAdapter mentionAdapter;
    private View commentInputContainer;
    private CommentPresenter commentPresenter;
    private ChatHelper annotationConfig;
    private androidx.appcompat.app.c_2 progressDialog;
    private LinearLayout toolbarContainer;
    protected RecyclerView signRecyclerView;
    protected SignatureThumbAdapter signatureAdapter;
    protected LinearLayout bottomPanel;
    private SignFieldView signatureField;
    private SignFieldView initialsField;
    private SignFieldView textField;
    private SignFieldView dateField;
    private SignFieldView checkboxField;
    private SignFieldView fullNameField;
    private SignFieldView stampField;
    private View signFieldsContainer;
    private Button actionButton;
    private TextView hintText;
    private Entity currentEntity;
    protected PageDetailActionPanel actionPanel;
    private TransactionDetail transactionDetail;
    private View rootView;
    private LoadingIndicator loadingIndicator;
    BinderPageView presenter;
    private ActionSheet actionSheet;
    private ClipRecorder clipRecorder;
    protected androidx.appcompat.app.a_2 actionBar;
    private RecordService recordService;
    private BinderViewModel chatHelper;
    private PopupWindow popupWindow;
    private View anchorView;
    private boolean menuVisible;
    protected String[] colorStartArray;
    private BottomPanelPresenter bottomPresenter;
    private String[] colorEndArray;
    private ConstraintLayout bottomBar;
    private androidx.appcompat.app.c_2 alertDialog;
    private TextView titleText;
    private TextView subtitleText;
    private MeetingController meetingController;
    private final Handler mainHandler = new Handler();
    private boolean screenRecordEnabled = false;
    private boolean isMovingFile = false;
    private ServiceConnection recordConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("PageView", "onServiceConnected");
            // The binding can arrive after the activity is gone. The service is then not kept, and
            // recordService stays null, so its users must check for null.
            if (getActivity() == null) {
                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                return;
            }

            RecordService.LocalBinder localBinder = (RecordService.LocalBinder) service;
            recordService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("PageView", "onServiceDisconnected");
            recordService = null;
        }
    };
    private CameraView cameraView = null;
    private int cameraState = 0;
    private boolean cameraStarted = false;
    private boolean hasPendingAction = false;
    private boolean canPlace = false;
    private boolean isFirstLaunch = true;
    private boolean exitConfirmNeeded = false;
    private boolean isFromTransactionOverview = false;
    private long filePageFeedSequence = -1L;
    private int lastRequestCode = -1;
    BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };
    ActivityResultLauncher<Intent> choiceLauncher;
    private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * The launchers are registered in the constructor because AndroidX accepts
     * registerForActivityResult only before the fragment reaches the CREATED state; registering
     * later throws IllegalStateException.
     */
    public PageViewFragment() {
        choiceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onChoiceResult);
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::handleActivityResult);
    }

    private void onExitConfirmed(DialogInterface dialog, int button) {
        // Both this handler and onRetryClicked post the same AppEvent before closing the dialog.
        ad.c_2.c().j(new AppEvent(222));
        dismissDialog();
    }

    private void refreshPageDetail() {
        PageFragment fragment = getPrimaryFragment2();
        if (fragment != null) {
            fragment.refreshPage();
        }
    }

    /**
     * Whether sign feature is enabled.
     */
    private boolean isSignEnabled() {
        if (binder.isWorkflow()) {
            return false;
        }
        if (loaded) {
            return false;
        }
        boolean hasSign = presenter.canSign(getCurrentEntity());
        if (annotationConfig != null) {
            hasSign = hasSign && annotationConfig.isSignEnabled();
        }

        boolean isSignAllowed = MepCoreManager.getInstance().getAcl() != null
                ? MepCoreManager.getInstance().getAcl().canSign() : true;

        return hasSign && isSignAllowed;
    }

    private void resetAndRefresh() {
        updatePageProgressAndSync();
        showPrimaryPageInfo();
    }

    private boolean isWorkflowMock() {
        return getArguments().getBoolean("workflow_step_object_mock", false);
    }

    /**
     * Make the page view into sign state.
     */
    private void showSignPrompt() {
        if (getActivity() == null) {
            Log.w("PageView", "showSign: activity destroyed!");
            return;
        }

        PageFragment pageFragment = getPrimaryFragment2();
        // A missing primary fragment is only logged. The title, actions and refresh below still
        // run.
        if (pageFragment == null) {
            Log.i("PageView", "showSign: cannot get primary fragment!");
        } else {
            pageFragment.enterSignMode(false);
        }

        updatePageIndicator();

        updateTitle(AppContext.getResourceString(R.string.sign_title));
        this.actionPanel.resetActions();

        // The refresh is deferred by 50 ms so it runs in a later main-loop pass, after the
        // sign-mode switch and title change above.
        mainHandler.postDelayed(this::resetAndRefresh, 50);
    }

    private void rearrangeFile() {
        Entity file;
        // In sign session state 3 the pages being rearranged come from the presenter's sign file,
        // not from the entity currently shown.
        if (SignSession.getInstance().getState() == 3) {
            file = presenter.getSignFile();
        } else {
            file = getCurrentEntity();
        }
        if (file != null) {
            Bundle arguments = new Bundle();
            FileItem fileItem = null;
            if (file instanceof FileItem) {
                fileItem = (FileItem) file;
            } else if (file instanceof BinderPage) {
                fileItem = ((BinderPage) file).getFile();
            }
            if (fileItem != null) {
                BinderFileVO vo = new BinderFileVO();
                // The sign flag is set before copyFrom. The test is made on the resolved entity,
                // so a SignDocument reached through state 3 is marked.
                vo.setSignFile(file instanceof SignDocument);
                vo.copyFrom(fileItem);
                arguments.putParcelable("vo", ld.f_2.c(vo));
                UiUtils.startStackFragment(getContext(), MXStackActivity.class, RearrangePagesFragment.class, arguments);
            }
        } else {
            Log.w("PageView", "performRearrange: invalid file!");
        }
    }

    // Only a service board whose type is not always open follows the office status.
    private boolean isOfficeClosed(Board board) {
        if (board != null && board.isServiceBoard() && !MEPClient.isAlwaysOpen((int) board.getBoardType())) {
            // The office status must hold a value here, because it is unboxed to int. The board
            // counts as closed only when the status equals 60.
            Integer status = (Integer) AppContext.getOfficeManager().getOfficeStatus().getValue();
            int statusValue = status;
            Log.d("PageView", "isOfficeClosed: office status={}", status);
            return statusValue == 60;
        }
        return false;
    }

    private void onRetryClicked(DialogInterface dialog, int button) {
        ad.c_2.c().j(new AppEvent(222));
        dismissDialog();
    }

    /**
     * Make the page view show the page for the specified sign.
     *
     * @param document the sign that should be shown.
     */
    private void showSignFor(SignDocument document) {
        signerName = DisplayNames.getDisplayName(document.getCreator());
        Signee signee = document.getCurrentSignee();
        if (signee != null) {
            signee.setOrderNumber(signee.getOrderNumber());
            SignSession.getInstance().setCurrentSignee(signee);

            // The signee is stored in the session before the prompt is posted, so showSignPrompt
            // sees it 100 ms later. If there is no signee, nothing is shown.
            mainHandler.postDelayed(this::showSignPrompt, 100);
        } else {
            Log.e("PageView", "showSign: no signee!");
        }
    }

    private boolean canEditSignature() {
        AclManager acl = MepCoreManager.getInstance().getAcl();
        boolean canEdit = acl.canAnnotate() && acl.canEdit();
        boolean result = false;
        // Signature editing needs all of these: a ready presenter, the SIGNATURE feature,
        // annotation not turned off by a config (a null config counts as on), annotate and edit
        // rights, a binder that is neither read-only nor archived, and either no pending action or
        // permission to place.
        if (isPresenterReady() && BooleanResourceCache.getInstance().isEnabled(R.bool.SIGNATURE)) {
            if ((annotationConfig == null || annotationConfig.isAnnotationEnabled())
                    && canEdit
                    && !BinderUtils.isReadOnly(binder)
                    && !binder.isArchived()
                    && (!hasPendingAction || canPlace)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Starts signing with the given signature and refreshes title, menu and pages.
     */
    private void onSignatureSaved(SignDocument sign) {
        // Signing starts with the colour arrays before the page enters annotation mode. The title,
        // actions, menu, page list and indicator are then refreshed for placing the signature.
        presenter.startSigning(sign, colorStartArray, colorEndArray);
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().enterAnnotationMode();
        }
        updateTitle(AppContext.getResourceString(R.string.place_signature_title));
        actionPanel.resetActions();
        updateMenuState(true);
        updatePageList(false, sign);
        updatePageIndicator();
    }

    private void onCameraPermissionGranted(int requestCode) {
        Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");
        // cameraStarted chooses full-screen over floating. Both use the stored cameraId, not the
        // request code.
        if (cameraStarted) {
            startFullScreenCamera(cameraId);
        } else {
            startFloatingCamera(cameraId);
        }
    }

    private void showPermissionDialog() {
        new T4.b_2(requireContext())
                .r(R.string.alert_title)
                .b(false)
                .g(R.string.alert_message)
                .setNegativeButton(R.string.ok, this::onRetryClicked)
                .s();
    }

    private boolean isInFormMode() {
        if (binder.isWorkflow()) {
            Workflow job = binder.getWorkflow();
            // Form mode needs a workflow binder whose workflow exists and has type 30. Every other
            // binder returns false.
            return job != null && job.getType() == 30;
        }
        return false;
    }

    private void refreshSignature(SignDocument sign) {
        updateActionPanel(sign);
    }

    // Each drag below starts dragging a sign field onto the page.
    private boolean startSignatureDrag(View view) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().hidePopups();
        }
        // The offset must be stored before the shadow is built, because the shadow builder
        // receives it. The same order applies to every drag method below.
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        ClipData data = ClipData.newPlainText("signature", "signature");
        // startDragAndDrop exists from API 24 (N); older devices need the deprecated startDrag.
        // Both branches pass the field view itself as local state, which drop listeners get back
        // from DragEvent.getLocalState().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            signatureField.startDragAndDrop(data, shadow, signatureField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            signatureField.startDrag(data, shadow, signatureField, View.DRAG_FLAG_OPAQUE);
        }
        // The field stays disabled while its drag runs, so the same field cannot start a second
        // drag on top of it.
        dragInProgress = true;
        signatureField.setEnabled(false);
        return true;
    }

    private void showInitialPage() {
        togglePageMode(true);
    }

    private void requestCameraPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // If the fragment is detached, the request is dropped and no callback follows.
        permissionHelper.requestPermission(activity, 20210, this::onCameraPermissionGranted);
    }

    private boolean startInitialsDrag(View view) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().hidePopups();
        }
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        ClipData data = ClipData.newPlainText("ab", "ab");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            initialsField.startDragAndDrop(data, shadow, initialsField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            initialsField.startDrag(data, shadow, initialsField, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        initialsField.setEnabled(false);
        return true;
    }

    private void updatePageState() {
        // Only session states 1, 2 and 4 change the page mode. Any other state leaves the page as
        // it is. A primary fragment must exist, because it is used without a check.
        if (SignSession.getInstance().getState() == 1) {
            getPrimaryFragment2().enterAnnotationMode();
        } else if (SignSession.getInstance().getState() == 2) {
            getPrimaryFragment2().enterSignMode(false);
        } else if (SignSession.getInstance().getState() == 4) {
            getPrimaryFragment2().enterSignMode(true);
        }
    }

    private boolean startDateDrag(View view) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().hidePopups();
        }
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        ClipData data = ClipData.newPlainText("date", "date");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            dateField.startDragAndDrop(data, shadow, dateField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            dateField.startDrag(data, shadow, dateField, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        dateField.setEnabled(false);
        return true;
    }

    private void onMenuItemClicked(View it) {
        onOptionsItemSelected(signMenuItem);
    }

    private void startFloatingCamera(int cameraId) {
        Log.i("PageView", "startFloatingCamera: cameraId={}", Integer.valueOf(cameraId));
        // the overlay permission is required on 6.0 and above
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                !Settings.canDrawOverlays(getActivity())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(intent, 109);
        } else {
            Context activity = getContext();
            if (activity != null) {
                Intent serviceIntent = new Intent(getContext(), FloatingWindowService.class);
                // One connection object is created and reused until stopFloatingCamera clears it.
                // BIND_AUTO_CREATE creates the service if it is not running.
                if (floatingConnection == null) {
                    floatingConnection = new ServiceConnection() {

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            Log.i("PageView", "onServiceConnected");
                            // The binding can complete after the fragment has left its activity.
                            // In that case the service is ignored and no listener is attached.
                            if (getActivity() == null) {
                                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                                return;
                            }

                            FloatingWindowService.LocalBinder localBinder =
                                    (FloatingWindowService.LocalBinder) service;
                            floatingService = localBinder.getService();
                            floatingService.setListener(PageViewFragment.this);
                            setCameraView(floatingService.getCameraView());
                            actionPanel.onFloatingCameraShown();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            Log.i("PageView", "onServiceDisconnected");
                            // The listener is removed before the reference is dropped, so the
                            // service cannot call back into a fragment that no longer holds it.
                            floatingService.setListener(null);
                            floatingService = null;
                            setCameraView(null);
                            actionPanel.onFloatingCameraHidden();
                        }
                    };
                }
                serviceIntent.putExtra("cameraId", cameraId);
                serviceIntent.putExtra("statusBarHeight", UiUtils.getStatusBarHeight(getActivity()));
                activity.bindService(serviceIntent, floatingConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean startTextDrag(View view) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().hidePopups();
        }
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        ClipData data = ClipData.newPlainText("text", "text");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            textField.startDragAndDrop(data, shadow, textField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            textField.startDrag(data, shadow, textField, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        textField.setEnabled(false);
        return true;
    }

    private void updateSignerName() {
        if (getActivity() == null) {
            Log.w("PageView", "updateSigner: activity destoryed!");
            return;
        }
        // The full name of the session's current signee is preferred, and the session's stored
        // signee name is the fallback when that is empty. A current signee must be set before this
        // runs.
        String signeeName = DisplayNames.getFullName(SignSession.getInstance().getCurrentSignee().getUser());
        if (TextUtils.isEmpty(signeeName)) {
            signeeName = SignSession.getInstance().getSigneeName();
        }

        Log.i("PageView", "signeeName==" + signeeName);

        updateTitle(signeeName);
        updatePageIndicator();
        getPrimaryFragment2().updateSignee();
    }

    private void startFullScreenCamera(int cameraId) {
        Log.i("PageView", "startFullScreenCamera");
        if (actionPanel != null) {
            try {
                // If starting the camera fails, the error is swallowed unless the screen is in
                // clip mode, where the activity is finished. A paused recording resumes only after
                // the camera has started.
                actionPanel.startCamera(cameraId);
                setCameraView(actionPanel.getCameraView());
                if (actionPanel.isPaused()) {
                    actionPanel.resumeRecording();
                }
            } catch (Exception e) {
                if (isClipMode()) {
                    getActivity().finish();
                }
            }
        }
    }

    private boolean startCheckboxDrag(View view) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().hidePopups();
        }
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        ClipData data = ClipData.newPlainText("checkbox", "checkbox");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            checkboxField.startDragAndDrop(data, shadow, checkboxField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            checkboxField.startDrag(data, shadow, checkboxField, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        checkboxField.setEnabled(false);
        return true;
    }

    private boolean startFullNameDrag(View view) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().hidePopups();
        }
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        ClipData data = ClipData.newPlainText("fullName", "fullName");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            fullNameField.startDragAndDrop(data, shadow, fullNameField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            fullNameField.startDrag(data, shadow, fullNameField, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        fullNameField.setEnabled(false);
        return true;
    }

    private boolean startStampDrag(View view) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().hidePopups();
        }
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        ClipData data = ClipData.newPlainText("stamp", "stamp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            stampField.startDragAndDrop(data, shadow, stampField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            stampField.startDrag(data, shadow, stampField, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        stampField.setEnabled(false);
        return true;
    }

    private void requestScreenCapture() {
        if (screenRecordEnabled) {
            // The system screen-capture prompt (request 129) appears only when both the local flag
            // and the SCREEN_CAPTURE feature are on. Otherwise recording is switched on directly,
            // without capture.
            if (BooleanResourceCache.getInstance().isEnabled(R.bool.SCREEN_CAPTURE)) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 129);
            } else {
                setRecordingState(true);
            }
        } else {
            setRecordingState(true);
        }
    }

    private void handlePermissionDenied(List permissions, User user) {
        if (!ErrorDialogUtil.showLimitReached(getContext(), permissions.size())) {
            // The member is added only when no limit dialog was shown for the number of selected
            // permissions.
            chatHelper.addMember(user.getUserId());
        }
    }

    private void openCreateSign() {
        if (presenter != null) {
            // Without a presenter nothing happens. When a signature cannot be created, a dialog
            // explains this instead of opening the editor.
            if (presenter.canCreateSignature()) {
                Intent intent = CreateSignActivity.createIntent(0, requireContext(), binder.getBinderObject(),
                        presenter.getSignFile().getId(), getArguments());
                startActivity(intent);
            } else {
                // show a hint
                new T4.b_2(requireActivity())
                        .r(R.string.signature_unavailable_title)
                        .g(R.string.signature_unavailable_message)
                        .b(false)
                        .setPositiveButton(R.string.ok, null)
                        .s();
            }
        }
    }

    private void onSignConfirmed(String signerID, FolderItem folder, FileItem file, DialogInterface dialog, int button) {
        // The sign menu is disabled before the move starts, so it cannot be used again while the
        // file is moving.
        setSignMenuEnabled(false);
        presenter.moveFile(signerID, folder, file);
    }

    private void showMoveFileDialog(FileItem mFile) {
        if (mFile == null) {
            return;
        }

        // The moving flag is set before the folder picker opens. The picker shows only folders and
        // is told the source board and the item's ids.
        isMovingFile = true;
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", binder.getBoardId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_move_files");

        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder.getUserBinder());
        bundle.putParcelable("UserBinderVO", ld.f_2.c(binderVO));

        BinderFileVO mFileVo = new BinderFileVO();
        mFileVo.setItemId(mFile.getId());
        mFileVo.setObjectId(mFile.getObjectId());
        bundle.putParcelable("entity", ld.f_2.c(mFileVo));

        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.showFragment(getActivity(), Navigator.getRequestCode(8), SelectFolderFragment.class.getName(),
                bundle, "SelectFolderFragment");
    }

    private void stopFloatingCamera() {
        if (floatingService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context activity = getContext();
        if (activity != null) {
            if (floatingConnection != null) {
                // The service is detached before unbinding. The connection is cleared so the next
                // start builds a new one. stopService is sent as well, so the service also ends if
                // it was started and not only bound.
                floatingService.detach();
                activity.unbindService(floatingConnection);
                floatingConnection = null;
            }
            Intent serviceIntent = new Intent(activity, FloatingWindowService.class);
            activity.stopService(serviceIntent);
        }
    }

    private void setupAdapter() {
        listView.setAdapter(listAdapter);
    }

}
