/*
 * Shows a binder's pages and files in a pager and runs every action on them from one fragment:
 * annotation tools in a PageDetailActionPanel, typed and voice comments, more-menus whose item ids
 * go to handler switches, and rename, to-do, rotate and password dialogs that onDialogResult
 * resolves by tag. It also handles sign-field placement by drag and drop, signing with a progress
 * bar, and camera or clip recording through bound services. A PagerPresenter created in onCreate
 * does the data work and reports back through the many view callbacks implemented here. Mode and
 * stage are shared through the Editor, SignSession, PageEditState and SignatureConfig singletons,
 * so resetAnnotationState has to run when the view closes. onCreate builds the presenter before
 * onViewCreated reads the arguments, inflates the panel and attaches it, and onDestroy stops
 * cameras, unbinds services and drops the presenter.
 */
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
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import app.session.SessionStatus;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.controller.ChatHelper;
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
import app.permission.PermissionRequester;
import app.signature.SignFieldView;
import app.signature.SignatureThumbAdapter;
import signing.SignSession;
import transaction.TransactionDetail;
import app.util.BinderUtils;
import app.media2.DisplayNames;
import app.media2.ErrorDialogUtil;
import annotate.ErrorListener;
import annotate.StringCallback;
import camera.BasicCameraController;
import camera.CameraController;
import camera2.Camera2Controller;
import fileinfo.FileInfoFragment;
import fileinfo.FilePresenter;
import app.interactor.ResultCallback;
import app.livechat.MEPClientDelegate;
import app.media2.BinderUtil;
import app.media2.WorkflowUtil;
import app.media2.ChatMemberUtils;
import app.media2.ChatPermissions;
import media2.FilePreviewHelper;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.model2.Submission;
import parcel.ParcelUtils;
import permission.PermissionHelper;
import app.interactor.SessionManager;
import app.signature2.SignStatusFragment;
import signing.FieldValueResolver;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import app.pager.FileViewFragment;
import android.animation.ValueAnimator;
import android.os.Parcelable;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.page.image.ImageFragment;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.util.MXKtxKt;
import helpers.MediaNotifier;
import java.io.File;
import java.io.IOException;
import app.model2.FileResource;
import app.model2.SignatureField;
import app.model2.UserBinder;
import app.interactor.MyProfileInteractorImpl;
import app.binder.SelectBinderFragment;
import app.core.ValueCache;
import app.chat3.ChatController;
import app.chat3.ChatImpl;
import app.dialog.AlertDialogBuilder;
import org.greenrobot.eventbus.EventBus;
import app.model.Payload;
import app.util.FileUtils;
import app.util.PathUtils;
import mandatory.MandatoryReadVO;
import permission.BinderSource;
import resource.Resource;
import share.ShareHelper;
import app.annotation.AnnotationStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.belrazo.binder.ui.chat.ChatActionHelper;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Preferences;
import com.belrazo.binder.ui.page.PageContainerFragment;
import com.belrazo.binder.ui.widget.SignOptionsSheet;
import com.belrazo.meetsdk.CameraSession;
import app.media2.SignFlow;
import java.io.FileInputStream;
import app.model2.BoardCollaborator;
import app.model2.SignatureElement;
import app.model2.SignDocument;
import broadcast.BroadcastSender;
import app.util.DateFormatter;
import recording.SaveRecordingFragment;
import signconfig.SignatureConfig;
import signdoc.SignDocumentFragment;
import tracker.PageTracker;
import app.core.BroadcastActions;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.webnote.WebNoteEditor;
import com.belrazo.binder.ui.widget.MenuButton;
import app.media2.WhiteboardHelper;
import java.util.ArrayList;
import app.model2.CommentPositionBinder;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import draft.DrawingDraftCache;
import recording.AnnotationRecorder;
import settings.AnnotationOptionsFragment;
import app.media2.PostActivityUtil;
import app.media2.SnackbarUtils;
import app.signature.ChoiceFragment;
import app.signature.TypedSignatureFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.image.ImagePageFragment;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.CameraSource;
import comments.CommentsFragment;
import core.PdfFragment;
import editor.Editor;
import editor.TextTagData;
import element.ViewHelper;
import app.share.ShareDialogLauncher;
import floating.FloatingWindow;
import policy.AccessPolicy;
import app.resource2.SvgElement;
import theme.ColorUtils;
import app.media2.FilePicker;
import app.media2.ViewModelFactory;
import app.page.Presenter;
import app.pageedit.PageEditState;
import app.pager.PagerPresenter;
import app.render.RenderCache;
import app.sheet.ActionSheetFragment;
import app.signature2.PageListener;
import app.signature2.PageListenerImpl;
import app.signature.SignatureFragment;
import android.content.IntentFilter;
import android.view.MenuInflater;
import android.view.ViewStub;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.resource.listener.ViewCallbacks;
import actions.ActionHandler;
import android.text.Editable;
import android.text.TextWatcher;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.meetsdk.MeetCamera;
import message.TextMessage;
import app.settings.AppSettings;
import app.core.ShapeTool;
import com.belrazo.binder.ui.chat.VoiceRecorder;
import app.media2.ImageRecycler;
import app.media2.ImageUtils2;

public class PageViewFragment extends BasePageViewFragment implements
        MeetToolbarView, ToolbarVisibilityListener, BinderPageListView, ActionSheet.OnItemClickListener,
        SignatureThumbAdapter.OnItemSelectedListener, ClipRecorder.Callback, FloatingWindowService.Listener,
        PageActionListener, SignatureLayer.Callback {
    /**
     * Sign progress bar bound in bindViews. updateProgressUi gives it 100 steps per remaining
     * element, and animateProgress moves it to completed × 100.
     */
    private LinearProgressIndicator progressIndicator;
    private MeetingState meetingState;
    private MaterialButton primaryButton;
    /**
     * Set by each start...Drag method and cleared by onDropPlaced. While it is true,
     * bindToolButtons returns at once, so the button being dragged is not torn down and rebuilt in
     * the middle of the drag.
     */
    private boolean dragInProgress;
    /**
     * Read only by shouldKeepToolbar, which the toolbar listener asks whether the toolbar must
     * stay shown.
     */
    private boolean signModeOn;
    /**
     * The menu_sign item found in onCreateOptionsMenu. It stays null until the options menu is
     * inflated, which only happens when show_options_menu is true, so every user checks it for
     * null first.
     */
    protected MenuItem signMenuItem;
    /**
     * The menu_more item. updateMenuVisibility shows it according to isFirstLaunch, and each sign
     * mode in updateMenuState and updateProgressUi hides it.
     */
    protected MenuItem pagesMenuItem;
    /**
     * Set when FloatingWindowService connects and cleared on disconnect. stopFloatingCamera only
     * logs a warning while it is null.
     */
    private FloatingWindowService floatingService;
    /**
     * Built by the first startFloatingCamera call and reused by later binds. stopFloatingCamera
     * unbinds it and sets it to null, so the next start builds a fresh connection.
     */
    private ServiceConnection floatingConnection;
    private String signerName;
    /**
     * Camera picked by the last onStartCamera or onStartFullScreenCamera. It is kept so that the
     * permission callback and the overlay-permission result in onActivityResult can start the same
     * camera later.
     */
    private int cameraId;
    /**
     * Inline comment box. Its tag is a Bundle holding binderId, pageId, x and y, which
     * onAddCommentAt sets, onCommentPositionChanged updates and onEditorAction reads when the
     * comment is sent.
     */
    private EmojiconAutoMentionedTextView commentInput;
    /**
     * Mention suggestions shared by the comment box and the to-do dialog. It is created in
     * onCreate and filled through showTeamsList and showBots.
     */
    private MentionListAdapter mentionAdapter;
    private View commentInputContainer;
    private CommentPresenter commentPresenter;
    /**
     * ChatHelper taken from the board's cached ChatController in onCreate. It is null when no
     * controller is cached, and then isSignEnabled, canEditSignature and canSign skip its checks.
     */
    private ChatHelper annotationConfig;
    private AlertDialog progressDialog;
    /**
     * Row that bindToolButtons empties and fills again with the seven sign-field buttons.
     */
    private LinearLayout toolbarContainer;
    protected RecyclerView signRecyclerView;
    protected SignatureThumbAdapter signatureAdapter;
    /**
     * Panel that holds the field buttons. It is the drop listener for sign fields, and its height
     * is the top offset handed to each drag shadow.
     */
    protected LinearLayout bottomPanel;
    /**
     * Alias of a field button built in bindToolButtons. Each start...Drag method starts its drag
     * from one of these aliases and disables it until the drop is reported.
     */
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
    /**
     * Inflated from a ViewStub in onViewCreated and set to null in onDestroy. Many methods check
     * it first, while onPause, onResume and several panel callbacks use it directly.
     */
    protected PageDetailActionPanel actionPanel;
    private TransactionDetail transactionDetail;
    private View rootView;
    private LoadingIndicator loadingIndicator;
    /**
     * Created and initialised in onCreate, attached to this view in onViewCreated, detached in
     * onDestroyView, then cleaned up and set to null in onDestroy.
     */
    BinderPageView presenter;
    private ActionSheet actionSheet;
    private ClipRecorder clipRecorder;
    /**
     * Support action bar made from the panel's toolbar in onViewCreated. It is null when the host
     * is not an AppCompatActivity, and updateTitle returns early then.
     */
    protected ActionBar actionBar;
    /**
     * Set when RecordService connects after onRecordClick binds it. setupCameraController hands it
     * to a Camera2 controller, and the screen-capture result starts recording through it.
     */
    private RecordService recordService;
    /**
     * View model for this fragment that joins the binder in onCreate. onStart observes its invite
     * state and joined members.
     */
    private BinderViewModel chatHelper;
    /**
     * Sign popup shown at the bottom of page_root. onClick and onDestroyView dismiss it while it
     * is showing.
     */
    private PopupWindow popupWindow;
    /**
     * Anchor view for the ping alerts that showPasswordDialogResult creates.
     */
    private View anchorView;
    private boolean menuVisible;
    /**
     * Start colours indexed by tab position. onCreate loads the sign colour arrays, and
     * bindToolButtons and applyAnnotationColors load their own arrays only while this is still
     * null, so the onCreate arrays normally win.
     */
    protected String[] colorStartArray;
    private BottomPanelPresenter bottomPresenter;
    private String[] colorEndArray;
    /**
     * Mandatory-read bar. It is shown only when exitConfirmNeeded, and outside modes 1 and 2 its
     * measured height pads the page indicator.
     */
    private ConstraintLayout bottomBar;
    /**
     * Dialog built by isActive. While it is set, isActive shows nothing more; onDialogDismiss sets
     * it back to null so a later call can show a new one.
     */
    private AlertDialog alertDialog;
    /**
     * Remaining-count text of the sign bar, set by updateProgressUi; subtitleText below carries
     * the progress text.
     */
    private TextView titleText;
    private TextView subtitleText;
    private MeetingController meetingController;

    /**
     * Posts work so that it runs after the current call returns, for example after a navigation, a
     * service callback or a selection, or after a fixed delay of 50 or 100 ms.
     */
    private final Handler mainHandler = new Handler();
    private boolean screenRecordEnabled = false;
    /**
     * Set before a move or a delete starts. The next isActive call returns false and clears it
     * instead of showing a dialog.
     */
    private boolean isMovingFile = false;
    /**
     * Binding to RecordService that onRecordClick starts when clips are enabled. onDestroy unbinds
     * it only when the service had connected, then drops the connection.
     */
    private ServiceConnection recordConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("PageView", "onServiceConnected");
            // The binding can complete after the fragment has left its activity; the service is
            // then not kept.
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
    /**
     * Preview now in use, from the floating service or from the full-screen action panel.
     * setCameraView also hands it to annotationController, so recording follows the visible
     * camera.
     */
    private CameraView cameraView = null;
    /**
     * Becomes 1 when onMemoryUsage stops recording at the size limit, which makes onRecordStopped
     * add the size message. onCameraClose sets it back to 0.
     */
    private int cameraState = 0;
    /**
     * True when the full-screen camera was requested and false for the floating one.
     * onCameraPermissionGranted uses it to choose which camera to start.
     */
    private boolean cameraStarted = false;
    /**
     * Read from extra_is_view_only. While it is true, many more-menu items are left out,
     * canEditSignature also needs canPlace, updateButtons shows the paint bar, and the panel
     * starts view-only unless loaded is set.
     */
    private boolean hasPendingAction = false;
    /**
     * Lets canEditSignature succeed while hasPendingAction is set.
     */
    private boolean canPlace = false;
    /**
     * Read from extra_is_show_more_button with true as the default. It decides whether menu_more
     * is visible.
     */
    private boolean isFirstLaunch = true;
    /**
     * Read from extra_is_transaction_tc. It shows the mandatory-read bar, makes the panel
     * view-only, changes the dialog isActive shows, and makes confirmDeleteSign always prompt.
     */
    private boolean exitConfirmNeeded = false;
    private boolean isFromTransactionOverview = false;
    //for action of page feed, default value.
    private long filePageFeedSequence = -1L;
    /**
     * Workflow step position from workflow_step_position, or the step index updateTitle works out
     * from the signature file. While it is -1, updateTitle shows the title it is given.
     */
    private int lastRequestCode = -1;


    /**
     * Registered in onCreate and unregistered in onDestroy. Any "action_kill_activity"
     * broadcast finishes the host activity.
     */
    BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only this action, so the comparison is a
            // second check on the action string.
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };
    /**
     * Receives the ChoiceFragment result; onSelectChoiceResult hands the chosen value to
     * choiceCallback.
     */
    ActivityResultLauncher<Intent> choiceLauncher;
    /**
     * Receives the StampActivity result; onStampResult hands the stamp path to pageController.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * Both launchers are registered in the constructor because registerForActivityResult must be
     * called before the fragment is created; registering later throws an IllegalStateException.
     */
    public PageViewFragment() {
        choiceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onSelectChoiceResult);
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onStampResult);
    }

    /**
     * Button handler of the sign-deleted dialogs in confirmDeleteSign and showDeleteSignDialog.
     * Unlike onExitConfirmed2 and onCloseConfirmed, it leaves the activity open.
     */
    private void onExitConfirmed(DialogInterface dialog, int button) {
        // Both this handler and onRetryClicked post the same event (222) before closing the dialog.
        EventBus.getDefault().post(new Payload(222));
        dialog.dismiss();
    }

    /**
     * Asks the current page fragment to redraw itself. It does nothing before the pager has a
     * primary page.
     */
    private void refreshPageDetail() {
        PageContainerFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.refreshPage();
        }
    }

    /**
     * Whether sign feature is enabled.
     */
    private boolean isSignEnabled() {
        // Checks run in order and the first refusal wins. Type-100 boards and a loaded view never
        // sign; otherwise no signature file may be open yet and the presenter must allow editing
        // the current entity.
        if (binder.isTypeOneHundred()) {
            return false;
        }
        if (loaded) {
            return false;
        }
        boolean hasSign = presenter.getSignatureFile() == null && presenter.canEditPage(getCurrentEntity());
        // A cached ChatHelper can veto signing; without one only the presenter check counts.
        if (annotationConfig != null) {
            hasSign = hasSign && annotationConfig.isSignEnabled();
        }

        // Without a notification manager the archive check counts as passed.
        boolean isSignAllowed = MepCoreManager.getInstance().getNotificationManager() != null
                ? MepCoreManager.getInstance().getNotificationManager().canArchive() : true;

        return hasSign && isSignAllowed;
    }

    /**
     * Runs 50 ms after showSignPrompt. It redraws the primary page, then moves the selection to
     * the element of that page.
     */
    private void resetAndRefresh() {
        refreshPageDetail();
        showPrimaryPageInfo();
    }

    /**
     * Reads workflow_step_object_mock, default false. When true, updateButtons disables every
     * panel action and onSignDone enables the panel instead of showing the sign panel. The
     * fragment must have arguments.
     */
    private boolean isWorkflowMock() {
        return getArguments().getBoolean("workflow_step_object_mock", false);
    }

    /**
     * Make the page view into sign state.
     */
    private void showSignPrompt() {
        // Runs 100 ms after showSignFor. It puts the primary page into sign mode, refreshes the
        // indicator, title and actions, then schedules resetAndRefresh.
        if (getActivity() == null) {
            Log.w("PageView", "showSign: activity destroyed!");
            return;
        }

        // Before the pager has a page there is none to switch, but the title and actions are still
        // updated.
        PageContainerFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.i("PageView", "showSign: cannot get primary fragment!");
        } else {
            pageFragment.enterSignMode(false);
        }

        updatePageIndicator();

        updateTitle(AppContext.getResourceString(R.string.sign_title));
        this.actionPanel.resetActions();

        // Deferred by 50 ms so that the redraw and the element navigation run in a later message
        // than the mode switch above.
        mainHandler.postDelayed(this::resetAndRefresh, 50);
    }

    /**
     * In sign state 3 the signature file is rearranged; otherwise the current entity is used, and
     * a page stands for the file it belongs to. Other entity types log a warning and open nothing.
     */
    private void rearrangeFile() {
        Entity file;
        if (SignSession.getInstance().getState() == 3) {
            file = presenter.getSignatureFile();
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
                // The flag records whether the chosen entity is itself a sign document, so the
                // rearrange screen knows which kind of file it receives under "vo".
                vo.setSignFile(file instanceof SignDocument);
                vo.copyFrom(fileItem);
                arguments.putParcelable("vo", ParcelUtils.wrap(vo));
                UiUtils.startStackWithFragmentClass(getContext(), MXStackActivity.class, RearrangePagesFragment.class, arguments);
            }
        } else {
            Log.w("PageView", "performRearrange: invalid file!");
        }
    }

    // Only a service (ACD) board whose routing status does not ignore office hours follows the
    // office status.
    private boolean isOfficeClosed(Board board) {
        if (board != null && board.isAcd() && !MEPClient.shouldIgnoreOfficeStatus((int) board.getAcdSrStatus())) {
            // The status is read from the office manager's live value. Only a value equal to 60
            // counts as closed, and boards that fail the condition above are always open.
            Integer status = (Integer) AppContext.getOfficeManager().getOfficeStatus().getValue();
            int statusValue = status;
            Log.d("PageView", "isOfficeClosed: office status={}", status);
            return statusValue == 60;
        }
        return false;
    }

    /**
     * Button handler of showPermissionDialog.
     */
    private void onRetryClicked(DialogInterface dialog, int button) {
        EventBus.getDefault().post(new Payload(222));
        dialog.dismiss();
    }

    /**
     * Make the page view show the page for the specified sign.
     *
     * @param document the sign that should be shown.
     */
    private void showSignFor(SignDocument document) {
        // Keeps the creator's display name and makes the next pending signee the current signee in
        // SignSession. The sign prompt shows 100 ms later; with no pending signee only an error is
        // logged.
        signerName = DisplayNames.contactDisplayName(document.getCreator());
        Submission signee = document.getNextPendingSignee();
        if (signee != null) {
            signee.setOrderNumber(signee.getOrderNumber());
            SignSession.getInstance().setCurrentSignee(signee);

            mainHandler.postDelayed(this::showSignPrompt, 100);
        } else {
            Log.e("PageView", "showSign: no signee!");
        }
    }

    /**
     * All conditions must hold: annotate and edit ACL rights, a ready presenter, the SIGNATURE
     * flag, an annotation-enabled ChatHelper or none, a writable and unarchived binder, and either
     * no view-only flag or canPlace. updatePagerState pushes the result to the page.
     */
    private boolean canEditSignature() {
        AclManager acl = MepCoreManager.getInstance().getNotificationManager();
        boolean canEdit = acl.canAnnotate() && acl.canEdit();
        boolean result = false;
        if (isPresenterReady() && BooleanResourceCache.getInstance().isEnabled(R.bool.SIGNATURE)) {
            if ((annotationConfig == null || annotationConfig.isAnnotationEnabled())
                    && canEdit
                    && !binder.isReadOnly()
                    && !binder.getUserBoard().isArchive()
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
        // The signees get the colour arrays before the page enters annotation mode. The title,
        // actions, menu, page list and indicator are then refreshed for placing the signature.
        presenter.applyElementColors(sign, colorStartArray, colorEndArray);
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().enterAnnotationMode();
        }
        updateTitle(AppContext.getResourceString(R.string.place_signature_title));
        actionPanel.resetActions();
        updateMenuState(true);
        updatePageList(false, sign);
        updatePageIndicator();
    }

    /**
     * The request code is not read. cameraStarted, set by the two camera-start callbacks, decides
     * between the full-screen and the floating camera.
     */
    private void onCameraPermissionGranted(int requestCode) {
        Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");
        if (cameraStarted) {
            startFullScreenCamera(cameraId);
        } else {
            startFloatingCamera(cameraId);
        }
    }

    /**
     * Blocking alert with a single button whose handler posts event 222 and dismisses. isActive
     * and onSignDocumentSelected show it for editable or draft binders.
     */
    private void showPermissionDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.alert_title)
                .setCancelable(false)
                .setMessage(R.string.alert_message)
                .setNegativeButton(R.string.ok, this::onRetryClicked)
                .show();
    }

    /**
     * Form mode exists only on type-100 boards whose last workflow has type 30. It hides the
     * annotation tools, blocks adding pages and turns the sign item into a submit button.
     */
    private boolean isInFormMode() {
        if (binder.isTypeOneHundred()) {
            Workflow job = binder.getLastWorkflow();
            return job != null && job.getType() == 30;
        }
        return false;
    }

    /**
     * Kept as the single entry for callers that refresh the panel and menu from a signature
     * document.
     */
    private void refreshSignature(SignDocument sign) {
        updateActionPanel(sign);
    }

    // Each drag below starts dragging a sign field onto the page.
    private boolean startSignatureDrag(View view) {
        // Popups on the page are closed so they do not cover the drop target.
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().hidePopups();
        }
        // The panel height becomes the shadow's top offset.
        dragTopOffset = bottomPanel.getHeight();
        FieldDragShadowBuilder shadow = null;
        // The clip label and text name the field type, and the drag's local state is the field
        // view itself, so the drop handler can tell which field was dropped.
        ClipData data = ClipData.newPlainText("signature", "signature");
        // API 24 added startDragAndDrop; older releases use the deprecated startDrag with the same
        // arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            signatureField.startDragAndDrop(data, shadow, signatureField, View.DRAG_FLAG_OPAQUE);
        } else {
            shadow = new FieldDragShadowBuilder(view, dragTopOffset, requireContext());
            signatureField.startDrag(data, shadow, signatureField, View.DRAG_FLAG_OPAQUE);
        }
        // The button stays disabled, and bindToolButtons stays blocked, until onDropPlaced reports
        // the drop. Returning true consumes the long click.
        dragInProgress = true;
        signatureField.setEnabled(false);
        return true;
    }

    /**
     * Posted by switchToAnnotationTray when no primary page existed yet; it retries entering
     * annotation mode and showing the tray.
     */
    private void showInitialPage() {
        togglePageMode(true);
    }

    /**
     * Request code 20210; once granted, onCameraPermissionGranted starts the camera chosen
     * earlier. Nothing happens while the fragment is detached.
     */
    private void requestCameraPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionRequester.requestPermission(activity, 20210, this::onCameraPermissionGranted);
    }

    /**
     * Same steps as startSignatureDrag, with the clip text "ab" and the initials button.
     */
    private boolean startInitialsDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().hidePopups();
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
        // it is. Before the pager has a page (a document opened to sign), there is none to change
        // yet: its page enters sign mode once shown (showSignPrompt).
        if (getPrimaryFragment() == null) {
            return;
        }
        if (SignSession.getInstance().getState() == 1) {
            getPrimaryFragment().enterAnnotationMode();
        } else if (SignSession.getInstance().getState() == 2) {
            getPrimaryFragment().enterSignMode(false);
        } else if (SignSession.getInstance().getState() == 4) {
            getPrimaryFragment().enterSignMode(true);
        }
    }

    /**
     * Same steps as startSignatureDrag, with the clip text "date" and the date button.
     */
    private boolean startDateDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().hidePopups();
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

    /**
     * The form-mode submit button built by updateMenuState calls this, so its tap takes the
     * menu_sign path of onOptionsItemSelected.
     */
    private void onMenuItemClicked(View it) {
        onOptionsItemSelected(signMenuItem);
    }

    /**
     * From API 23, drawing over other apps needs user consent. Without it the system settings
     * screen opens with request code 109, and onActivityResult calls this method again once
     * consent is given.
     */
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
                // The connection is created on the first bind only; later binds reuse it until
                // stopFloatingCamera drops it.
                if (floatingConnection == null) {
                    floatingConnection = new ServiceConnection() {

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            Log.i("PageView", "onServiceConnected");
                            // A connection that completes after the fragment has left its activity
                            // is ignored.
                            if (getActivity() == null) {
                                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                                return;
                            }

                            FloatingWindowService.LocalBinder localBinder =
                                    (FloatingWindowService.LocalBinder) service;
                            // The service reports back to this fragment, its camera view becomes
                            // the current preview (and goes to the recorder), and the panel
                            // switches to its floating-camera state.
                            floatingService = localBinder.getService();
                            floatingService.setListener(PageViewFragment.this);
                            setCameraView(floatingService.getCameraView());
                            actionPanel.onFloatingCameraShown();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            Log.i("PageView", "onServiceDisconnected");
                            // Disconnection undoes each step of the connect callback.
                            floatingService.setListener(null);
                            floatingService = null;
                            setCameraView(null);
                            actionPanel.onFloatingCameraHidden();
                        }
                    };
                }
                // The camera id and the status-bar height go to the service as extras;
                // BIND_AUTO_CREATE creates the service when it is not running.
                serviceIntent.putExtra("cameraId", cameraId);
                serviceIntent.putExtra("statusBarHeight", UiUtils.getStatusBarHeight(getActivity()));
                activity.bindService(serviceIntent, floatingConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Same steps as startSignatureDrag, with the clip text "text" and the text button.
     */
    private boolean startTextDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().hidePopups();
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

    /**
     * The title is the current signee's full name, or the name stored in the session when that is
     * empty; SignSession must have a current signee here.
     */
    private void updateSignerName() {
        if (getActivity() == null) {
            Log.w("PageView", "updateSigner: activity destoryed!");
            return;
        }
        String signeeName = DisplayNames.userFullName(SignSession.getInstance().getCurrentSignee().getActor());
        if (TextUtils.isEmpty(signeeName)) {
            signeeName = SignSession.getInstance().getSigneeName();
        }

        Log.i("PageView", "signeeName==" + signeeName);

        updateTitle(signeeName);
        updatePageIndicator();
        getPrimaryFragment().updateSignee();
    }

    /**
     * Starts the panel's camera and uses its preview, and a paused recording resumes. Any failure
     * is swallowed, except in clip mode, where the host activity finishes.
     */
    private void startFullScreenCamera(int cameraId) {
        Log.i("PageView", "startFullScreenCamera");
        if (actionPanel != null) {
            try {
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

    /**
     * Same steps as startSignatureDrag, with the clip text "checkbox" and the checkbox button.
     */
    private boolean startCheckboxDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().hidePopups();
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

    /**
     * Same steps as startSignatureDrag, with the clip text "fullName" and the full-name button.
     */
    private boolean startFullNameDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().hidePopups();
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

    /**
     * Same steps as startSignatureDrag, with the clip text "stamp" and the stamp button.
     */
    private boolean startStampDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().hidePopups();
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

    /**
     * With screen recording on and the SCREEN_CAPTURE flag set, the user is asked for
     * MediaProjection consent with request code 129, and recording starts from onActivityResult.
     * In every other case recording starts at once.
     */
    private void requestScreenCapture() {
        if (screenRecordEnabled) {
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

    /**
     * When ErrorDialogUtil refuses to add that many users, the actor the alert reported is invited
     * as a backup user instead.
     */
    private void handlePermissionDenied(List permissions, User user) {
        if (!ErrorDialogUtil.checkCanAddUsers(getContext(), permissions.size())) {
            chatHelper.inviteBackupUser(user.getUserId());
        }
    }

    /**
     * Opens sign creation for the current signature file when the presenter allows it; otherwise a
     * blocking notice appears. Without a presenter nothing happens.
     */
    private void openCreateSign() {
        if (presenter != null) {
            if (presenter.canCreateSignature()) {
                Intent intent = CreateSignActivity.createFromIntent(0, requireContext(), binder.getBoardId(),
                        presenter.getSignatureFile().getId(), getArguments());
                startActivity(intent);
            } else {
                // show a hint
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.signature_unavailable_title)
                        .setMessage(R.string.signature_unavailable_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Confirm handler of showConfirmDialog. The sign menu shows its spinner while the presenter
     * queries the binder, using the string showConfirmDialog was given as its first argument.
     */
    private void onSignConfirmed(String signerID, FolderItem folder, FileItem file, DialogInterface dialog, int button) {
        setSignMenuEnabled(false);
        presenter.queryBinder(signerID, folder, file);
    }

    /**
     * Marks a move so that the next isActive call is skipped, then opens this binder's folder
     * picker with action id 126 and only folders listed. A null file opens nothing.
     */
    private void showMoveFileDialog(FileItem mFile) {
        if (mFile == null) {
            return;
        }

        isMovingFile = true;
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", binder.getBoardId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_move_files");

        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder.getUserBoard());
        bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));

        BinderFileVO mFileVo = new BinderFileVO();
        mFileVo.setItemId(mFile.getId());
        mFileVo.setObjectId(mFile.getObjectId());
        bundle.putParcelable("entity", ParcelUtils.wrap(mFileVo));

        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(),
                bundle, "SelectFolderFragment");
    }

    /**
     * Detaches the floating window, unbinds, forgets the connection and stops the service. Without
     * a connected service only a warning is logged.
     */
    private void stopFloatingCamera() {
        if (floatingService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context activity = getContext();
        if (activity != null) {
            if (floatingConnection != null) {
                floatingService.detach();
                activity.unbindService(floatingConnection);
                floatingConnection = null;
            }
            Intent serviceIntent = new Intent(activity, FloatingWindowService.class);
            activity.stopService(serviceIntent);
        }
    }

    private void setupAdapter() {
        recyclerView.setAdapter(pageAdapter);
    }
    /**
     * Sign bar that holds the title, subtitle, progress indicator and action button.
     * getSignBarHeight reports its height while it is visible.
     */
    private ConstraintLayout bottomBar2;
    /**
     * Alias of the stamp button; onDropPlaced enables it again for toolbar ids 0 and 120.
     */
    private SignFieldView bookmarkHelper;
    /**
     * Listener saved by onPickStamp; onStampResult passes it the chosen stamp path.
     */
    private ErrorListener pageController;

    /**
     * Horizontal list of signees; selecting an item calls onItemSelected, which rebuilds the field
     * buttons in that signee's colours.
     */
    protected SignatureThumbAdapter pageAdapter;

    /**
     * True on API 21 and later, as set in onCreate. When false, recording and the floating-camera
     * steps are skipped.
     */
    private boolean clipEnabled = false;
    /**
     * Recorder built by setupCameraController. onExitEditMode releases it and onDestroy drops it.
     */
    private CameraController annotationController;

    /**
     * Handles items of the page and file more menu built in onOptionsItemSelected. File actions on
     * a page act on the file the page belongs to.
     */
    private void onMoreActionItemClick(int itemId) {
        FileItem file = null;
        switch (itemId) {
            case -10:
                openCurrentFileInfo();
                break;
            case 13:
                onTakePhoto();
                break;
            case 0:
                loadPageEntity(getCurrentEntity());
                break;
            // Copy: a page copies its file and a file copies itself; any other entity leaves file
            // null, and openCopyFolderPicker then opens nothing.
            case 1: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    file = ((BinderPage) entity).getFileResource();
                } else if (entity instanceof FileItem) {
                    file = (FileItem) entity;
                }
                openCopyFolderPicker(file);
                break;
            }
            case 2: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    selectNote((BinderPage) entity);
                }
                break;
            }
            case 3:
                startFileShare(getCurrentEntity());
                break;
            case 4:
                showRenameDialog(getCurrentEntity());
                break;
            case 5:
                showDeleteConfirm(getCurrentEntity());
                break;
            case 8:
                openNoteAutoSaveSettings();
                break;
            case 9:
                showAddToDo(getCurrentEntity());
                break;
            case 10:
                // Assumes the current entity is a page; the menu adds this item only for pages
                // with a geo address.
                PagePreviewHelper.copyGeoAddress((BinderPage) getCurrentEntity());
                break;
            // Opens a plain preview, without a note, once permission 20160 is granted.
            case 11:
                requestPermissionForMode(false);
                break;
            case 15: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    file = ((BinderPage) entity).getFileResource();
                } else if (entity instanceof FileItem) {
                    file = (FileItem) entity;
                }
                showMoveFileDialog(file);
                break;
            }
            case 16:
                performEditableBy();
                break;
            case 17:
                // Opens the binder at the feed entry given by filePageFeedSequence.
                AppContext.openBinder(binder.getBoardId(), filePageFeedSequence, null);
                break;
            // Pin toggle: a file without a pin is pinned and a pinned one is unpinned. Entities
            // other than pages are taken as files.
            case 18: {
                Entity entity = getCurrentEntity();
                FileItem pinFile;
                if (entity instanceof BinderPage) {
                    pinFile = ((BinderPage) entity).getFileResource();
                } else {
                    pinFile = (FileItem) entity;
                }
                boolean pin = TextUtils.isEmpty(pinFile.getPin());
                String fileId = pinFile.getId();
                presenter.setPin("file", fileId, pin);
                break;
            }
            case 19:
            // Items 19 and 20 open a new action for the file, with types 10 and 20; an entity that
            // yields no file only logs.
            case 20: {
                Entity fileEntity = getCurrentEntity();
                FileItem newActionFile = null;
                if (fileEntity instanceof FileItem) {
                    newActionFile = (FileItem) fileEntity;
                } else if (fileEntity instanceof BinderPage) {
                    newActionFile = ((BinderPage) fileEntity).getFileResource();
                }
                if (newActionFile == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                startActivity(itemId == 19
                        ? NewActionActivity.createFileIntent(requireContext(), binder.getBoardId(), 10, newActionFile)
                        : NewActionActivity.createFileIntent(requireContext(), binder.getBoardId(), 20, newActionFile));
                break;
            }
            // Opens the page's URL in another app only when some activity can handle it.
            case 21: {
                Entity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    String url = ((BinderPage) entity).getUrl();
                    if (url != null) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (getHostActivity() != null && webIntent.resolveActivity(getHostActivity().getPackageManager()) != null) {
                            startActivity(webIntent);
                        }
                    }
                }
                break;
            }
            case 22:
                showRearrangePagesDialog();
                break;
            default:
                break;
        }
    }

    /**
     * A failure while stopping the camera is only printed. The preview is cleared either way, so
     * the recorder no longer uses it.
     */
    private void stopFullScreenCamera(boolean isStop) {
        Log.i("PageView", "stopFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.stopCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setCameraView(null);
    }

    /**
     * Marks a move so that the next isActive call is skipped, then deletes the file the entity
     * stands for; a page deletes its file.
     */
    private void onDeleteConfirmed(Entity entity, DialogInterface dialog, int which) {
        FileItem fileItem = null;
        if (entity instanceof BinderPage) {
            fileItem = ((BinderPage) entity).getFileResource();
        } else if (entity instanceof FileItem) {
            fileItem = (FileItem) entity;
        }

        if (presenter != null) {
            isMovingFile = true;
            presenter.deleteFile(fileItem);
        }
    }

    /**
     * Uses the same item ids as the more menu but acts on presenter.getSignatureFile().
     */
    private void onSignActionClick(int actionItemId) {
        switch (actionItemId) {
            case -10:
                openCurrentFileInfo();
                break;
            case 0:
                loadPageEntity(presenter.getSignatureFile());
                break;
            case 4:
                showRenameDialog(presenter.getSignatureFile());
                break;
            case 5:
                showDeleteConfirm(presenter.getSignatureFile());
                break;
            // Item 11: an unconverted document with a local copy lets the user choose the preview
            // mode from the options sheet; every other case opens the plain preview.
            case 11:
                if (TextUtils.isEmpty(presenter.getSignatureFile().getConvertedFile())) {
                    if (MediaUtils.hasLocalFile(this.presenter.getSignatureFile())) {
                        showSignatureOptions();
                    } else {
                        requestPermissionForMode(false);
                    }
                } else {
                    requestPermissionForMode(false);
                }
                break;
            // Item 12 opens the sign status screen with this fragment's arguments plus the
            // document and the binder.
            case 12:
                BinderFileVO vo = new BinderFileVO();
                vo.copyFrom(presenter.getSignatureFile());
                vo.setSignFile(true);
                Bundle args = new Bundle(getArguments());
                args.putParcelable("BinderFileVO", ParcelUtils.wrap(vo));

                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder.getUserBoard());
                args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
                UiUtils.startStackWithFragmentClass(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, args);
                break;
            case 17:
                AppContext.openBinder(binder.getBoardId(), filePageFeedSequence, null);
                break;
            case 18:
                SignDocument doc = presenter.getSignatureFile();
                boolean pin = TextUtils.isEmpty(doc.getPin());
                String documentId = doc.getId();
                presenter.setPin("signature", documentId, pin);
                break;
            default:
                break;
        }
    }

    private void setupCameraController(int actionItemId) {
        // Reached only through setRecordingState(true), which returns early unless clipEnabled, so
        // a controller is always built here. Camera2 is used when CAMERA2_SUPPORT is enabled, with
        // the screen density and the record service.
        if (clipEnabled) {
            if (BooleanResourceCache.getInstance().isEnabled(R.bool.CAMERA2_SUPPORT)) {
                DisplayMetrics dm = new DisplayMetrics();
                getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                Camera2Controller controller = new Camera2Controller(getContext(), dm.densityDpi);
                annotationController = controller;
                controller.setRecordService(recordService);
            } else {
                annotationController = new BasicCameraController(getContext());
            }
        }
        // Order: listener, preview mode, the pager as target, a new output file, and finally the
        // current preview. Later setCameraView calls can then switch cameras while recording.
        annotationController.setListener(this);
        if (presenter != null) {
            presenter.setPreviewMode(true);
        }
        annotationController.setTargetView(pager);

        String videoFile = createVideoFile();
        annotationController.setOutputPath(videoFile);
        annotationController.attachCameraView(cameraView);
    }

    private void updateAccordingToSignStatus() {
        // Posted so that the page mode changes in a later message, after the caller's own updates.
        Log.i("PageView", "updateAccordingToSignStatus() called");
        mainHandler.post(() -> updatePageState());
    }

    private void openPreview(boolean isSign, int actionItemId) {
        // In mode 3 the signature document is previewed, or, once it is converted, a FileItem
        // built from the converted file id and the document's object id.
        Entity entity = getCurrentEntity();
        if (Editor.getInstance().getMode() == 3) {
            SignDocument signDocument = this.presenter.getSignatureFile();
            entity = signDocument;
            String converted = signDocument.getConvertedFile();
            if (!TextUtils.isEmpty(converted)) {//If the document has been converted, get the converted file
                FileItem convertLocalFileItem = new FileItem();
                convertLocalFileItem.setId(converted);
                convertLocalFileItem.setBinderId(entity.getObjectId());
                entity = convertLocalFileItem;
            }
        }
        // Pages open the page preview. Files open the signature preview when isSign is true and
        // the file preview otherwise; isSign carries requestPermissionForMode's addNote.
        if (entity != null && entity instanceof BinderPage) {
            FilePreviewHelper.openPagePreview(getHostActivity(), (FilePresenter) presenter, (BinderPage) entity, new OpenPreviewCallback(this, entity));
        }
        if (entity != null && entity instanceof FileItem) {
            if (isSign) {
                FilePreviewHelper.openSignaturePreview(getHostActivity(), (FilePresenter) presenter, (SignDocument) entity, new OpenSignatureCallback(this, entity));
            } else {
                FilePreviewHelper.openFilePreview(getHostActivity(), (FilePresenter) presenter, (FileItem) entity, new OpenFileCallback(this, entity));
            }
        }
    }

    private void showMoreMenu(View view, boolean isSign) {
        // Sign-stage more menu: file info and sign details always appear; the chat item and the
        // sign item appear when the document has the sources and the chat permissions allow them.
        // Clicks go to onSignActionClick.
        SignDocument currentSign = this.presenter.getSignatureFile();
        ChatPermissions chatPerm = new ChatPermissions(this.binder, presenter.isBoardOwnerDelegate());
        PopupMenu popupMenu = new PopupMenu(getHostActivity(), view);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, -10, Menu.NONE, R.string.FILE_INFO);
        menu.add(Menu.NONE, 12, Menu.NONE, R.string.SIGN_DETAILS);
        if (MediaUtils.hasAttachmentSource(currentSign) && chatPerm.canJoinChat()) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.ACTION_ITEM);
        }
        if (MediaUtils.hasThumbnailSource(currentSign) && chatPerm.canReplyInThread()) {
            menu.add(Menu.NONE, 11, Menu.NONE, R.string.SIGN_ITEM);
        }

        popupMenu.setOnMenuItemClickListener(item -> onSecondaryMenuItem(item));
        popupMenu.show();
    }


    private void setContentTopMargin() {
        // Pushes the pager down by the TOP_MARGIN dimension; the params object is changed in
        // place.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
        float topMargin = getResources().getDimension(R.dimen.TOP_MARGIN);
        params.topMargin = (int) topMargin;
    }

    /**
     * Switches the soft input mode between adjustResize and adjustPan.
     *
     * @param show True for adjustResize, false for adjustPan
     */
    private void adjustSoftInput(View anchor, boolean show) {
        if (getHostActivity() != null) {
            if (show) {
                getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    /** Closes the page view panel (bottomPanel2) that isPageViewVisible reports. */
    private void closePageView(View view) {
        hideBottomPanel();
    }

    /** Hides the text-style popup and the annotation tools. */
    private void dismissToolbars() {
        hideToolbar();
        if (actionPanel != null) {
            actionPanel.hide();
        }
    }

    /** Applies the panel's enabled flags to its buttons again. */
    private void restoreActions() {
        if (actionPanel != null) {
            actionPanel.refresh();
        }
    }

    private void syncThenShowActions(View anchor) {
        // If the primary page is ready, a progress spinner covers it while it is prepared, and the
        // add-page check runs only after success; on failure the spinner goes and the panel's
        // buttons are refreshed.
        if (!DialogUtils.canShowDialog(getContext())) {
            return;
        }
        if (getPrimaryFragment().isReady()) {
            showProgress();
            getPrimaryFragment().prepare(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    checkBeforeAddPage(anchor);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    hideProgress();
                    restoreActions();
                }
            });
        } else {
            checkBeforeAddPage(anchor);
        }
    }

    private void updateTitle(String file_title) {
        // Without an action bar no title is set. In mode 2 the given title is always shown.
        if (actionBar == null) {
            return;
        }
        if (Editor.getInstance().getMode() == 2) {
            actionBar.setTitle(file_title);
            return;
        }
        // The step index is looked up again on each call for as long as it stays -1. Any other
        // value shows the signature file's name instead of the given title.
        if (presenter.getSignatureFile() != null && lastRequestCode == -1) {
            lastRequestCode = WorkflowUtil.getStepIndex(binder, presenter.getSignatureFile());
        }
        if (lastRequestCode == -1) {
            actionBar.setTitle(file_title);
        } else {
            if (presenter.getSignatureFile() != null) {
                actionBar.setTitle(presenter.getSignatureFile().getName());
            }
        }
    }

    private void refreshFirstPage(boolean autoSelect) {
        // Selects the first signee only when autoSelect is true, and as not signable, so
        // onItemSelected does not save pending changes first.
        if (pageAdapter != null) {
            Submission submission = pageAdapter.getItem(0);
            if (submission != null && autoSelect) {
                onItemSelected(submission, 0, false);
            }
        }
    }

    /**
     * Saves the comment input content as a text annotation.
     *
     * @param v       the comment input view.
     * @param actionId
     * @param event
     * @return always false.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        //Save comment content on pressing 'SEND'
        if (actionId == EditorInfo.IME_ACTION_SEND && presenter != null) {
            // Tag bundle set by onAddCommentAt; the float coordinates are truncated to ints below.
            Bundle bundle = (Bundle) v.getTag();

            // A page object holding only the binder id and the page id identifies the target.
            BinderPage page = new BinderPage();
            page.setBinderId(binder.getBoardId());
            page.setId(getCurrentEntity().getId());

            String annText = ((EditText) v).getText().toString();
            // Blank text adds nothing and leaves the input open.
            if (!TextUtils.isEmpty(annText)) {
                int x = (int) bundle.getFloat("x");
                int y = (int) bundle.getFloat("y");
                presenter.addAnnotation(page, x, y, annText, null, 0L,
                        ChatMemberUtils.findMentionedIds(annText, mentionAdapter.getMatchedItems(), binder.getUserBoard()));

                hideCommentInput();
            }

        }
        // Returning false leaves the editor's default action handling in place.
        return false;
    }

    private void setSignMenuEnabled(boolean enabled) {
        // Enabled: the icon is tinted with ACTIVE_TINT and the spinner view is removed.
        if (enabled) {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // resolve theme color
                Drawable icon = AppContext.getDrawable(R.drawable.ICON_SIGN);
                int color = MaterialColors.getColor(requireContext(), R.attr.ACTIVE_TINT, 0);
                // LightingColorFilter multiplies each channel by black, which zeroes the icon's
                // own colour, then adds the tint, so every visible pixel takes the tint while
                // alpha is kept.
                icon.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                actionBar.setHomeAsUpIndicator(icon);
                signMenuItem.setActionView(null);
            }
        } else {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                // resolve theme color
                Drawable icon = AppContext.getDrawable(R.drawable.ICON_SIGN);
                // An alpha of 26 out of 255 leaves the disabled icon about 10% opaque, and the
                // spinner layout replaces the item's view while the presenter works.
                icon.setAlpha(26);
                int color = MaterialColors.getColor(requireContext(), R.attr.DISABLED_TINT, 0);
                icon.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                actionBar.setHomeAsUpIndicator(icon);
                signMenuItem.setActionView(R.layout.SPINNER_VIEW);
            }
        }
    }

    private void attachAdapter() {
        pager.setAdapter(pagerAdapter);
    }


    private void updateActionPanel(SignDocument currentSign) {
        // Archived binders only refresh the menu. On type-100 boards the current user becomes the
        // session's active user; a signable page refreshes the menu, and statuses 30, 40, 0 and 20
        // hide the action.
        if (binder.getUserBoard().isArchive()) {
            updateMenuState(true);
            return;
        }
        if (binder.getUserBoard().isBoardType100()) {
            SignSession.getInstance().setActiveUser(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
            if (isCurrentPageSignable()) {
                updateMenuState(true);
            } else if (currentSign != null && (currentSign.getSignStatus() == 30 || currentSign.getSignStatus() == 40
                    || currentSign.getSignStatus() == 0
                    || currentSign.getSignStatus() == 20)) {
                actionPanel.setActionVisible(false);
                updateMenuVisibility();
            }
        } else if (currentSign != null)
            //binder not archived
            if (currentSign.getNextPendingSignee() != null
                    && !currentSign.getNextPendingSignee().isSubmitted()
                    && FieldValueResolver.isMyTurn(currentSign.getNextPendingSignee())
                    && currentSign.getSignStatus() == 20) {
                // The next pending signee is the current user, has not submitted, and the document
                // has status 20: the action shows only when canSign allows it.
                actionPanel.setActionVisible(canSign());
                updateMenuVisibility();
            } else {
                Log.i("PageView", "status===" + currentSign.getSignStatus());
                // Statuses 30, 40 and 0 hide the action. Status 20 hides it when the next signee
                // is someone else or has already submitted. Any other status leaves the panel as
                // it is.
                if (currentSign.getSignStatus() != 30 && currentSign.getSignStatus() != 40
                        && currentSign.getSignStatus() != 0) {
                    if (currentSign.getSignStatus() == 20
                            && currentSign.getNextPendingSignee() != null
                            && (!currentSign.getNextPendingSignee().getActor().isMyself2() || currentSign.getNextPendingSignee().isSubmitted())) {
                        actionPanel.setActionVisible(false);
                        updateMenuVisibility();
                    }
                } else {
                    actionPanel.setActionVisible(false);
                    updateMenuVisibility();
                }
            }
    }

    /**
     * Show add to do dialog for a given file.
     *
     * @param entity The file
     */
    private void showAddToDo(Entity entity) {
        // Tagged add_to_do_dlg: createRecurringMeetConfirmView builds the mention input, and
        // onDialogResult creates the to-do from the VO stored under "entity".
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(AppContext.getResourceString(R.string.ADD_TO_DO_TITLE));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getResourceString(R.string.ADD_TO_DO_ACTION), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.CANCEL), this);
        builder.setCancelable(false);

        Bundle extras = new Bundle();
        if (entity instanceof BinderPage) {
            EntityVO pageVO = new BinderPageVO();
            pageVO.setItemId(entity.getId());
            pageVO.setObjectId(entity.getObjectId());
            extras.putParcelable("entity", ParcelUtils.wrap(pageVO));
        } else if (entity instanceof FileItem) {
            EntityVO fileVO = new BinderFileVO();
            fileVO.setItemId(entity.getId());
            fileVO.setObjectId(entity.getObjectId());
            extras.putParcelable("entity", ParcelUtils.wrap(fileVO));
        }
        builder.setExtras(extras);
        super.showDialog(builder.build(), "add_to_do_dlg");
    }

    /**
     * Set by showDialog before ChoiceFragment launches; onSelectChoiceResult reports the chosen
     * value to it.
     */
    private StringCallback choiceCallback;

    private void onSelectChoiceResult(ActivityResult result) {
        // Cancelled results are dropped; an OK result is expected to carry data.
        if (result.getResultCode() == Activity.RESULT_OK) {
            StringCallback callback = this.choiceCallback;
            if (callback != null) {
                Intent intent = result.getData();
                callback.accept(intent.getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    private void onSignConfirmAction(View view, boolean handled, boolean self, String content) {
        ((MEPClientDelegate) AppContext.getMepClientDelegate()).getSearchListener();
        // Self-sign submits for the file of the selected page or for the selected file. Otherwise
        // the content is saved, at once when already handled or after an OK in the confirmation.
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", handled, self);
        if (self) {
            if (presenter != null) {
                Entity selectedEntity = getPrimaryFragment().getSelectedEntity();
                if (selectedEntity instanceof BinderPage) {
                    presenter.submitSelfSign(((BinderPage) selectedEntity).getFile(), content);
                } else if (selectedEntity instanceof FileItem) {
                    presenter.submitSelfSign((FileItem) selectedEntity, content);
                }
            }
        } else {
            Runnable callback = () -> saveNoteContent(content);
            if (handled) {
                callback.run();
            } else {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setMessage(R.string.CONFIRM_MESSAGE)
                        .setCancelable(false)
                        .setNegativeButton(R.string.CANCEL, null)
                        .setPositiveButton(R.string.OK, (dialog, which) -> runOnDialogOk(callback, dialog, which)).show();
            }
        }
    }

    private void updatePageIndicator() {
        // Starts from the pager position and the adapter count.
        int pageIndex = pager.getCurrentItem();
        int pageCount = pagerAdapter.getCount();

        Entity entity = pagerAdapter.getEntityAt(pageIndex);
        if (entity instanceof BinderPage) {//adjust page index and page count for file pages
            FileItem resource = ((BinderPage) entity).getFileResource();
            if (resource != null && resource.getPageCount() > 0) {
                // Example: pager position 9 holding the third page of a 5-page file shows 3 of 5.
                // A page missing from its file's list gives index -1 and shows 0.
                pageIndex = resource.getPages().indexOf(entity);
                pageCount = resource.getPageCount();
            }
            actionPanel.setPageNavigationVisible(true);
        } else {
            actionPanel.setPageNavigationVisible(false);
        }

        // Mode 2 pads by the bottom bar dimension, mode 1 by the header height, and other modes by
        // the visible mandatory-read bar, or not at all.
        int bottomPadding;
        if (Editor.getInstance().getMode() == 2) {
            bottomPadding = AppContext.getDimensionPixelSize(R.dimen.BOTTOM_BAR_HEIGHT);
        } else if (Editor.getInstance().getMode() == 1) {
            bottomPadding = AppContext.getDimensionPixelSize(R.dimen.HEADER_HEIGHT);
        } else {
            bottomPadding = bottomBar != null && bottomBar.isShown() ? bottomBar.getMeasuredHeight() : 0;
        }
        // The multi-page flag is false only when the count is exactly 1; the progress bar is set
        // only while a signature file is open.
        actionPanel.showPageIndicator(getString(R.string.PAGE_INDICATOR, (pageIndex + 1), pageCount), pageCount != 1, bottomPadding);
        if (presenter.getSignatureFile() != null) {
            actionPanel.setPageProgress(pageIndex, pageCount);
        }

    }

    private boolean canSign() {
        // Signing is refused for a disabled ChatHelper, for channel rooms and for a presenter that
        // is not ready; otherwise the notification manager decides.
        if (annotationConfig != null && !annotationConfig.isEnabled()) {
            return false;
        }

        if (BinderUtil.isChannelRoom(binder)) {
            return false;
        }

        if (!isPresenterReady()) {
            return false;
        }

        return MepCoreManager.getInstance().getNotificationManager().isEnabled();
    }

    private void onStampResult(ActivityResult result) {
        // A cancelled stamp pick is dropped.
        if (result.getResultCode() == Activity.RESULT_OK) {
            ErrorListener listener = this.pageController;
            if (listener != null) {
                Intent intent = result.getData();
                listener.onError(intent.getStringExtra("extra_arg_stamp_path"));
            }
        }
    }

    private void updateProgressUi() {
        if (presenter == null || presenter.getSignatureFile() == null) {
            return;
        }
        // Only the current user's own signee has progress to show; without one nothing changes.
        Submission signee = presenter.getSignatureFile().getMySignee();
        if (signee != null) {
            // Hides menu_more and shows the sign bar.
            if (pagesMenuItem != null) {
                pagesMenuItem.setVisible(false);
            }
            if (bottomBar2 != null && bottomBar2.getVisibility() == View.GONE) {
                bottomBar2.setVisibility(View.VISIBLE);
            }
            // A negative count is clamped to 0 before it is subtracted.
            int completeCount = signee.countVisibleElements();
            if (completeCount < 0) {
                completeCount = 0;
            }

            int totalCount = signee.getElementsCount();
            int remaining = totalCount - completeCount;

            // Worked example: 5 elements with 1 visible gives remaining 4; countUnsignedElements 1
            // then gives the title count 3 and the subtitle 1 of 4.
            int completed = presenter.countUnsignedElements();
            if (titleText != null) {
                titleText.setText(getResources().getQuantityString(R.plurals.REMAINING_COUNT, remaining - completed, remaining - completed));
            }

            if (subtitleText != null) {
                subtitleText.setText(AppContext.getFormattedString(R.string.PROGRESS_TEXT, completed, remaining));
            }
            ProgressBar bar = progressIndicator;
            if (bar != null) {
                // The bar has 100 steps per remaining element. With nothing counted it shows
                // remaining out of remaining × 100 (4 of 400 above), or a full bar when nothing
                // remains; otherwise it animates to completed × 100 (100 of 400).
                bar.setMax(remaining * 100);
                if (completed == 0) {
                    if (remaining == 0) {
                        progressIndicator.setMax(100);
                        progressIndicator.setProgress(100);
                    } else {
                        progressIndicator.setProgress(remaining);
                    }
                } else {
                    animateProgress(progressIndicator, completed);
                }
            }

            TextView button = actionButton;
            if (button != null) {
                // The button reads OK once the two counts match; onClick uses that label to decide
                // between finishing the element and showing the page info.
                if (completed == remaining) {
                    button.setText(AppContext.getResourceString(R.string.OK));
                } else {
                    button.setText(AppContext.getResourceString(R.string.PENDING));
                }
            }
        }
    }

    private boolean isClipAllowed() {
        // Clips are allowed only when the presenter is ready and not read-only.
        if (!isPresenterReady()) {
            return false;
        }
        if (presenter != null) {
            return !presenter.isReadOnly();
        }
        return !PermissionHelper.isPermissionGranted();
    }

    private void onClipClick(int actionItemId) {
        // Callback of permission 20190 from onSwitchCameraClick; it only disables the panel's clip
        // button.
        Log.d("PageView", "onClipClick, all permissions already granted, prepare clip...");
        actionPanel.setClipEnabled(false);
    }

    private void openCurrentFileInfo() {
        // In mode 3 file info is shown for the signature document; otherwise for the current file,
        // or for the file the current page belongs to. Other entity types open nothing.
        Entity entity;
        if (Editor.getInstance().getMode() == 3) {
            entity = this.presenter.getSignatureFile();
        } else {
            entity = getCurrentEntity();
        }

        if (entity != null) {
            Bundle args = new Bundle();
            FileItem file;
            if (entity instanceof FileItem) {
                file = (FileItem) entity;
            } else if (entity instanceof BinderPage) {
                file = ((BinderPage) entity).getFileResource();
            } else {
                file = null;
            }
            if (file != null) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setSignFile(entity instanceof SignDocument);
                fileVO.copyFrom(file);
                args.putParcelable("vo", ParcelUtils.wrap(fileVO));
                UiUtils.startStackWithFragmentClass(getContext(), MXStackActivity.class, FileInfoFragment.class, args);
            }
        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * Display name of the signature file's creator, set by setCurrentPageFile and by the decline
     * button. onSignDocumentSelected treats an empty value as no document loaded.
     */
    private String currentFileName;
    /**
     * Mandatory-read details read once from MandatoryReadAttachmentVO.KEY; the done button posts
     * them with event 209.
     */
    private MandatoryReadVO currentObject;
    /**
     * Created on the first showPasswordDialogResult; updateSelectedPages dismisses it once its
     * backup user joins.
     */
    private PingUserAlertsManager pageDetailHost;
    private TextView statusText;
    private Button actionButton2;

    /**
     * The argument is the number of pages after the current one. Example: 5 pages at position 1
     * gives 3, so with disableWhenPending the done button is disabled and the text shows 3
     * pending; on the last page it is 0 and the description returns.
     */
    private void refreshMandatoryRead(int i) {
        // Does nothing before the bar views are bound in onViewCreated.
        if (bottomBar == null || actionButton2 == null || statusText == null) return;
        bottomBar.setVisibility(exitConfirmNeeded ? View.VISIBLE : View.GONE);
        if (exitConfirmNeeded) {
            if (currentObject == null)
                currentObject = (MandatoryReadVO) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
            actionButton2.setText(currentObject.title);
            if (currentObject.showDescription)
                statusText.setVisibility(View.VISIBLE);
            else
                statusText.setVisibility(View.GONE);
            if (currentObject.disableWhenPending && i != 0) {
                actionButton2.setEnabled(false);
                String content = getString(R.string.mandatory_read_pending) + "\n";
                content += getResources().getQuantityString(R.plurals.pending_count, i, i);
                statusText.setText(content);
            } else {
                actionButton2.setEnabled(true);
                statusText.setText(currentObject.description);
            }
        }
    }

    private boolean isBinderIdPresent() {
        // Only channel rooms count as having no binder id; the panel's comment buttons depend on
        // it.
        return !BinderUtil.isChannelRoom(binder);
    }

    private void updateCurrentPageView() {
        // Rebuilds the sign view after a restore with a non-zero sign stage, as posted by
        // onCreate. The main entity must be a page, and a page without a sign document is left
        // alone.
        final SignDocument doc = ((BinderPage) mainEntity).getFile();
        if (doc == null) {
            return;
        }
        presenter.reloadPages2(doc);
        pager.setEntity(mainEntity);

        updatePageIndicator();
        actionPanel.clearPanel();

        // Mode 3 enables adding pages when the next pending signee is the current user, then
        // refreshes the actions and the title; mode 4 restarts signing with the presenter's
        // current page.
        if (Editor.getInstance().getMode() == 3) {
            // Pending signer
            if (doc.getSignStatus() == 20
                    && doc.getNextPendingSignee() != null && doc.getNextPendingSignee().getActor().isMyself2()) {
                actionPanel.setAddEnabled(isPageAddable());
                updateMenuVisibility();
            }

            updateActionPanel(doc);
            updateTitle(doc.getOriginalFileName());
        } else if (Editor.getInstance().getMode() == 4) {
            startSignNow(presenter.getCurrentPage());
        }
    }

    private void handleAutoEnableComment() {
        // One-shot: the key is removed so that later page selections do not open the page again.
        Bundle args = getArguments();
        if (args != null && args.containsKey("autoEnableComment")) {
            final boolean autoEnableComment = args.getBoolean("autoEnableComment", false);
            args.remove("autoEnableComment");
            Entity openedPage = getMainEntity();
            Entity currentPage = getCurrentEntity();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (autoEnableComment) {
                // The page opens when the page the view was opened on is still current; with no
                // opened page, the presenter's current page opens; a different page only logs an
                // error.
                if (openedPage != null && openedPage.equals(currentPage)) {
                    presenter.openPage(openedPage, args, true);
                } else if (openedPage == null) {
                    presenter.openPage(presenter.getCurrentPage(), args, true);
                } else {
                    Log.e("PageView", "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    private boolean canEditPage() {
        // Same checks as canSign without the ChatHelper check; updateButtons uses it for pages of
        // type 20.
        if (BinderUtil.isChannelRoom(binder)) {
            return false;
        }
        if (!isPresenterReady()) {
            return false;
        }
        if (!MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            return false;
        }
        return true;
    }

    private void showMessage(String title, String text, int duration) {

            MediaNotifier.show(getContext(), title, text);
    }

    private void openNoteAutoSaveSettings() {
        Entity current = getCurrentEntity();
        if (current instanceof BinderPage) {
            Intent intent = NoteAutoSaveSettingsActivity.newPageIntent(getContext(), (BinderPage) current);
            startActivity(intent);
        } else {
            Log.w("PageView", "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * The order matters: an inactive or closed binder and form mode always refuse, and a binder of
     * type one hundred is accepted before the add-file permission is checked.
     */
    private boolean isPageAddable() {
        if (binder.isInactive()) return false;
        if (isOfficeClosed(binder)) {
            return false;
        }
        if (isInFormMode()) return false;
        if (binder.isTypeOneHundred()) return true;
        if (!MepCoreManager.getInstance().getNotificationManager().canEdit()) return false;
        return true;
    }

    /**
     * Target of the 50 ms delayed selection that onItemSelected posts for position 0.
     */
    private void performPageAction(Submission submission, int index) {
        bindToolButtons(submission, index);
    }

    private void openBinderFileStack() {
        // A page opens the pages of its file: in mode 0 its file resource as an ordinary file, in
        // other modes its sign document. Only files of more than one page open FileViewFragment.
        Entity currentEntity = getCurrentEntity();
        BinderFileVO binderFileVO = new BinderFileVO();
        FileItem fileItem = null;
        Bundle args = null;
        if (currentEntity instanceof BinderPage) {
            args = new Bundle();
            if (Editor.getInstance().getMode() == 0) {
                fileItem = ((BinderPage) currentEntity).getFileResource();
                binderFileVO.setSignFile(false);
            } else {
                fileItem = ((BinderPage) currentEntity).getFile();
                binderFileVO.setSignFile(true);
            }
            binderFileVO.setItemId(fileItem.getId());
            binderFileVO.setObjectId(fileItem.getObjectId());
            args.putParcelable("vo", ParcelUtils.wrap(binderFileVO));
        } else if (currentEntity instanceof FileItem) {
            args = new Bundle();
            fileItem = (FileItem) currentEntity;
            binderFileVO.setItemId(currentEntity.getId());
            binderFileVO.setObjectId(currentEntity.getObjectId());
            args.putParcelable("vo", ParcelUtils.wrap(binderFileVO));
        }
        if (args == null)
            return;
        if (fileItem != null && fileItem.getPageCount() > 1) {
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.copyFrom(binder);
            args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
            UiUtils.startStackWithFragmentClass(getContext(), MXStackActivity.class, FileViewFragment.class, args);
        }
    }

    private boolean isPresenterReady() {
        return presenter != null && presenter.isReady();
    }

    private boolean onPrimaryMenuItem(MenuItem item) {
        // Returning false leaves the click unconsumed for the popup.
        onMoreActionItemClick(item.getItemId());
        return false;
    }

    private void onActionModeStart(PopupMenu actionMode) {
        // Dismissing the popup enables the panel again after onOptionsItemSelected disabled it
        // when opening the menu.
        setPanelEnabled(true);
    }

    private void performEditableBy() {
        Log.d("PageView", "performEditableBy: ");
        Entity current = getCurrentEntity();
        if (current instanceof BinderPage) {
            Intent intent = EditableByActivity.createIntentForPage(getContext(), (BinderPage) current);
            startActivity(intent);
        } else {
            Log.w("PageView", "performEditableBy: invalid page type!");
        }
    }

    private void checkBeforeAddPage(View view) {
        if (presenter != null) {
            // With add permission and the presenter's approval the self-sign path runs with no
            // content. Each refusal hides the progress from syncThenShowActions and shows a
            // blocking notice.
            if (presenter.hasAddPermission()) {
                if (presenter.canAddNamed(null)) {
                    onSignConfirmAction(view, false, true, null);
                } else {
                    hideProgress();
                    new AlertDialogBuilder(requireActivity())
                            .setTitle(R.string.cannot_add_page_title)
                            .setMessage(R.string.cannot_add_page_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            } else {
                hideProgress();
                new AlertDialogBuilder(requireActivity())
                        .setTitle(R.string.no_permission_title)
                        .setMessage(R.string.no_permission_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    private boolean onSecondaryMenuItem(MenuItem item) {
        onSignActionClick(item.getItemId());
        return false;
    }

    private void showRearrangePagesDialog() {
        // Tagged rearrange_pages_dlg; confirming runs rearrangeFile from onDialogResult.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setPositiveButton(R.string.rearrange, this);
        builder.setNegativeButton(R.string.cancel);
        builder.setTitle(R.string.rearrange_pages_title);
        builder.setMessage(R.string.rearrange_pages_message);
        super.showDialog(builder.build(), "rearrange_pages_dlg");
    }

    private void postChatEvent(UserBinder userBinder, boolean forUs) {
        // Pushes the user binder to the board's ChatController updates, only when forUs is true
        // and a controller is cached.
        ChatController chatController = (ChatController) ValueCache.getInstance().get(binder.getUserBoard().getBoardId(), "ChatController");
        if (chatController != null && chatController.getChatUpdates() != null && forUs)
            chatController.getChatUpdates().onValue(new ChatImpl(userBinder));
    }

    /**
     * Called when the selected page has changed.
     */
    private void onPageSelected() {
        // Posted from onPageSelected(int), so it runs after the pager has switched. For image
        // pages the position tips show unless the panel is open, and the page's edit flags are
        // refreshed.
        if (getHostActivity() == null) {
            Log.w("PageView", "onPageSelected: activity destroyed!");
            return;
        }

        PageContainerFragment fragment = getPrimaryFragment();
        if (fragment == null) {
            Log.w("PageView", "onPageSelected: cannot get primary fragment!");
        } else {
            if (fragment.getContentFragment() instanceof ImageFragment) {
                if (!actionPanel.isPanelShown()) {
                    showPositionTips();
                }

                updatePagerState();
            }
        }

        handleAutoEnableComment();
    }

    private void setCurrentPageFile(SignDocument doc) {
        // Stores the creator's name and reloads the presenter's pages from the document.
        currentFileName = DisplayNames.preferredName(doc.getCreator());
        if (presenter != null) {
            presenter.reloadPages2(doc);
        }
    }

    private void openCopyFolderPicker(FileItem entity) {
        // Copy picker with action id 124: when the presenter allows copying elsewhere, the binder
        // picker opens; otherwise this binder's folder picker opens directly. A null file opens
        // nothing.
        if (entity == null) return;
        String action_type = "action_copy";
        int action_id = 124;
        Bundle args = new Bundle();
        args.putString("sourceBoardId",binder.getObjectId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", action_type);
        args.putInt("action_id", action_id);
        args.putInt("action_module", 0);
        EntityVO vo = new BinderFileVO();
        vo.setItemId(entity.getId());
        vo.setObjectId(entity.getObjectId());
        args.putParcelable("entity", ParcelUtils.wrap(vo));
        if (presenter != null && presenter.canCopyHere()) {
            UiUtils.startStackActivity(getHostActivity(),
                    Navigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder.getUserBoard());
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivity(getHostActivity(),
                    Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
    }

    private void expandFolderPages(int position) {
        // Replaces FileItem neighbours of the selected position by their pages. Example for the
        // left side: position 1 in [F, X] with F holding [a, b, c] becomes [F, a, b, c, X], then
        // [a, b, c, X], so X moves to 3 = 1 + 3 - 1.
        boolean changed = false;
        int expandPosition = position;
        List<BinderPage> pages = null;
        int p = position - 1;
        if (p >= 0 && p < pagerAdapter.getCount()) {
            Entity entity = pagerAdapter.getItemAt(p);
            if (entity instanceof FileItem) {
                pages = ((FileItem) entity).getPages();
                if (pages != null && !pages.isEmpty()) {
                    pagerAdapter.getItems().addAll(position, pages);

                    // Clear the original entity under the folder
                    pagerAdapter.getItems().remove(p);
                    changed = true;
                    expandPosition = position + pages.size() - 1;
                }
            }
        }

        // The right neighbour is looked up next to where the selected item now sits.
        p = expandPosition + 1;
        if (p >= 0 && p < pagerAdapter.getCount()) {
            Entity entity = pagerAdapter.getItemAt(p);
            if (entity instanceof FileItem) {
                pages = ((FileItem) entity).getPages();
                if (pages != null && !pages.isEmpty()) {
                    // Insertion at expandPosition + 2 puts the pages right after the FileItem at
                    // expandPosition + 1; removing that item then leaves them right after X.
                    // Example: [X, G] with expandPosition 0 and G holding [d, e] becomes [X, G, d,
                    // e], then [X, d, e].
                    pagerAdapter.getItems().addAll(expandPosition + 2, pages);

                    // Clear original items
                    pagerAdapter.getItems().remove(p);
                    changed = true;
                }
            }
        }

        // After any change the adapter redraws and the pager jumps to the selected item without
        // animation.
        if (changed) {
            pagerAdapter.notifyDataSetChanged();
            // Set current item
            pager.setCurrentItemImmediately(expandPosition);
        }
    }

    private void showRenameDialog(Entity entity) {
        // Rename dialog for the file a page belongs to, for a file, or for a page without a file.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setPositiveButton(AppContext.getResourceString(R.string.rename), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.cancel));
        Bundle extras = new Bundle();
        FileItem fileItem = null;
        if (entity instanceof BinderPage) {
            fileItem = ((BinderPage) entity).getFileResource();
        } else if (entity instanceof FileItem) {
            fileItem = (FileItem) entity;
        }
        if (fileItem != null) {
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.setItemId(fileItem.getId());
            binderFileVO.setObjectId(fileItem.getObjectId());
            binderFileVO.setSignFile(fileItem instanceof SignDocument);
            extras.putParcelable("entity", ParcelUtils.wrap(binderFileVO));
        } else {
            EntityVO entityVO = new BinderPageVO();
            entityVO.setItemId(entity.getId());
            entityVO.setObjectId(entity.getObjectId());
            extras.putParcelable("entity", ParcelUtils.wrap(entityVO));
        }

        // The default text is the title's base name. For an untitled entity the position
        // super.removeEntity returns is shown one-based through page_number_format, and -1 leaves
        // no default.
        String title = PagePreviewHelper.getTitle(entity);
        if (!TextUtils.isEmpty(title)) {
            extras.putString("defaultText", PathUtils.getBaseName(title));
        } else {
            int pos = super.removeEntity(entity);
            if (pos != -1) {
                extras.putString("defaultText",
                        AppContext.getFormattedString(R.string.page_number_format, pos + 1));
            }
        }
        builder.setExtras(extras);
        builder.setListener(this);
        builder.setTitle(MXKtxKt.capitalizeSentence(getString(R.string.rename_title)));
        super.showDialog(builder.build(), "rename_dlg");
    }

    private String createVideoFile() {
        // Name: "record/note" plus the current time in milliseconds and ".mp4", under the
        // recording directory; parent folders are created first. A failed creation is only logged
        // and the path is returned anyway.
        String subPath = "record/note" + System.currentTimeMillis() + ".mp4";
        File tempFile = new File(AppContext.getInstance().getRecordingDirectory(), subPath);
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
            try {
                boolean success = tempFile.createNewFile();
                Log.d("PageView", "createVideoFile success ={}", success);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempFile.getAbsolutePath();
    }

    private boolean onTogglePageItem(MenuItem item) {
        // Item 115 passes false as the last argument and any other item (116) passes true; both
        // first check whether the current entity has annotated pages.
        if (item.getItemId() == 115)
            presenter.startSignWithAnnotation2(getCurrentEntity(), presenter.hasAnnotatedPages(getCurrentEntity()), false);
        else
            presenter.startSignWithAnnotation2(getCurrentEntity(), presenter.hasAnnotatedPages(getCurrentEntity()), true);
        return false;
    }

    private void showDeleteConfirm(Entity entity) {
        // Sign documents get their own message; the confirm handler marks a move and deletes.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitle(getString(R.string.delete_title));
        if (entity instanceof SignDocument) {
            builder.setMessage(getString(R.string.delete_sign_document_message));
        } else {
            builder.setMessage(getString(R.string.delete_file_message));
        }
        builder.setPositiveButton(getString(R.string.delete), (dialog, which) -> onDeleteConfirmed(entity, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    private void onSettingsDialogOk(DialogInterface dialog, int which) {
        // Confirm handler of showSignPopupOrDialog: resets the presenter's settings, closes the
        // activity and leaves full screen.
        this.presenter.resetSettings();
        closeActivity(null);
        setFullScreen(false);
    }

    private void selectNote(BinderPage page) {
        if (presenter != null) {
            presenter.selectNote(page);
        }
    }

    private static void checkStoragePermission() {
        // Static so that saveNoteContent can post it by method reference.
        DialogUtils.requestStoragePermission(AppContext.getAppContext());
    }

    private void startFileShare(Entity entity) {
        // The shared ShareHelper is reset before it is configured so that an earlier share's state
        // is not kept.
        ShareHelper.getInstance().reset();
        ShareHelper.getInstance().setAnnotationStore((AnnotationStore) presenter);
        ShareHelper.getInstance().setContext(getHostActivity());
        ShareHelper.getInstance().setEntity(entity);
        ShareHelper.getInstance().start();
    }

    private void setRecordingState(final boolean recording) {
        // Clips need clipEnabled; otherwise only a warning is logged.
        if (!clipEnabled) {
            Log.w("PageView", "doRecord: clip disabled for 4.x!");
            return;
        }
        if (recording) {
            final FragmentActivity act = getHostActivity();
            if (act == null) {
                return;
            }
            // Starting asks for permission 20190 and builds the recorder in setupCameraController
            // once it is granted.
            PermissionRequester.requestPermission(act, 20190, this::setupCameraController);
        } else {
            // Stopping hides the panel, shows progress until onRecordStopped hides it, turns
            // presenter recording off, stops both cameras and ends the capture.
            if (actionPanel != null) {
                actionPanel.hide();
            }
            showProgress();
            if (presenter != null) {
                presenter.setRecording(false);
            }
            if (clipEnabled) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }
            if (annotationController != null) {
                annotationController.stopCapture();
            }
        }
    }

    private void saveNoteContent(String text) {
        // Without storage access the permission request is posted again and nothing is saved.
        if (!DialogUtils.requestStoragePermission(AppContext.getAppContext())) {
            mainHandler.post(PageViewFragment::checkStoragePermission);
            return;
        }

        if (presenter != null) {
            // Saves for the file of the selected page or for the selected file.
            Entity entity = getPrimaryFragment().getSelectedEntity();
            if (entity instanceof BinderPage) {
                presenter.saveContent(((BinderPage) entity).getFile(), text);
            } else if (entity instanceof FileItem) {
                presenter.saveContent((FileItem) entity, text);
            }
        }
    }

    private void navigateToPage(SignatureField field) {
        // A field on another page first switches the pager, then selects the field in a later
        // message, once that page's fragment is current; on the same page it is selected directly.
        Entity page = presenter.getPageForElement(field);
        if (!page.equals(getCurrentEntity())) {
            getPrimaryFragment().clearSelection();
            pager.setEntity(page);
            mainHandler.post(() -> selectPageById(field));
        } else {
            getPrimaryFragment().clearSelection();
            getPrimaryFragment().selectItem(field.getId());
        }
    }

    private static void runOnDialogOk(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    private void animateProgress(ProgressBar progressBar, int progress) {
        // Values are hundredths per element, as in updateProgressUi. The bar moves over one second
        // from its current value, and not at all when it is already there.
        if (progressBar.getProgress() != progress * 100) {
            ValueAnimator anim = ValueAnimator.ofInt(progressBar.getProgress(), progress * 100).setDuration(1000);
            anim.addUpdateListener((a) -> updateProgressFromAnimator(progressBar, a));
            anim.start();
        }
    }

    private void requestPermissionForMode(boolean addNote) {
        // Permission 20160; the granted callback opens the preview with addNote as its isSign
        // flag.
        final FragmentActivity act = getHostActivity();
        if (act == null) {
            return;
        }
        BinderSource.Callback success = (requestCode) -> openPreview(addNote, requestCode);
        PermissionRequester.requestPermission(act, 20160, success::onGranted);
    }

    private void onUploadStateChanged(Resource state) {
        // Observer of the view model's invite state: progress while requesting, hidden when
        // complete, an error dialog on failure.
        Resource.ResourceStatus status = state.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            DialogUtils.showErrorDialog(getHostActivity(), null);
        }
    }

    /**
     * Mode 3 takes the presenter's page. Other modes use the current entity, falling back to
     * mainEntity. A FileItem whose original resource has status 20 but no first page yet counts
     * as converting, and null is returned for it.
     */
    private Entity getCurrentDisplayPage() {
        Entity page = null;

        if (Editor.getInstance().getMode() == 3) {
            if (presenter != null) {
                page = presenter.getCurrentPage();
            }
        } else {
            Entity entity = getCurrentEntity();
            if (entity == null) {
                entity = mainEntity;
            }

            boolean isPageConverting = false;
            if (entity instanceof FileItem) {
                FileItem fileItem = (FileItem) entity;
                FileResource originalFile = fileItem.getOriginalResource();

                if (originalFile != null && originalFile.getStatus() == 20
                        && fileItem.getFirstPage() == null) {
                    isPageConverting = true;
                }
            }

            if (!isPageConverting) {
                page = entity;
            }
        }

        return page;
    }

    private void updateSelectedPages(List pages) {
        // Observer of joined members: once the alert's backup user is among them, the alert is
        // dismissed.
        if (pageDetailHost != null) {
            User backup = pageDetailHost.getBackupUser();
            if (backup != null) {
                if (BinderUtil.containsMember(pages, backup)) {
                    pageDetailHost.dismiss();
                }
            }
        }
    }

    private void setPanelEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setEnabled(enabled);
        }
    }

    private Parcelable getFolderArgument() {
        Bundle args = getArguments();
        return args != null ? args.getParcelable("folder") : null;
    }

    private void refreshAll() {
        // Task of refreshHelper, run when the presenter reports changed data.
        updatePageIndicator();
        updateAccordingToSignStatus();

        updatePagerState();
    }

    private void setCameraView(CameraView cameraView) {
        // The recorder follows the preview, so switching between the floating and the full-screen
        // camera keeps recording from the visible one.
        this.cameraView = cameraView;

        if (annotationController != null) {
            annotationController.attachCameraView(cameraView);
        }

    }

    private void onViewClicked(View view) {
        // Click on the toolbar title opens file info.
        openCurrentFileInfo();
    }

    private String getContentLibraryDstBinderId() {
        // Returns "" when the argument is absent.
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            return getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return "";
    }

    private void onExitConfirmed2(DialogInterface dialog, int which) {
        // Unlike closeActivity, it finishes without resetting the editor state.
        EventBus.getDefault().post(new Payload(222));
        getHostActivity().finish();
    }

    private void updateTitleFromPage(Entity page) {
        // The title changes only while the presenter has no current page; a page shows its file's
        // name and a file its own name.
        if (presenter.getCurrentPage() != null) return;
        String title = null;
        if (page instanceof BinderPage) {
            FileItem fileItem = ((BinderPage) page).getFileResource();
            if (fileItem != null) {
                title = fileItem.getName();
            }
        } else if (page instanceof FileItem) {
            title = ((FileItem) page).getName();
        }
        if (actionBar != null) {
            updateTitle(title);
        }
    }

    private FolderItem getBinderFolder() {
        // Turns the BinderFolderVO argument back into a folder, or returns null when it is absent.
        Bundle args = getArguments();
        if (args != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(getArguments().getParcelable("BinderFolderVO"));
            if (binderFolderVO != null) {
                return binderFolderVO.toBinderFolder();
            }
        }
        return null;
    }

    private void selectPageById(SignatureField element) {
        getPrimaryFragment().resetSelection();
        getPrimaryFragment().selectItem(element.getId());
    }

    private void updatePagerState() {
        // The page fragment learns whether signatures can be edited, and image pages report
        // comment drags back to this fragment.
        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() != null) {
            ((PageContainerFragment) pagerAdapter.getCurrentFragment()).setSignatureEditable(canEditSignature());
            if (getPrimaryFragment().getContentFragment() instanceof ImageFragment) {
                // Detect the drag action on the screen
                ((ImageFragment) (getPrimaryFragment().getContentFragment())).setPositionCommentDragListener(PageViewFragment.this);
            }
        }
        // Without a ready presenter the comment input is closed.
        if (!isPresenterReady()) {
            hideCommentInput();
        }
    }

    private static void updateProgressFromAnimator(ProgressBar progressBar, ValueAnimator animation) {
        int animatedValue = (int) animation.getAnimatedValue();
        progressBar.setProgress(animatedValue);
    }

    private void loadPageEntity(Entity entity) {
        // A page with a file loads that file, a page without one downloads its vector path, and
        // files load directly. Without a presenter nothing happens.
        if (presenter != null) {
            if (entity instanceof BinderPage) {
                BinderPage page = (BinderPage) entity;
                if (page.getFileResource() != null) {
                    presenter.loadFile(page.getFileResource());
                } else {
                    presenter.downloadVectorPath(page);
                }
            } else if (entity instanceof FileItem) {
                presenter.loadFile((FileItem) entity);
            }
        }
    }

    private boolean isPageEnabled(BinderPage page) {
        // Pages of editor type 10 need the current user's editor-page permission; other pages are
        // always enabled and null never is.
        if (page == null) {
            return false;
        }

        if (page.getEditorType() == 10) {
            return MyProfileInteractorImpl.getInstance().getCurrentUser().isEditorPageAllowed();
        } else {
            return true;
        }
    }

    private void onCloseConfirmed(DialogInterface dialog, int which) {
        // Button handler of showErrorDialog: posts event 222 and closes through closeActivity.
        EventBus.getDefault().post(new Payload(222));
        closeActivity(null);
    }
    /**
     * Secondary panel whose visibility isPageViewVisible reports; hideBottomPanel hides it and its
     * keyboard.
     */
    private View bottomPanel2;

    /**
     * Built once by showDiscardDialog and reused by later calls.
     */
    private androidx.appcompat.app.AlertDialog confirmDialog;

    private boolean drawingEnabled;
    /**
     * Horizontal signee thumbnail list, bound to pageAdapter in onViewCreated.
     */
    protected RecyclerView recyclerView;
    private SignFieldView firstFieldView;
    private SignFieldView secondFieldView;
    private SignFieldView thirdFieldView;
    private ChatActionHelper chatActionHelper;
    private boolean pendingUpdate = false;

    private void showErrorDialog(String message) {
        // Blocking dialog whose title formats the message; its single button posts event 222 and
        // closes.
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

    private void updatePageList(boolean update, SignDocument pageFile) {
        // Needs the adapter and a document with pages: the panel shows and lists the signees that
        // have pages.
        if (pageAdapter != null && pageFile != null && !pageFile.getPages().isEmpty()) {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.VISIBLE);
            }
            pageAdapter.setItems(pageFile.getSigneesWithPages());
            pageAdapter.notifyDataSetChanged();
            // With update the thumbnail list is hidden and the first signee is selected.
            if (update) {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            refreshFirstPage(update);
        }
    }

    private void configureSignatureSettings() {

        // Signing is sequential unless the last workflow processes in parallel, and that
        // workflow's current step is stored; boards without a workflow are parallel with no step.
        Board _binder = getCurrentBoard();
        if (_binder != null) {
            Workflow workflow = _binder.getLastWorkflow();
            if (workflow != null) {
                SignatureConfig.getInstance().setSequential(!workflow.isProcessInParallel());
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
        // The four control images are written to the cache directory once and reused; a file is
        // written again only when it is missing or not a regular file.
        String path = AppContext.getCacheDirPath() + "/signature_checkbox_empty.png";
        String path1 = AppContext.getCacheDirPath() + "/signature_checkbox_checked.png";
        String path2 = AppContext.getCacheDirPath() + "/signature_radio_button_empty.png";
        String path3 = AppContext.getCacheDirPath() + "/signature_radio_button_checked.png";
        File file = new File(path);
        File file1 = new File(path1);
        if (!file.isFile() || !file.exists()) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.Z);
            DialogUtils.saveBitmap(bmp, file);
        }
        if (!file1.isFile() || !file1.exists()) {
            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.Y);
            DialogUtils.saveBitmap(bmp1, file1);
        }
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
        // initialize runs only after every value above is set.
        SignatureConfig.getInstance().initialize();

        // Local binders also get the cache directory.
        if (binder != null && binder.isLocal()) {
            SignatureConfig.getInstance().setCacheDir(AppContext.getCacheDirPath());
        }

    }

    public void refreshPages() {
        // Forces the annotation tray whether or not the panel reports it as available.
        switchToAnnotationTray(true);
    }

    private void bindViews(View container) {
        // Binds the sign bar views; the action button's clicks go to onClick.
        bottomBar2 = container.findViewById(R.id.ov);
        titleText = container.findViewById(R.id.rv);
        subtitleText = container.findViewById(R.id.uv);
        progressIndicator = container.findViewById(R.id.tv);
        actionButton = container.findViewById(R.id.sign_action_button);
        actionButton.setOnClickListener(this);
    }

    private void onDialogDismiss(DialogInterface dialog, int which) {
        // Clears alertDialog so the next isActive call can build a new one.
        alertDialog = null;
        dialog.dismiss();
    }

    private void showSignatureOptions() {
        // The first option previews without a note, the second with one.
        SignOptionsSheet optionsView = new SignOptionsSheet(getHostActivity());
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
        SignDocument currentPage = presenter.getSignatureFile();
        if (currentPage != null) {
            Entity pageFeed = currentPage.getNextPendingSignee();
            Submission submission = currentPage.getMySignee();
            return pageFeed != null
                    && submission != null
                    && pageFeed.equals(submission)
                    && currentPage.getNextPendingSignee().getStatus() == 2;
        }
        return false;
    }

    private void showInvalidPassword(FileItem file) {
        // The page is told first, then a password dialog asks again.
        if (getHostActivity() == null) {
            Log.w("PageView", "showInvalidPassword: activity destroyed!");
            return;
        }
        PageContainerFragment primaryFragment = getPrimaryFragment();
        if (primaryFragment != null) {
            primaryFragment.onInvalidPassword(file);
        }
        showPasswordDialog(file, AppContext.getResourceString(R.string.wr), AppContext.getResourceString(R.string.Lh));
    }

    private void showPasswordDialog(FileItem file, String title, String message) {
        // Tagged enter_password_dlg: onDialogResult validates a typed password or deletes the file
        // entry when it is left empty.
        AlertDialogFragment.Builder annotationFileFragment = new AlertDialogFragment.Builder(getHostActivity());
        annotationFileFragment.setTitle(title);
        annotationFileFragment.setMessage(message);
        annotationFileFragment.setPositiveButton(R.string.mu, PageViewFragment.this);
        annotationFileFragment.setNegativeButton(R.string.Y3, PageViewFragment.this);
        annotationFileFragment.setListener(PageViewFragment.this);
        Bundle args = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        args.putParcelable("entity", ParcelUtils.wrap(fileVO));
        annotationFileFragment.setExtras(args);
        super.showDialog(annotationFileFragment.build(), "enter_password_dlg");
    }

    private boolean isClipMode() {
        // Reads the binder-clip argument; false without arguments.
        Bundle extras = getArguments();
        return extras != null && extras.getBoolean("binder-clip", false);
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void updateMenuVisibility() {
        // The sign item is always hidden, and menu_more follows isFirstLaunch.
        if (pagesMenuItem != null) {
            pagesMenuItem.setVisible(isFirstLaunch);
        }
        if (signMenuItem != null) {
            signMenuItem.setVisible(false);
        }
    }

    /**
     * Entity captured by onPrepareEdit; onRecordStopped attaches it to the saved recording.
     */
    private Entity currentBinderFile;

    @Override
    public void showTeamsList(List<BoardCollaborator> list) {
        ChatMemberUtils.reloadMembers(mentionAdapter, list);
    }

    /**
     * Forwards the selected panel action, by position in the panel's list, to the primary page.
     */
    @Override
    public void onPanelItemSelected(int pos) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onActionSelected(actionPanel.actions.get(pos));
        }
    }

    /**
     * Floating-camera request: cameraStarted false makes the permission callback start the
     * floating camera.
     */
    @Override
    public void onStartCamera(CameraSession.CameraInfo cameraInfo) {
        Log.i("PageView", "onStartCamera: cameraId={}", cameraInfo);
        cameraId = cameraInfo.getCameraId();
        cameraStarted = false;
        requestCameraPermission();
    }

    public boolean isPageViewVisible() {
        return bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE;
    }

    /**
     * Only errors that the presenter does not handle show a toast.
     */
    @Override
    public void onErrorCode(int errorCode, String message) {
        if (presenter != null && !presenter.handleUnknownAction(errorCode, message)) {
            UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.Im);
        }
    }

    /**
     * Request code 125: onActivityResult declines the signature with the reason returned.
     */
    @Override
    public void openSignatureFlow() {
        Bundle args = new Bundle(getArguments());
        args.putParcelable("KEY_SIGN_FILE", presenter.getSignatureFile());
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
        UiUtils.startStackFromFragment(getHostActivity(), PageViewFragment.this, 125,
                Navigator.getActivityClass(8), SignDocumentFragment.class.getName(), args);
    }

    @Override
    public void onFileRemoved(FileItem file) {
        closeActivity(null);
    }

    /**
     * Shown once per install through ever_show_position_tips, and only while no signature file is
     * open and signatures can be edited.
     */
    public void showPositionTips() {
        if (!Preferences.getBoolean("ever_show_position_tips", false)) {
            if (presenter != null && (presenter.getSignatureFile() == null && canEditSignature())) {
                Toast.makeText(getContext(), R.string.mD, Toast.LENGTH_LONG).show();
                Preferences.putBoolean("ever_show_position_tips", true);
            }
        }
    }

    /**
     * Confirm dialog tagged open_webeditor_confirm; its button goes to this fragment's dialog
     * listener.
     */
    @Override
    public void showWebEditorDialog(int accountType, String joinUrl) {
        AlertDialogFragment.Builder annotationFileFragment = new AlertDialogFragment.Builder(
                getHostActivity());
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

    /**
     * Stops both camera kinds.
     */
    @Override
    public void onStopCamera() {
        Log.i("PageView", "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    /**
     * Keeps the screen on while recording (onRecordStopped releases it), collapses the panel and
     * remembers the entity being recorded.
     */
    @Override
    public void onPrepareEdit() {
        DialogUtils.setKeepScreenOn(true, getHostActivity());
        if (actionPanel != null) {
            actionPanel.collapse();
        }
        currentBinderFile = getCurrentEntity();
    }

    /**
     * Rebinds the thumbnails quietly so their counts follow element changes.
     */
    @Override
    public void onElementChanged(SignatureElement element) {
        if (pageAdapter != null) {
            pageAdapter.requestSilentRebind();
        }
    }

    /**
     * Save progress is not shown while the panel is busy.
     */
    @Override
    public void showSaveProgress() {
        if (!actionPanel.isBusy()) {
            super.showSaveProgress();
        }
    }

    protected void startSignNow(SignDocument pageFile) {
        // Order: margin, recording, signature config, then initSign. The success callback stores
        // the document and posts the sign UI so it runs after the callback returns.
        setContentTopMargin();
        setRecording(true);
        configureSignatureSettings();

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            private void onSignStarted(SignDocument pageFile) {
                // Nothing is shown if the fragment has left its activity in the meantime.
                if (getHostActivity() != null) {
                    updatePageList(true, pageFile);
                    getPrimaryFragment().setSignMode(true);
                    updateMenuState(true);
                    updatePageIndicator();
                    updateTitle(AppContext.getResourceString(R.string.k2));
                    actionPanel.enterSignMode();
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i("PageView", "startSignNow: success");
                if (getHostActivity() != null) {
                    setCurrentPageFile(pageFile);
                    mainHandler.post(() -> {
                        onSignStarted(pageFile);
                    });
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e("PageView", "startSignNow: errorCode={}, message={}", errorCode, errorMessage);
            }
        };
        presenter.initSign(pageFile, callback);
    }

    @Override
    public void startSigning() {
        // Needs network; signs through SignFlow with the feed sequence.
        if (!DialogUtils.isNetworkAvailable(getContext())) {
            return;
        }
        SignFlow.doSign(binder, presenter.getSignatureFile(), filePageFeedSequence, getHostActivity(), true);
    }

    protected boolean isPanelOpen() {
        return annotationController != null && annotationController.isOpen();
    }

    @Override
    public void onItemSelected(Submission pageFeed, int pos, boolean signable) {
        if (getPrimaryFragment() == null) {
            return;
        }
        // Signable selections save pending changes first and bind the buttons only after a
        // successful save.
        if (getPrimaryFragment().hasPendingChanges() && signable) {
            getPrimaryFragment().savePendingChanges(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void o) {
                    bindToolButtons(pageFeed, pos);
                }

                @Override
                public void onError2(int i, String s) {
                    Log.e("PageView", "errorCode={},message={}", i, s);
                }
            });
        } else {
            // Position 0 is bound 50 ms later; other positions bind at once.
            if (pos == 0) {
                mainHandler.postDelayed(() -> performPageAction(pageFeed, pos), 50);
            } else {
                bindToolButtons(pageFeed, pos);
            }
        }
    }

    public void openSignDocument(SignDocument pageFile) {
        // Needs network. Like startSignNow without initSign: the document is stored and the
        // place-signature state is posted.
        if (!DialogUtils.isNetworkAvailable(getContext())) {
            return;
        }
        setContentTopMargin();
        setRecording(true);
        configureSignatureSettings();
        setCurrentPageFile(pageFile);
        mainHandler.post(() -> onSignatureSaved(pageFile));
    }

    @Override
    public void showUnsupported() {
        UiUtils.showToastReplacing(AppContext.getAppContext(), R.string.ma);
    }

    @Override
    public void onSignClick() {
        // Pages must pass isPageEnabled before signing; other entities are ignored.
        if (presenter != null) {
            Entity mEntity = this.getCurrentEntity();
            if (mEntity instanceof BinderPage) {
                BinderPage mBinderPage = (BinderPage) mEntity;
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
        // The first call after a move or delete returns false and clears the mark. Otherwise a
        // dialog shows and true is returned; outside transaction mode the dialog is built only
        // while none is open.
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
            if (alertDialog == null) {
                AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
                builder.withMessage(getString(R.string.Vq));
                builder.withPositiveButton(getString(R.string.wj), (dialog, which) -> onDialogDismiss(dialog, which));
                alertDialog = builder.create();
                alertDialog.show();
            }
        }
        return true;
    }

    @Override
    public void endAnnotationEdit() {
        // Requires annotationController to exist.
        annotationController.finishEditing();
    }

    @Override
    public void onRecordStopped(String videoPath, long recordStartTime) {

        // Releases the keep-screen-on that onPrepareEdit set.
        DialogUtils.setKeepScreenOn(false, getHostActivity());

        if (!TextUtils.isEmpty(videoPath)) {
            long duration = 0;
            int videoWidth = 0;
            int videoHeight = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Metadata is read through a file descriptor. Values that fail to parse stay 0, while
            // any other failure shows a toast and returns without opening the save screen.
            try {
                try (FileInputStream inputStream = new FileInputStream(videoPath)) {
                    retriever.setDataSource(inputStream.getFD());
                }

                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoWidthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                try {
                    duration = Long.parseLong(durationStr);
                    videoWidth = Integer.parseInt(videoWidthStr);
                    videoHeight = Integer.parseInt(videoHeightStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                Log.e("PageView", "onRecordStopped() - ", e);
                UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.Il);
                return;
            } finally {
                // Both branches release the retriever.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.release();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Extras for SaveRecordingFragment: start time, duration, a dated file name, path,
            // video size and the binder.
            Bundle extras = new Bundle();
            extras.putLong("startTime", recordStartTime);//视频开始时间
            extras.putLong("duration", duration);//视频时长
            extras.putString("recordName", AppContext.getFormattedString(R.string.M4, DateFormatter.format(System.currentTimeMillis(), "MM-dd-yyyy")) + ".mp4");
            extras.putString("path", videoPath);
            extras.putInt("video_width", videoWidth);
            extras.putInt("video_height", videoHeight);
            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(binder.getObjectId());
            extras.putParcelable("entity", ParcelUtils.wrap(entityVO));

            Context ctx = getHostActivity();
            if (ctx == null) {
                ctx = AppContext.getAppContext();
                Log.d("PageView", "onRecordStopped activity is destroyed!");
            }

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

            // After an automatic stop at the size limit, a message naming the 500 MB limit is
            // added.
            if (cameraState == 1) {
                extras.putString("message", AppContext.getFormattedString(R.string.Q4, String.format("%dMB", 500L)));
            }
            if (getFolderArgument() != null) {
                extras.putParcelable("folder", getFolderArgument());
            }
            // Sharing is offered only when the presenter allows it.
            extras.putBoolean("Show_Share", presenter != null && presenter.canShare());
            UiUtils.startStackWithFragmentClass(ctx, Navigator.getActivityClass(8), SaveRecordingFragment.class, extras);
        }
        this.hideProgress();

        // Clip mode finishes the host once the recording is handed off.
        if (isClipMode() && getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    public void prepareSignDocument(SignDocument pageFile) {
        setCurrentPageFile(pageFile);
        openSignDocument(pageFile);
    }

    @Override
    public boolean canAddSignature() {
        Entity mEntity = this.getCurrentEntity();
        if (mEntity instanceof BinderPage) {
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
        // the press ended: the voice comment, longer than the 0.8 s that the chat's voice messages take too, goes to the page
        if (voiceCommentStart > 0) {
            // Stopping before the length check means a press that is too short still ends the
            // recording, and clearing the start mark makes a second end call do nothing.
            VoiceRecorder.getInstance().stop(false);
            long duration = android.os.SystemClock.uptimeMillis() - voiceCommentStart;
            voiceCommentStart = 0;
            if (duration > 800 && presenter != null) {
                BinderPage page = new BinderPage();
                page.setBinderId(binder.getBoardId());
                page.setId(getCurrentEntity().getId());
                presenter.addAudioComment(page, VoiceRecorder.getInstance().getOutputPath(), duration);
            }
        }
    }

    @Override
    public void refreshToolbar() {
        // Re-applies the panel's button states.
        actionPanel.refresh();
    }

    @Override
    public void openWhiteboard(View container) {
        // Needs drawing enabled and a page. The page's file is tracked, the page is broadcast in
        // the whiteboard intent and the host finishes.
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
            BroadcastSender.getInstance(getContext()).sendBroadcast(drawIntent);
            getHostActivity().finish();
        }
    }

    /**
     * Order: comment input and selection are cleared, title and buttons follow the new entity, the
     * panel's sign, swipe and indicator state are set, and then deferred work is posted.
     */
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
            // A page closes the secondary page panel; a file or no entity resets the page UI.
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
            // Outside mode 3 the sign action shows only for non-private binders that allow
            // signing.
            if (Editor.getInstance().getMode() != 3) {
                actionPanel.setSignVisible(!binder.isPrivate() && isSignEnabled());
            }

            if (binder.isReadOnly()) {
                actionPanel.setReadOnly(true);
            }
        }

        if (actionPanel != null) {
            if (!actionPanel.isSignMode()) {
                // Outside sign mode the indicator counts within the page's file: the 2nd page of a
                // 4-page file shows 2 of 4, while type-1 pages and files show 1 of 1 with swipe
                // off.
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
                            index = file.getPages().indexOf(mEntity) + 1;
                        }
                        actionPanel.setSwipeEnabled(true);
                    }
                    if (presenter != null && presenter.getSignatureFile() != null) {
                        presenter.updateActionBar(presenter.getSignatureFile());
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
                // A file with a page count of 0 leaves the indicator untouched.
                if (totalPages != 0) {
                    actionPanel.setPageIndicator(getString(R.string.PAGE_INDICATOR, index, totalPages), totalPages != 1, 0);
                }

            } else {
                updatePageIndicator();
            }
        }

        // The no-argument onPageSelected runs after this call returns.
        mainHandler.post(() -> onPageSelected());

        // This runs 300 ms later on the pager's own queue, after the selection work above and the
        // posted onPageSelected have been queued.
        pager.postDelayed(() -> expandFolderPages(position), 300);

        if (pagerAdapter != null) {
            // The pages left after this one drive the mandatory-read bar.
            refreshMandatoryRead(pagerAdapter.getCount() - 1 - position);
        }
    }
    private SignFieldView signatureButton;
    private SignFieldView initialsButton;
    private SignFieldView textButton;
    private SignFieldView dateButton;
    private SignFieldView checkboxButton;
    private SignFieldView fullNameButton;
    private SignFieldView stampButton;
    /**
     * Created in onCreate; validatePdfPassword uses it to check a PDF password and close the file.
     */
    private PageListener pageListener;


    /**
     * Loads the document through loadPageEntity.
     */
    @Override
    public void onDocumentRequestDelete(Entity document) {
        loadPageEntity(document);
    }

    /**
     * Alerts for the given emails. An actor the alert reports goes to handlePermissionDenied
     * together with the board's collaborator list.
     */
    @Override
    public void showPasswordDialogResult(List<String> emails, List<BoardCollaborator> userBoard) {
        if (pageDetailHost == null) {
            pageDetailHost = new PingUserAlertsManager(getHostActivity(), anchorView);
        }
        if (binder != null) {
            pageDetailHost.checkAndShowAlert(binder.getUserBoard() , emails, userBoard, (actor) -> {
                handlePermissionDenied(userBoard, actor);
            } , false);
        }
    }

    /**
     * Prompts in transaction mode, or when the document is the same object as the signature file
     * open here.
     */
    @Override
    public void confirmDeleteSign(Entity document) {
        SignDocument signDoc = presenter.getSignatureFile();
        if(exitConfirmNeeded || (signDoc != null && signDoc == document)){
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.sign_deleted_title)
                    .setMessage(R.string.sign_deleted_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onExitConfirmed(dialog, which))
                    .show();
        }
    }

    /**
     * The tool type is used as the camera id for the full-screen camera, started after the
     * floating one stops.
     */
    @Override
    public void onToolClick(View view, int toolType) {
        stopFloatingCamera();
        startFullScreenCamera(toolType);
    }

    @Override
    public void onPageScrolled(int position, int offset) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().setScrollOffset(offset);
        }
    }
 
    /**
     * An empty path does nothing. A check result of 0 closes the listener and opens the PDF viewer
     * with the password; any other result reports the password as invalid.
     */
    @Override
    public void validatePdfPassword(FileItem file, String path, String password) {
        Log.v("PageView", "validatePdfPwd(), path = {}", path);
        if (!TextUtils.isEmpty(path)) {
            int ret = pageListener.checkPassword(path, password);
            Log.v("PageView", "validatePdfPwd(), ret = {}", ret);
            if(ret == 0) {
                pageListener.close();
                openPdfViewer(file, path, password);
            }else {
                onPasswordInvalid(file);
            }
        }
    }

    @Override
    public void showDeleteSignDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.sign_deleted_title)
                .setMessage(R.string.sign_deleted_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> onExitConfirmed(dialog, which))
                .show();
    }

    /**
     * Closes the activity and leaves full screen.
     */
    public void hideSignPanel() {
        closeActivity(null);
        setFullScreen(false);
    }

    public void startMySign(final BinderPage page) {
        // Called when the signer begins to sign.
        setContentTopMargin();
        // Enters full screen and shows progress before initSign. On success the document is
        // stored, the page is shown and signing starts for its next pending signee.
        setFullScreen(true);
        updateProgressUi();
        configureSignatureSettings();
        presenter.initSign(page.getFile(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("PageView", "startMySign: success");
                if (getHostActivity() != null) {
                    setCurrentPageFile(page.getFile());
                    pager.showPage(page);
                    showSignFor(page.getFile());
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("PageView", "startMySign: errorCode={}, message={}", errorCode, message);
            }
        });

    }

    @Override
    public void onToolbarVisibilityChanged(boolean isShown) {

    }

    @Override
    public boolean isPasswordRequired(String path) {
        return presenter.isPasswordRequired(path);
    }

    @Override
    public void onSignatureFileRefreshed(SignDocument signDoc) {
        if (actionPanel != null) {
            updateTitle(signDoc.getName());
            updateActionPanel(signDoc);
            updatePageIndicator();
        }
    }

    @Override
    public boolean isSignable() {
        return PagePreviewHelper.isWebLink(getCurrentEntity());
    }

    @Override
    public void onPlayAudio(String audioPath) {
        Log.i("PageView", "onPlayAudio(), url={}", audioPath);
        if (!TextUtils.isEmpty(audioPath)) {
            UiUtils.launchPlayer(AppContext.getAppContext(), Uri.parse(audioPath));
        }
    }

    public void showAddPageMenu() {
        // Needs network. Pending changes are saved first under a progress spinner, and a failed
        // save shows the error toast instead of opening sign creation.
        if (!DialogUtils.isNetworkAvailable(getContext())) {
            return;
        }
        if (getPrimaryFragment().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment().saveChanges(new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    openCreateSign();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    hideProgress();
                    showError2();
                }
            });
        } else {
            openCreateSign();
        }
    }

    public void startMySignForRequest(SignDocument doc) {
        // Called when the signer begins to sign a requested document.
        setContentTopMargin();
        setFullScreen(true);
        configureSignatureSettings();
        // Colours are applied before initSign. On success sign mode 2 is set, the elements load,
        // progress updates and signing starts for the next pending signee.
        if (presenter != null) {
            presenter.applyElementColors(doc, colorStartArray, colorEndArray);
            presenter.initSign(doc, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.i("PageView", "startMySign: success");
                    SignSession.getInstance().setSignMode(2);
                    if (getHostActivity() != null) {
                        if (presenter != null) {
                            presenter.loadSignElements();
                        }
                        updateProgressUi();
                        setCurrentPageFile(doc);
                        showSignFor(doc);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("PageView", "startMySign: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onElementDrop(CommentPositionBinder oo, float xInPage, float yInPage) {
        // A page object built from the binder's object id and the current page id receives the
        // signature at the drop point.
        if (presenter != null) {
            BinderPage currentPage = new BinderPage();
            currentPage.setObjectId(binder.getObjectId());
            currentPage.setId(getCurrentEntity().getId());
            presenter.moveSignature(currentPage, oo, xInPage, yInPage);
        }
    }

    public void showSignActionPopup() {

        // A signature-flow binder whose current page is signable shows the sign popup; otherwise
        // the view closes, editing is cancelled and full screen ends.
        if (binder.isSignatureFlow() && isCurrentPageSignable()) {
            popupWindow = DialogUtils.createSignPopup(getHostActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation(rootView.<View>findViewById(R.id.page_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            closeActivity(null);
            PageContainerFragment pageFragment = getPrimaryFragment();
            if (pageFragment != null) {
                pageFragment.cancelEditing();
            }
            setFullScreen(false);
        }

    }

    @Override
    public void onSignatureFileUpdated(SignDocument doc, boolean completed) {
        // After the fields are assigned, the sign panels close and edit mode ends. Then event 217
        // closes the view, the fields-assigned broadcast closes it, or the sign view of the
        // document opens.
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
        dismissToolbars();
        PageContainerFragment pageFragment = getPrimaryFragment();
        if (pageFragment == null) {
            Log.w("PageView", "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            pageFragment.setEditMode(false);
        }

        if (binder.isAssignFieldsFlow()) {
            // Assign-fields flow: notify listeners and close.
            Payload payload = new Payload(217);
            EventBus.getDefault().post(payload);
            closeActivity(null);
        } else if (binder.isSignatureFlow()) {
            Intent intent = new Intent(BroadcastActions.ACTION_FIELDS_ASSIGNED);
            BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
            closeActivity(null);
        } else {
            Navigator.navigateToSignAtFile(getContext(), binder, doc, false);
            // The adapter is attached in a later message, after navigateToSignAtFile has returned.
            mainHandler.post(this::attachAdapter);
        }
    }

    @Override
    public void updateUIForSign(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        updateProgressUi();
    }

    @Override
    public void showFiles(List<FileItem> pdfFiles) {
        // Flattens the files' pages into one list, resets the pager to the first page, and enters
        // clip mode when the view was opened for a clip.
        Log.d("PageView", "showFile, count={}", pdfFiles.size());
        List<Entity> pdfPages = new ArrayList<Entity>();
        for (FileItem pdfFile : pdfFiles) {
            pdfPages.addAll(pdfFile.getPages());
        }

        pager.reset();
        pagerAdapter.setPages(pdfPages);
        setCurrentPage(0);
        onProgress(0);
        if (isClipMode()) {
            actionPanel.enterClipMode();
        }
    }

    @Override
    public void onSignatureList(List<SignatureElement> signatures) {
        // no-op
    }

    public void onSignDone(final SignDocument signDocument) {
        // Sign mode 3 marks signing as done, and status 40 also marks it complete.
        SignSession.getInstance().setSignMode(3);
        if (signDocument != null && signDocument.getSignStatus() == 40) {
            SignSession.getInstance().setSignCompleted(true);
        }

        setContentTopMargin();

        if (binder != null && binder.isSignatureFlow()) {
            SignSession.getInstance().setInSignFlow(true);
        }

        configureSignatureSettings();
        if (presenter != null) {
            presenter.applyElementColors(signDocument, colorStartArray, colorEndArray);
        }

        if (signDocument != null) {
            setCurrentPageFile(signDocument);
            updateTitle(signDocument.getOriginalFileName());
        }
        updatePageIndicator();

        // A signature flow shows the sign panel unless it is a workflow mock, which enables the
        // panel and its buttons instead.
        if (binder != null && binder.isSignatureFlow() && !isWorkflowMock()) {
            actionPanel.showSignPanel();
        } else {
            setPanelEnabled(true);
            updateButtons(signDocument);
        }

        // The action panel is refreshed 100 ms later.
        mainHandler.postDelayed(()->refreshSignature(signDocument), 100);
        if(bottomBar!=null){
            bottomBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void showInvalidRequestDialog() {
        Log.d("PageView", "showInvalidRequestDialog: ");
        DialogUtils.showErrorDialog(requireContext(),null);
    }

    public boolean switchToAnnotationTray(boolean forceToRegular) {
        // Returns false without a panel, or when the tray is not available and not forced. Without
        // a primary page the tray is retried in a later message; true is returned in both of those
        // cases.
        Log.d("PageView", "switchToAnnotationTray(), force={}", forceToRegular);
        if (actionPanel == null) {
            return false;
        }
        if (!(forceToRegular || actionPanel.isAnnotationTrayAvailable())) {
            return false;
        }

        if (getPrimaryFragment() != null) {
            ((PageContainerFragment) pagerAdapter.getPrimaryItem()).enterAnnotationMode();
            actionPanel.resetTools();
            actionPanel.showAnnotationTray();
        } else {
            Log.i("PageView", "Primary item is null");
            mainHandler.post(this::showInitialPage);
        }
        return true;
    }

    @Override
    public void onBackClick(View view) {
        // In drawing mode the page's drawing draft is cleared before the temporary whiteboard
        // binder is deleted and the host finishes.
        if(drawingEnabled) {
            Entity entity = getCurrentEntity();
            if (entity instanceof BinderPage) {
                Entity fileResource = ((BinderPage) entity).getFileResource();
                if (fileResource != null) {
                    DrawingDraftCache.INSTANCE.clear(fileResource.getId());
                }
            }
        }
        WhiteboardHelper.deleteTempBinder();
        getHostActivity().finish();
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
    }

    /**
     * Resets the annotation state and closes the page detail view.
     */
    @Override
    public void closeActivity(View view) {
        // Clears the shared editor state before finishing, so the next page view starts in mode 0.
        resetAnnotationState();
        getHostActivity().finish();
    }

    @Override
    public void showWebContent(BinderPage page, String watermark, String displayName) {
        // The web note editor result comes back as request 102, where onActivityResult unlocks the
        // editor.
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());

        WebNoteEditor.start(getHostActivity(), this, 102,
                PagePreviewHelper.getTitle(getCurrentEntity()), displayName, binderPageVO);
    }

    @Override
    public void onMemoryUsage(int sizeInByte) {
        // Uses the recorder's own memory size rather than the reported value.
        if (actionPanel != null && actionPanel.isRecording()) {
            long currentSize = annotationController.getMemorySize();
            // Warn from 450 MB on, stop recording from 495 MB on.
            if (currentSize >= 471859200L) {
                // Counts half-megabytes and rounds a half up: 471859200 bytes is 900 halves and
                // 450 MB, and 450.5 MB gives 901 halves and 451 MB.
                int halfMegabytes = (int) (currentSize / 524288L);
                int megabytes = halfMegabytes / 2 + halfMegabytes % 2;
                actionPanel.showWarning(AppContext.getFormattedString(R.string.annotation_size_warning,
                        String.format("%dMB", megabytes), String.format("%dMB", 500L)));
                Log.d("PageView", "current size = " + currentSize);
            }

            // From 519045120 bytes on, the tools refresh, cameraState becomes 1 and recording
            // stops.
            if (currentSize >= 519045120L) {
                actionPanel.refreshActiveTools();
                updateButtons(getCurrentEntity());
                cameraState = 1;
                setRecordingState(false);
            }
        }

    }


    /**
     * Navigates to the element that belongs to the primary page.
     */
    public void showPrimaryPageInfo() {
        // Finds the element for the primary page's id and navigates to it; when there is none
        // nothing changes.
        PageContainerFragment pageFragment = getPrimaryFragment();
        if (pageFragment != null) {
            String pageId = pageFragment.getPageId();
            SignatureField page = presenter.getPageElement(pageId);
            if (page == null) {
                return;
            }

            navigateToPage(page);
        }
    }

    @Override
    public void onCloseRequested() {
        // A signature flow is told that signing closed, and event 233 is posted before the view
        // closes.
        if (binder.isSignatureFlow()) {
            Intent intent = new Intent(BroadcastActions.ACTION_SIGN_CLOSED);
            BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
        }
        EventBus.getDefault().post(new Payload(233));
        closeActivity(null);
    }

    @Override
    public void onFileSelected(FileItem fileItem) {
        // Hands the chosen file back with event 213 and finishes.
        EventBus.getDefault().post(new Payload(fileItem, 213));
        getHostActivity().finish();
    }

    @Override
    public void openSignTarget(FeedEntry feedEntry, Bundle bundle, boolean completed) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        // A page's or file's own thread opens in the half view over the pages (the flow's full
        // screen would open this viewer again); a comment tapped on its page opens its thread.
        if (completed) {
            Navigator.navigateToHalfFlow(getHostActivity(), feedEntry, bundle);
        } else {
            Navigator.navigateToFlowDetail(getHostActivity(), feedEntry, bundle);
        }
    }

    @Override
    public void onAnnotationsCleared() {
    }

    @Override
    public void onExitEditMode() {
        // Stops recording in the panel and the presenter, stops the floating camera and releases
        // the recorder; the recorder reference itself is kept.
        PageDetailActionPanel panel = this.actionPanel;
        if (panel != null) {
            panel.stopRecording();
        }
        BinderPageView pagePresenter = this.presenter;
        if (pagePresenter != null) {
            pagePresenter.setRecording(false);
        }
        if (clipEnabled) {
            stopFloatingCamera();
            actionPanel.onFloatingCameraHidden();
        }
        AnnotationRecorder recorder = this.annotationController;
        if (recorder != null) {
            recorder.release();
        }
    }

    /**
     * Updates the sign menu item for the current sign mode.
     *
     * @param enabled whether the menu action is enabled
     */
    protected void updateMenuState(boolean enabled) {
        int coloId;
        // Form mode comes first: tools and menu_more are hidden, and the sign item becomes a
        // submit button routed back to onOptionsItemSelected.
        if (isInFormMode()) {
            if (actionPanel != null) {
                actionPanel.hideAnnotationTools();
            }
            if (pagesMenuItem != null) {
                pagesMenuItem.setVisible(false);
            }
            if (signMenuItem != null) {
                signMenuItem.setVisible(true);
                MenuButton button = new MenuButton(requireContext());
                button.setText(getString(R.string.submit));
                button.setOnClickListener(v -> onMenuItemClicked(v));
                button.setEnabled(enabled);
                signMenuItem.setActionView(button);
            }
            return;
        }
        // Sign modes 1 and 4 show a Done title coloured by the enabled flag, without changing the
        // item's enabled state; mode 2 shows Next and also sets the enabled state; other modes
        // change nothing.
        int mode = SignSession.getInstance().getSignMode();

        switch (mode) {
            case 1:
            case 4:
                if (pagesMenuItem != null) {
                    pagesMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                }
                String title = AppContext.getResourceString(R.string.done);
                SpannableString spannableString = new SpannableString(title);
                if (enabled) {
                    coloId = MaterialColors.getColor(requireContext(), R.attr.menu_text_enabled, 0);
                } else {
                    coloId = MaterialColors.getColor(requireContext(), R.attr.menu_text_disabled, 0);
                }
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(coloId);
                spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
                if (signMenuItem != null) {
                    signMenuItem.setTitle(spannableString);
                }
                break;
            case 2: {
                if (pagesMenuItem != null) {
                    pagesMenuItem.setVisible(false);
                }
                if (signMenuItem != null) {
                    signMenuItem.setVisible(true);
                    signMenuItem.setEnabled(enabled);
                    title = AppContext.getResourceString(R.string.next);
                    spannableString = new SpannableString(title);
                    if (enabled) {
                        coloId = MaterialColors.getColor(requireContext(), R.attr.menu_text_enabled, 0);
                    } else {
                        coloId = MaterialColors.getColor(requireContext(), R.attr.menu_text_disabled, 0);
                    }
                    foregroundColorSpan = new ForegroundColorSpan(coloId);
                    spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
                    signMenuItem.setTitle(spannableString);
                }
                break;
            }
        }
    }

    @Override
    public void onPasswordInvalid(FileItem file) {
        // Posted so that the dialog shows in a later message.
        mainHandler.post(() -> showInvalidPassword(file));
    }

    @Override
    public void onFieldTap(View view) {
        // Opens the displayed page; nothing opens while a file is still converting.
        Entity currentPage = getCurrentDisplayPage();
        if (presenter != null && currentPage != null) {
            presenter.openPage(currentPage, getArguments(), true);
        }
    }

    /**
     * Shows the sign popup, or a confirmation dialog.
     */
    public void showSignPopupOrDialog() {
        // Signature-flow binders show the sign popup; others ask for confirmation, then reset
        // settings and close.
        if (binder.isSignatureFlow()) {
            popupWindow = DialogUtils.createSignPopup(getHostActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation(rootView.<View>findViewById(R.id.page_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.sign_confirm_title)
                    .setMessage(R.string.sign_confirm_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> onSettingsDialogOk(dialog, which))
                    .show();
        }
    }

    @Override
    public void onSignError(UserBinder userBinder) {
        // Pushes the user binder to the chat, then shows the failure toast.
        postChatEvent(userBinder, true);
        UiUtils.showToastReplacing(AppContext.getAppContext(), R.string.sign_failed);
    }

    @Override
    public void goToPrevPage() {
        // The page fragment is told it is being left before the pager moves; on the first page
        // only a warning is logged.
        if (pager.getCurrentItem() > 0) {
            getPrimaryFragment().onLeavePage();
            BinderPager binderPager = pager;
            binderPager.setCurrentItem(binderPager.getCurrentItem() - 1);
        } else {
            Log.w("PageView", "onPrevPage: No prev page available");
        }
    }

    @Override
    public void openAnnotationConfig(View view) {
        // Passes the ChatHelper's tool filter when there is one.
        Bundle args = new Bundle();
        if (annotationConfig != null) {
            args.putInt("extra_annotation_config", annotationConfig.getToolFilter());
        }
        UiUtils.startStackWithFragment(getHostActivity(), Navigator.getActivityClass(8), AnnotationOptionsFragment.class.getName(), args);
    }

    protected void bindToolButtons(Submission submission, int tabPosition) {
        // Rebuilding during a drag would replace the dragged button, so nothing happens until
        // onDropPlaced.
        if(dragInProgress){
            return;
        }
        toolbarContainer.removeAllViews();
        if(colorStartArray==null) {
            colorStartArray = (AppContext.getAppContext().getResources().getStringArray(R.array.field_colors_start));
        }
        if(colorEndArray==null) {
            colorEndArray = (AppContext.getAppContext().getResources().getStringArray(R.array.field_colors_end));
        }
        // The tab position picks a colour pair modulo the array length: with 8 colours, tab 10
        // uses index 2.
        int start= Color.parseColor(colorStartArray[tabPosition%colorStartArray.length]);
        int end=Color.parseColor(colorEndArray[tabPosition%colorEndArray.length]);
        // All seven buttons share this one LayoutParams object, so the rightMargin set before the
        // checkbox button applies to every button.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        signatureButton = new SignFieldView(AppContext.getAppContext());
        signatureButton.setLayoutParams(layoutParams);
        signatureButton.setData(AppContext.getResourceString(R.string.field_signature), R.drawable.ic_field_signature, start, end, true);
        signatureButton.setOnLongClickListener(this::startSignatureDrag);
        toolbarContainer.addView(signatureButton);
        initialsButton = new SignFieldView(AppContext.getAppContext());
        initialsButton.setLayoutParams(layoutParams);
        initialsButton.setData(AppContext.getResourceString(R.string.field_initials), R.drawable.ic_field_initials, start, end, true);
        initialsButton.setOnLongClickListener(this::startInitialsDrag);
        toolbarContainer.addView(initialsButton);
        dateButton = new SignFieldView(AppContext.getAppContext());
        dateButton.setLayoutParams(layoutParams);
        dateButton.setData(AppContext.getResourceString(R.string.field_date), R.drawable.ic_field_date, start, end, true);
        dateButton.setOnLongClickListener(this::startDateDrag);
        toolbarContainer.addView(dateButton);
        textButton = new SignFieldView(AppContext.getAppContext());
        textButton.setLayoutParams(layoutParams);
        textButton.setData(AppContext.getResourceString(R.string.field_text), R.drawable.ic_field_text, start, end, true);
        textButton.setOnLongClickListener(this::startTextDrag);
        toolbarContainer.addView(textButton);

        checkboxButton = new SignFieldView(AppContext.getAppContext());
        layoutParams.rightMargin=AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        checkboxButton.setLayoutParams(layoutParams);
        checkboxButton.setData(AppContext.getResourceString(R.string.field_checkbox), R.drawable.ic_field_checkbox, start, end, true);
        checkboxButton.setOnLongClickListener(this::startCheckboxDrag);
        toolbarContainer.addView(checkboxButton);

        fullNameButton = new SignFieldView(AppContext.getAppContext());
        layoutParams.rightMargin=AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        fullNameButton.setLayoutParams(layoutParams);
        fullNameButton.setData(AppContext.getResourceString(R.string.field_full_name), R.drawable.ic_field_full_name, start, end, true);
        fullNameButton.setOnLongClickListener(this::startFullNameDrag);
        toolbarContainer.addView(fullNameButton);

        stampButton = new SignFieldView(AppContext.getAppContext());
        layoutParams.rightMargin=AppContext.getDimensionPixelSize(R.dimen.field_button_margin);
        stampButton.setLayoutParams(layoutParams);
        stampButton.setData(AppContext.getResourceString(R.string.field_stamp), R.drawable.ic_field_stamp, start, end, true);
        stampButton.setOnLongClickListener(this::startStampDrag);
        toolbarContainer.addView(stampButton);

        toolbarContainer.setVisibility(View.VISIBLE);
        // the field drags start from these buttons, and a drop enables its type's button again
        signatureField = button60 = signatureButton; initialsField = button70 = initialsButton; dateField = button80 = dateButton;
        // The numbered aliases match onDropPlaced's toolbar ids: 60 signature, 70 initials, 80
        // date, 90 text, 100 checkbox, 110 full name and 120 stamp.
        textField = button90 = textButton; checkboxField = button100 = checkboxButton; fullNameField = button110 = fullNameButton;
        stampField = bookmarkHelper = stampButton;

        // Finally the signee takes the same colour pair.
        applyAnnotationColors(submission, tabPosition);
    }

    public void doneSelectedElement(View btn) {
        // Needs network. Pending changes are saved first, and the confirm step runs only after a
        // successful save.
        if (!DialogUtils.isNetworkAvailable(getContext())) {
            return;
        }
        if (getPrimaryFragment().hasPendingChanges()) {
            showProgress();
            getPrimaryFragment().saveChanges(new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    onSignConfirmAction(btn,false, false, null);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("PageView", "doneSelectedElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                    showError2();
                }
            });
        } else {
            onSignConfirmAction(btn,false, false, null);
        }
    }

    @Override
    public void onSignedItemError(UserBinder userBinder) {
        UiUtils.showToastReplacing(AppContext.getAppContext(), R.string.sign_item_failed);
    }

    @Override
    public void onProgress(int pageIndex, String message) {

    }

    @Override
    public void onFieldSigned(BinderPage currentPageFile, String label, String content) {
        // Saves the field value for the page through the presenter.
        if (presenter != null) {
            presenter.saveFieldValue(currentPageFile, label, true, content);
        }
    }

    @Override
    public void goToNextPage() {
        // On the last page only an error is logged.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryFragment().onLeavePage();
            BinderPager binderPager = pager;
            binderPager.setCurrentItem(binderPager.getCurrentItem() + 1);
        } else {
            Log.e("PageView", "onNextPage: No next page available");
        }
    }

    private View turnView;
    private SignFieldView button60;
    private SignFieldView button70;
    private SignFieldView button80;
    private SignFieldView button90;
    private SignFieldView button100;
    private SignFieldView button110;

    @Override
    protected int getLayoutResId() {
        return R.layout.pageview_wrapper;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.clipEnabled) {
            if (this.isClipMode()) {
                this.actionPanel.setClipMode(true);
            }
        }
    }

    @Override
    public void scrollToPage(final BinderPage entity) {
        // Moves only when the page is in the adapter.
        if (this.pagerAdapter != null) {
            int pos = this.pagerAdapter.positionOf(entity);
            if (pos != -1 && this.pager != null) {
                this.pager.setCurrentItem(pos);
            }
        }
    }

    @Override
    public void onStartFullScreenCamera(CameraSource.CameraInfo info) {
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", info);
        this.cameraId = info.getCameraId();
        this.cameraStarted = true;
        this.requestScreenCapture();
    }

    @Override
    public void openCommentsScreen(Bundle bd) {
        // the panel's Comments button hands no page: the page shown is handed on
        if (bd == null && getCurrentEntity() != null) {
            BinderPageVO page = new BinderPageVO();
            page.copyFrom(getCurrentEntity());
            bd = new Bundle();
            bd.putParcelable("BinderPageVO", ParcelUtils.wrap(page));
        }
        UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), CommentsFragment.class.getName(), bd, CommentsFragment.class.getSimpleName());
    }

    public void notifyPresenterPage(BinderPage e) {
        // A null page or presenter is ignored.
        if (this.presenter != null && e != null) {
            this.presenter.setCurrentPage(e);
        }
    }

    @Override
    public void onViewTapped(View view) {
    }

    @Override
    public void placeStamp(TextTagData stampItem, float x, float y) {
        // The panel's toolbar comes back after the stamp is placed.
        super.placeStamp(stampItem, x, y);

        actionPanel.restoreToolbar();
    }

    @Override
    public void onPageGroupOpen() {

        // Only files of several pages open their page group. Pending changes are saved first, and
        // the group opens even if that save fails.
        if (!isPaginationEnabled()) {
            Log.w("PageView", "onPageGroupOpen: pagination disabled");
            return;
        }

        if (this.getPrimaryFragment().hasPendingChanges()) {
            this.getPrimaryFragment().savePendingChanges(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    openBinderFileStack();
                }

                @Override
                public void onError2(int i, String s) {
                    openBinderFileStack();
                }
            });
        } else {
            this.openBinderFileStack();
        }

    }

    private void updateButtons() {
        updateButtons(getCurrentEntity());
    }

    @Override
    public void openPageFlow() {
        Navigator.navigateToFileView(getContext(), binder, this.presenter.getSignatureFile(), false, filePageFeedSequence);
        // Posted to the main handler so the buttons update after navigateToFileView returns, not during
        // it.
        mainHandler.post(PageViewFragment.this::updateButtons);
    }


    @Override
    public void showMoreMenu(View view) {
        // Item 115 always; item 116 when the plan enables interactive lessons. onTogglePageItem
        // handles both.
        PopupMenu moreMenu = new PopupMenu(getContext(), view);
        moreMenu.getMenu().add(Menu.NONE, 115, 0, getString(R.string.I_am_absent));
        if (MepCoreManager.getInstance().getPlan().isInteractiveLessonEnabled()) {
            moreMenu.getMenu().add(Menu.NONE, 116, 0, getString(R.string.Mark_All_Students_Absent));
        }
        moreMenu.setOnMenuItemClickListener(this::onTogglePageItem);
        moreMenu.show();
    }

    @Override
    public void onCommentSelected(CommentPositionBinder comment) {
        // Opens the comment's page without the comment input.
        if (this.presenter != null) {
            this.presenter.openPage(comment, null, false);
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
        UiUtils.showToastReplacing(AppContext.getAppContext(), R.string.Sent_failed);
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment content) {
    }

    @Override
    public void hideFloating(View root) {
        FloatingWindow.getInstance().close();
    }

    @Override
    public boolean isSignPage() {
        // Pages of type 60 count as sign pages.
        Entity currentEntity = this.getCurrentEntity();
        return currentEntity instanceof BinderPage && ((BinderPage) currentEntity).getPageType() == 60;
    }

    public void openPdfViewer(final FileItem file, String path, String pwd) {
        // The viewer gets path, password and name as fragment arguments of a full-screen
        // MXStackActivity.
        Bundle bund = new Bundle();
        bund.putString("PDFPath", path);
        bund.putString("PDFPwd", pwd);
        if (file != null) {
            bund.putString("PDFName", file.getName());
        }

        Intent intent = new Intent(this.getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz", PdfFragment.class.getName());
        intent.putExtra("primary_fragment_args", bund);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getContext().startActivity(intent);
    }

    @Override
    public void showConfirmDialog(String originalFilePassword, FolderItem folder, FileItem destFile, boolean isEmail) {
        // Email confirmations use their own texts; OK passes the first argument, folder and
        // destination file to onSignConfirmed.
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
    public void showPasswordDialog(FileItem file) {

        // A null file is ignored.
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
        // Checks run in order and the first matching rule returns: read-only roles, workflow mocks
        // and locked binders disable actions.
        if (this.actionPanel == null) {
            return;
        }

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

        // Restricted binders only mark the panel and continue.
        if (BinderUtil.isRestricted(this.binder)) {
            this.actionPanel.setRestricted(true);
        }

        // Without a presenter there is no access policy, and annotation is then not limited by
        // one.
        AccessPolicy accessPolicy = null;
        if (this.presenter != null) {
            accessPolicy = this.presenter.getAccessPolicy();
        }

        boolean isBinderEditable = !isBinderReadOnly();

        // No entity disables annotate, comment and clip.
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

        // Outside mode 3, an entity that is not a document offers signing, when no signature file
        // is open, if the binder is editable. Mode 3 reduces the panel to navigation and returns;
        // mode 2 disables everything but continues, so later steps can enable some actions again.
        if (!(entity instanceof SignDocument) && this.presenter.getSignatureFile() == null) {
            if (Editor.getInstance().getMode() != 3) {
                this.actionPanel.setSignEnabled(isBinderEditable && isSignEnabled());
            }
        } else if (Editor.getInstance().getMode() == 3) {
            this.actionPanel.setAnnotateEnabled(false, false);
            this.actionPanel.setCommentEnabled(BooleanResourceCache.getInstance().isEnabled(R.bool.enable_comment_in_sign_mode) && this.isBinderIdPresent());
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
        // Email-only files take no comments.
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
                // Pages of type 20 use canEditPage and other pages canSign. An access policy also
                // needs a previewable page and annotate rights.
                annotating = this.canEditPage();
            } else {
                annotating = this.canSign();
            }

            if (accessPolicy != null) {
                if (PagePreviewHelper.isPreviewable(page)
                        && accessPolicy.canAnnotate()) {
                    annotating = annotating && true;
                } else {
                    annotating = false;
                }
            }

            allowComment = PagePreviewHelper.isExternallyOpenable(page);
            allowDrawing = PagePreviewHelper.isRasterizable(page);
        }
        // Full screen blocks annotating; comments need an editable binder and an externally
        // openable page, drawing a rasterizable one.
        this.actionPanel.setAnnotateEnabled(annotating && !this.fullScreen, isBinderEditable && allowComment);
        this.actionPanel.setDrawEnabled(isBinderEditable && allowDrawing);
        if (!this.actionPanel.isSignMode()) {
            this.actionPanel.setClipEnabled(this.isClipAllowed());
        }

        // A page that cannot be previewed leaves full screen.
        if (isPage) {
            if (!PagePreviewHelper.isPreviewable((BinderPage) entity)) {
                if (this.isFullScreen()) {
                    this.actionPanel.exitFullScreen();
                }
            }
        }

        // disable or enable some buttons that the operations aren't supported
        if (isPage) {
            // Types that cannot be signed lose clips; files also lose comments when
            // enable_comment_on_non_preview_file is off.
            if (!this.presenter.isSignableType((BinderPage) entity)) {
                this.actionPanel.setClipEnabled(false);
            }
        } else if (isFile) {
            if (!this.presenter.isSignableType(((FileItem) entity).getFirstPage())) {
                this.actionPanel.setClipEnabled(false);
            }

            if (!BooleanResourceCache.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file)) {
                this.actionPanel.setCommentEnabled(false);
                Log.w("PageView", "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }

        // Mode 3 has already returned, so only modes 0 and others outside 1, 2 and 4 get here:
        // view-only shows the paint bar, otherwise navigation mode.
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
        // The share dialog opens only when the presenter cannot open the file itself; the shared
        // launcher is reset before it is configured.
        if (this.presenter != null && !this.presenter.openFile(filePath, password, destPath)) {
            ShareDialogLauncher.getInstance().reset();
            ShareDialogLauncher.getInstance().setPresenter((AnnotationStore) this.presenter);
            ShareDialogLauncher.getInstance().setContext(getActivity());
            ShareDialogLauncher.getInstance().setItem(fileItem);

            // Sign documents open without annotation. Other files ask MediaUtils whether the
            // presenter holds annotations for them.
            if (fileItem instanceof SignDocument) {
                ShareDialogLauncher.getInstance().show(true, false, filePath, 2);
            } else {
                ShareDialogLauncher.getInstance().show(true, MediaUtils.hasRelatedFiles((AnnotationStore) this.presenter, fileItem), filePath, 3);
            }
        }
    }

    @Override
    public boolean hasChanges() {
        // Always false.
        return false;
    }

    @Override
    public void showDiscardDialog() {
        if (this.confirmDialog == null) {
            AlertDialogBuilder b = new AlertDialogBuilder(this.requireContext());
            String message = getString(binder.isDraft() ? R.string.pending_document_content : R.string.sign_session_share);
            b.setTitle(getString(R.string.leave_page_with_unsharrd_annotations, getString(R.string.document)))
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton(R.string.Cancel, (dialog, which) -> onFinishDialogClick(dialog, which));
            this.confirmDialog = b.create();
        }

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
        // 0 while the sign bar is hidden.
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
        // Height of the panel's toolbar, 0 while it is hidden.
        if (actionPanel.getToolbar() != null && actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
            height = actionPanel.getToolbar().getHeight();
        }
        return height;
    }

    @Override
    public void onPlayVideo(String url, String fileName) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", url, fileName);
        if (!TextUtils.isEmpty(url)) {
            UiUtils.openUri(AppContext.getAppContext(), Uri.parse(url));
        }
    }

    @Override
    public void onPickStamp(ErrorListener pageController) {
        // The listener is kept for onStampResult.
        this.pageController = pageController;
        Intent intent = new Intent(this.requireContext(), StampActivity.class);
        this.activityResultLauncher.launch(intent);
    }

    @Override
    public void onDownloadRequested(String filePath, String originalFilePassword, String destPath, long cacheSize,
                                    String fileName, String fileType) {
        // Permission 20160; once granted, showMessage is called with the path and password.
        // Nothing happens while detached.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionRequester.requestPermission(activity, 20160
                , (requestCode) -> this.showMessage(filePath, originalFilePassword, requestCode));
    }

    @Override
    public void onSignNow(SignDocument signDocument) {
        // Opens typed signing for the document in its own binder, marked as sign now, then closes
        // this view.
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(new Board(signDocument.getObjectId()));

        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(signDocument);

        Bundle bd = new Bundle();
        bd.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
        bd.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO));
        bd.putBoolean("key_sign_now", true);
        UiUtils.startStackActivity(requireActivity(), Navigator.getActivityClass(8),
                TypedSignatureFragment.class.getName(), bd, TypedSignatureFragment.class.getSimpleName());

        this.closeActivity(null);
    }

    @Override
    public void onRefreshPage() {
        // Reloads the primary page when there is one.
        if (this.getPrimaryFragment() != null) {
            this.getPrimaryFragment().reload(true);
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
        this.updateButtons(this.getCurrentEntity());
        if (annotationController != null) {
            annotationController.refresh();
        }
    }

    @Override
    public void onElementUpdated(SvgElement e) {
        // Signature elements select their signee in the thumbnail list.
        if (ViewHelper.isSignature(e.getElementType())) {
            if (this.pageAdapter != null) {
                this.pageAdapter.selectItemFor(e);
            }
        }
    }

    protected void resetAnnotationState() {
        // Editor is a shared singleton; returning to mode 0 and clearing board, submission and
        // flags keeps the next page view from inheriting this one's state.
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
        // Uses turnView as the snackbar anchor.
        SnackbarUtils.showSnackbarFromResId(this.turnView, isSuccess ? R.string.document_saved :
                R.string.document_not_saved, 0);
    }

    @Override
    public void onAnnotationProgress(int rc) {
        this.getPrimaryFragment().onAnnotationProgress(rc);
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
        // Posted: the progress is counted again after the current call.
        mainHandler.post(PageViewFragment.this::updateProgressUi);
    }

    @Override
    public boolean canProceedWithMeet() {
        // Refused with a message while a meeting is live.
        if (LiveMeetManager.getInstance().isInMeet()) {
            MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.Meet_meeting_in_progress), null);
            return false;
        }

        return true;
    }

    @Override
    public void setLocked(boolean isLocked) {
        // A read-only binder is never editable. In mode 1 the page is editable unless locked.
        // Otherwise nothing changes.
        if (this.binder.isReadOnly()) {
            setEditable(false);
        } else if (Editor.getInstance().getMode() == 1) {
            setEditable(!isLocked);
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
        // Submits with the binder's meet title and the folder argument.
        this.presenter.submitFile(this.getBinderTitle(), this.getBinderFolder(), file);
    }

    @Override
    public void onRecordClick(View v) {
        // Read-only binders show an alert with the owner's name, and a live-meeting presenter is
        // refused. Otherwise the screen stays on, RecordService is bound when clips are enabled,
        // and the camera permission request starts the camera chosen earlier.
        if (this.isBinderReadOnly()) {
            UiUtils.showAlert(this.getActivity(), AppContext.getFormattedString(R.string.only_bender_owner, this.getBinderOwnerName()));
            return;
        }

        if (LiveMeetManager.getInstance().isInMeet() &&
                LiveMeetManager.getInstance().isPresenter()) {
            MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.Meet_meeting_in_progress), null);
            return;
        }

        DialogUtils.setKeepScreenOn(true, this.getActivity());
        if (this.clipEnabled) {
            Intent intent = new Intent(this.getContext(), RecordService.class);
            this.getContext().bindService(intent, recordConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        this.requestCameraPermission();
    }

    @Override
    public void showHint() {
        UiUtils.showLongToastRes(this.getActivity(), R.string.quick_sign_hint);
    }

    @Override
    public void showDialog(StringCallback listener, String current, String label, String choices) {
        // The callback is kept for onSelectChoiceResult.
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
        // The panel's tool button for the mode becomes the annotation anchor.
        PageContainerFragment fragment = this.getPrimaryFragment();
        if (fragment == null) {
            Log.w("PageView", "onAnnotationStarted: cannot get primary fragment!");
        } else {
            fragment.startAnnotation();
            fragment.setAnnotationAnchor(actionPanel.toolButtons.get(mode));
        }
    }

    @Override
    public void onTouchStart(View v) {
        // a press on the page with the Audio tool (ImagePageView tells of it) records a voice comment, as the chat's record button does
        if (!PermissionRequester.hasPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO)) {
            // Without RECORD_AUDIO the permission is requested and this press records nothing.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        VoiceRecorder.getInstance().prepareOutputFile();
        // A failed start leaves 0, so onTouchEnd ignores the press.
        voiceCommentStart = VoiceRecorder.getInstance().start() ? android.os.SystemClock.uptimeMillis() : 0;
    }

    /** When the voice comment being recorded started, or 0 while none is. */
    private long voiceCommentStart;

    /**
     * hide comment input box
     */
    public void hideCommentInput() {
        // Acts only while the input is visible: the action bar returns, the text is cleared, the
        // keyboard is hidden and image pages are told.
        if (this.commentInputContainer != null && this.commentInputContainer.getVisibility() == View.VISIBLE) {
            this.actionPanel.setActionBarVisible(true);
            this.commentInput.setText("");
            DialogUtils.hideKeyboard(getActivity(), this.commentInput);
            this.commentInputContainer.setVisibility(View.GONE);

            if (this.getPrimaryFragment().getCurrentPageView() instanceof ImagePageFragment) {
                ((ImagePageFragment) this.getPrimaryFragment().getCurrentPageView()).onCommentInputHidden();
            }
        }
    }

    @Override
    public void shareLink(String id, String mimeType, FileItem file) {
        // Opens the link in another app and logs the file as downloaded.
        UiUtils.openUri(this.getActivity(), Uri.parse(id.toString()), mimeType);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void onFolderSelected(FileItem file) {
        // Both the page and the presenter select the file.
        PageContainerFragment fragment = this.getPrimaryFragment();
        if (fragment != null) {
            fragment.onFolderSelected(file);
        }

        if (this.presenter != null) {
            this.presenter.selectFile(file);
        }
    }

    @Override
    public void onSignDocumentSelected(SignDocument doc) {
        // Without a loaded document, or on read-only binders, the isActive dialog shows; otherwise
        // a draft board shows the permission dialog and others an error dialog.
        if (TextUtils.isEmpty(this.currentFileName) || this.binder.isReadOnly()) {
            this.isActive();
            return;
        }

        Board board = new Board(doc.getObjectId());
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
        // Fallback arrays are loaded only while the fields are null.
        if (this.colorStartArray == null) {
            this.colorStartArray = AppContext.getAppContext().getResources().getStringArray(R.array.rainbow_colors1);
        }

        if (this.colorEndArray == null) {
            this.colorEndArray = AppContext.getAppContext().getResources().getStringArray(R.array.rainbow_colors2);
        }

        // Example: 6 colours and index 8 pick entry 2 of each array.
        String s1 = this.colorStartArray[bindColorIndex % this.colorStartArray.length];
        int startColor = Color.parseColor(s1);
        s1 = this.colorEndArray[bindColorIndex % this.colorEndArray.length];
        int endColor = Color.parseColor(s1);

        // The signee gets fill, border, label and base sequence, then becomes the editor's active
        // submission with its fill as the draw colour.
        User user = submission.getActor();
        submission.setFillColor(startColor);
        submission.setBorderColor(endColor);
        submission.setLabel(DisplayNames.userDisplayName(user));
        submission.setBaseSequence(submission.getSequence());
        Editor.getInstance().setActiveSubmission(submission);
        Editor.getInstance().setDrawColor(startColor);
    }


    @Override
    public void hideBottomPanel() {
        // The action bar returns even when there is no secondary panel.
        this.actionPanel.setActionBarVisible(true);
        if (this.bottomPanel2 != null) {
            this.bottomPanel2.setVisibility(View.GONE);
            DialogUtils.hideKeyboard(getActivity(), this.bottomPanel2);
        }
    }

    @Override
    public void onDropPlaced(final int toolbarId) {
        // The base class handles the drop first.
        super.onDropPlaced(toolbarId);

        // Clearing the flag lets bindToolButtons rebuild again.
        this.dragInProgress = false;

        switch (toolbarId) {
            // Toolbar id 0 re-enables all six sign field buttons and bookmarkHelper. Other ids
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
                if (this.bookmarkHelper != null) {
                    this.bookmarkHelper.setEnabled(true);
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

    /**
     * Controller cached for this board and read in onCreate; its ChatHelper becomes
     * annotationConfig.
     */
    private ChatController chatController;
    private AlertDialog messageDialog;
    private ActivityResultLauncher<Intent> resultLauncher;
    /**
     * Read from show_options_menu; when false no options menu is inflated.
     */
    private boolean hasPendingUpdate;
    /**
     * Read from extra_can_do_position_comments.
     */
    private boolean canDoPositionComments = false;

    @Override
    public void onClick(View v) {
        // The base class sees every click first.
        super.onClick(v);
        if (v.getId() == R.id.close_button) {
            closeActivity(null);
            setFullScreen(false);
        } else if (v.getId() == R.id.decline_button) {
            // Decline: opens SignDocumentFragment with request code 125 and closes the popup.
            SignDocument signFile = presenter.getSignatureFile();
            currentFileName = DisplayNames.preferredName(signFile.getCreator());
            Bundle bundle = new Bundle(getArguments());
            bundle.putParcelable("KEY_SIGN_FILE", signFile);
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.copyFrom(binder);
            bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
            UiUtils.startStackFromFragment(getHostActivity(), this, 125, Navigator.getActivityClass(8), SignDocumentFragment.class.getName(), bundle);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == R.id.cancel_button) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == R.id.sign_action_button) {
            // Counting first makes the label current before it is compared.
            updateProgressUi();

            // The button's label decides the action. While it reads "OK", a tap finishes the
            // selected element; otherwise the primary page info is shown.
            if (AppContext.getResourceString(R.string.OK).equals(actionButton.getText().toString())) {
                doneSelectedElement(actionButton);
            } else
                showPrimaryPageInfo();
        } else if (v.getId() == R.id.done_button) {
            // Done: posts the mandatory-read object with event 209 when it is loaded, then
            // finishes.
            if (currentObject != null) {
                EventBus.getDefault().post(new Payload(currentObject, 209));
            }
            getHostActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 102, the web note editor: the editor lock is released in every case, and an OK with the
        // update action saves the picked file into the page.
        if (requestCode == 102) {
            if (presenter != null && data != null) {
                Object vo = ParcelUtils.unwrap(data.getParcelableExtra("BinderPageVO"));
                BinderPage objectTransferPage = null;
                if (vo instanceof BinderPageVO) {
                    objectTransferPage = new BinderPage();
                    objectTransferPage.setId(((BinderPageVO) vo).getItemId());
                    objectTransferPage.setObjectId(((BinderPageVO) vo).getObjectId());
                }
                presenter.lockWebEditor(objectTransferPage, "", false, "");
                if (resultCode == Activity.RESULT_OK) {
                    String action = data.getAction();
                    if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            String filePath = FilePicker.getFilePath(getHostActivity(), uri);
                            presenter.updateWebNote(objectTransferPage, filePath);
                        }
                    }
                }
            }
        } else if (requestCode == 109) {
            // 109, overlay consent: the floating camera restarts when granted, and the panel's
            // floating option follows the answer.
            if (DialogUtils.canShowOverlay()) {
                if (Settings.canDrawOverlays(getContext())) {
                    Log.i("PageView", "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                    actionPanel.setFloatingCameraEnabled(true);
                    startFloatingCamera(cameraId);
                } else {
                    Log.w("PageView", "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                    actionPanel.setFloatingCameraEnabled(false);
                }
            }
        } else if (requestCode == 125) {
            // 125: declines the signature with the reason in the data.
            if (resultCode == Activity.RESULT_OK) {
                String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
                if (presenter != null) {
                    presenter.declineSignature(presenter.getSignatureFile(), declineReason);
                }
            }
        } else if (requestCode == 129) {
            // 129, screen-capture consent: recording starts through the bound service, then the
            // clip starts.
            if (resultCode != Activity.RESULT_OK) {
                Log.w("PageView", "REQUEST_CODE_SCREEN_CAPTURE: request declined");
            } else if (recordService != null) {
                recordService.startRecording(getContext(), resultCode, data);
                setRecordingState(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clips need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipEnabled = true;
        } else {
            clipEnabled = false;
        }

        // Registered here and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("action_kill_activity");
        BroadcastSender.getInstance(getContext()).registerReceiver(killActivityReceiver, intentFilter);
        // The presenter exists before the view, so onViewCreated can attach it.
        presenter = new PagerPresenter();

        presenter.initialize(binder);
        mentionAdapter = new MentionListAdapter<>(getHostActivity(), new ArrayList<>());
        mentionAdapter.setContextItem(binder);
        chatController = (ChatController) ValueCache.getInstance().get(binder.getUserBoard().getBoardId(), "ChatController");
        if (chatController != null) {
            annotationConfig = chatController.getChatHelper();
        }
        colorStartArray = AppContext.getAppContext().getResources().getStringArray(R.array.sign_start_colors);
        colorEndArray = AppContext.getAppContext().getResources().getStringArray(R.array.sign_end_colors);
        // The sign stage saved in onSaveInstanceState is restored; with a main entity and a
        // non-zero stage, the sign view is rebuilt in a later message.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            PageEditState.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }
        if (savedInstanceState != null && mainEntity != null && PageEditState.getInstance().getSignStage() != 0) {
            mainHandler.post(this::updateCurrentPageView);
        }
        pageListener = new PageListenerImpl(requireContext());
        // The view model is scoped to this fragment.
        chatHelper = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(BinderViewModel.class);
        chatHelper.joinBinder(binder.getId());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);//调用父元素的方法

        Log.d("PageView", "onCreateOptionsMenu: mShowOptionsMenu={}", hasPendingUpdate);
        // Built only when the options-menu argument allows it. Content libraries show the sign
        // item and hide more; otherwise more is hidden unless isFirstLaunch.
        if (hasPendingUpdate) {

            inflater.inflate(R.menu.page_detail, menu);
            signMenuItem = menu.findItem(R.id.menu_sign);//获取控件
            pagesMenuItem = menu.findItem(R.id.menu_more);
            if (binder.isContentLibrary()) {
                signMenuItem.setVisible(true);
                pagesMenuItem.setVisible(false);
                updateMenuState(true);
            } else if (!isFirstLaunch) {
                pagesMenuItem.setVisible(false);
            }
            // the sign item (hidden at first) shows as the sign mode set before the menu was made has it
            updateMenuState(true);

        }
    }

    @Override
    public void onDestroy() {
        // Order: presenter cleaned up, record service unbound if it connected, cameras stopped,
        // editor reset except for content libraries, render cache cleared, recorder and panel
        // listeners dropped, receiver unregistered, then the base class.
        if (presenter != null) {
            presenter.setLocalMode(false);
            presenter.cleanup();
            presenter = null;
        }
        if (recordService != null) {
            getContext().unbindService(recordConnection);
            recordConnection = null;
        }
        stopFloatingCamera();
        stopFullScreenCamera(false);
        //不是资料库时,离开页面,则重置注解视图
        if (binder != null && !binder.isContentLibrary()) {
            resetAnnotationState();
        }
        RenderCache.getInstance().clear();
        if (annotationController != null) {
            annotationController.setListener(null);
            annotationController = null;
        }
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        BroadcastSender.getInstance(getContext()).unregisterReceiver(killActivityReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // The popup closes and the presenter detaches; the refresh task is dropped so
        // onDataChanged no longer touches the views.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        Presenter basePresenter = presenter;
        if (basePresenter != null) {
            basePresenter.detachView();
        }
        refreshHelper.setRefreshTask(null);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_more) {
            View anchorView = getHostActivity().findViewById(R.id.menu_more);
            // sign stages 2 and 3 show their own menu
            if (PageEditState.getInstance().getSignStage() == 3 || PageEditState.getInstance().getSignStage() == 2) {
                // Sign stages 2 and 3 use the sign menu, with the page-action flag set when a feed
                // sequence exists.
                actionPanel.dismissPopups();
                showMoreMenu(anchorView, filePageFeedSequence != -1 ? true : false);
                return true;
            }
            // The panel is disabled while the menu is open and enabled again on dismiss; with no
            // entity it is enabled again at once and false is returned.
            setPanelEnabled(false);
            final Entity contextItem = getCurrentEntity();
            if (contextItem == null) {
                setPanelEnabled(true);
                return false;
            }
            final ChatPermissions permissions = new ChatPermissions(binder, presenter.isBoardOwnerDelegate());
            final PopupMenu popup = new PopupMenu(getHostActivity(), anchorView);
            final Menu menu = popup.getMenu();

            // A feed sequence other than -1 marks a page action, which drops most items and adds
            // Go to feed.
            boolean isPageAction = (filePageFeedSequence != -1);
            boolean canCreateAction = (!hasPendingAction && !isPageAction);
            Log.d("PageView", "onOptionsItemSelected: canCreateAction={}", canCreateAction);
            long earliestStart = BinderUtil.getEarliestExpiryIfEnabled(annotationConfig);
            final boolean isPresenterReady = isPresenterReady();
            // Page items are added in this order, each only when its permissions and flags allow.
            // Pin (18) appears once, either in the normal list or in the page-action or
            // transaction-overview group, and reply (11) also appears once, chosen by the
            // page-action flag.
            if (contextItem instanceof BinderPage) {
                BinderPage page = (BinderPage) contextItem;
                FileItem fileItem = page.getFileResource();
                //提取全部页面
                menu.add(Menu.NONE, -10, Menu.NONE, R.string.extract_all_pages);

                if (isPresenterReady && isSignable() && isPageEnabled(page)) {
                    menu.add(Menu.NONE, 22, Menu.NONE, R.string.sign_page);
                }
                if (isPresenterReady && MyProfileInteractorImpl.getInstance().getCurrentUser().isPlanSupported() && isSignable() && !isPageAction && !hasPendingAction) {
                    menu.add(Menu.NONE, 16, Menu.NONE, R.string.request_signature);
                }

                if (permissions.canStartChat() && !isPageAction) {
                    menu.add(Menu.NONE, 0, Menu.NONE, R.string.start_chat);
                }
                if (PagePreviewHelper.hasGeoAddress(page) && permissions.canCreateChat() && !hasPendingAction && !isPageAction) {
                    menu.add(Menu.NONE, 10, Menu.NONE, R.string.show_location);
                }
                // for annotation sync
                if (permissions.canSync() && !hasPendingAction && !isPageAction) {
                    menu.add(Menu.NONE, 15, Menu.NONE, R.string.sync_annotations);
                }
                if (permissions.canReply() && isPageAction) {
                    menu.add(Menu.NONE, 11, Menu.NONE, R.string.reply);
                }
                if (permissions.canSendMessage()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.send);
                }
                if (permissions.canReply() && !isPageAction) {
                    menu.add(Menu.NONE, 11, Menu.NONE, R.string.reply);
                }
                if (PagePreviewHelper.needsConversion(page) && permissions.isLive() && (!hasPendingAction || loaded) && !isPageAction) {
                    menu.add(Menu.NONE, 2, Menu.NONE, R.string.convert);
                }
                if (PagePreviewHelper.hasMultiplePages(page) && permissions.canExport() && (!hasPendingAction || loaded) && !isPageAction) {
                    menu.add(Menu.NONE, 13, Menu.NONE, R.string.export);
                }
                if (page.getPageType() == 60) {
                    menu.add(Menu.NONE, 21, Menu.NONE, R.string.special_page_action);
                }
                if (MEPClient.hasCapability(2) && permissions.isOpen() && (!hasPendingAction || loaded) && !isPageAction) {
                    menu.add(Menu.NONE, 5, Menu.NONE, R.string.open);
                }
                if (fileItem != null && permissions.canDelete() && !isPageAction && !isFromTransactionOverview && !isWorkflowMock()) {
                    menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(fileItem.getPin()) ? R.string.unpin : R.string.pin));
                }
                if (MediaUtils.isRecentItem(fileItem, earliestStart) && MediaUtils.isDownloadable(fileItem) && permissions.canShowPanel() && !hasPendingAction && !isPageAction) {
                    menu.add(Menu.NONE, 4, Menu.NONE, R.string.download);
                }
                if (isPageAction || isFromTransactionOverview) {
                    if (fileItem != null && permissions.canDelete()) {
                        menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(fileItem.getPin()) ? R.string.unpin : R.string.pin));
                    }
                    if (!isFromTransactionOverview)
                        menu.add(Menu.NONE, 17, Menu.NONE, R.string.go_to_feed);
                }


            } else if (contextItem instanceof FileItem) {
                // Files get a shorter list with the same ids and the same pin and Go to feed
                // rules.
                FileItem file = (FileItem) contextItem;
                //提取全部页面
                menu.add(Menu.NONE, -10, Menu.NONE, R.string.extract_all_pages);
                //注解同步
                if (permissions.canSync() && !hasPendingAction && !isPageAction) {
                    menu.add(Menu.NONE, 15, Menu.NONE, R.string.sync_annotations);
                }
                if (permissions.canSendMessage()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.send);
                }
                if (permissions.canReply()) {
                    menu.add(Menu.NONE, 11, Menu.NONE, R.string.reply);
                }
                if (permissions.canStartChat() && !isPageAction) {
                    menu.add(Menu.NONE, 0, Menu.NONE, R.string.start_chat);
                }
                if (permissions.isOpen() && (!hasPendingAction || loaded) && !isPageAction) {
                    menu.add(Menu.NONE, 5, Menu.NONE, R.string.open);
                }
                if (permissions.canDelete() && !isPageAction) {
                    menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(file.getPin()) ? R.string.unpin : R.string.pin));
                }
                if (MediaUtils.isRecentItem(file, earliestStart) && MediaUtils.isDownloadable(file) && permissions.canShowPanel() && !hasPendingAction && !isPageAction) {
                    menu.add(Menu.NONE, 4, Menu.NONE, R.string.download);
                }
                if (isPageAction) {
                    if (permissions.canDelete()) {
                        menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(file.getPin()) ? R.string.unpin : R.string.pin));
                    }
                    menu.add(Menu.NONE, 17, Menu.NONE, R.string.go_to_feed);
                }
            }
            popup.setOnMenuItemClickListener(item1 -> onPrimaryMenuItem(item1));
            popup.setOnDismissListener(menu1 -> onActionModeStart(menu1));
            popup.show();

            return true;
        } else if (itemId == android.R.id.home) {//主页
            // With a signature file, Home follows the sign stage: 1 and 4 hide the sign panel, 2
            // asks for confirmation, 3 offers the sign popup; without one it closes.
            if (presenter.getSignatureFile() != null) {
                switch (PageEditState.getInstance().getSignStage()) {
                    case 1:
                    case 4:
                        hideSignPanel();
                        break;
                    case 2:
                        showSignPopupOrDialog();
                        break;
                    case 3:
                        showSignActionPopup();
                        break;
                    default:
                        closeActivity(null);
                        break;
                }
            } else {
                closeActivity(null);
            }
            return true;
        } else if (itemId == R.id.menu_sign) {//签名
            // Content libraries: an existing signature file opens the template creator and closes;
            // otherwise the current file is submitted while the sign item spins.
            if (binder.isContentLibrary()) {
                if (presenter.getSignatureFile() != null) {
                    startActivity(CreateSignActivity.createTemplateIntent(requireContext(), binder.getId(), getContentLibraryDstBinderId(), presenter.getSignatureFile().getId(), getArguments()));
                    closeActivity(null);
                } else {
                    setSignMenuEnabled(false);
                    //获取数据
                    Entity contextItem = getCurrentEntity();
                    FileItem fileItem = null;
                    if (contextItem instanceof BinderPage) {
                        BinderPage page = (BinderPage) contextItem;
                        fileItem = page.getFileResource();
                    } else if (contextItem instanceof FileItem) {
                        fileItem = (FileItem) contextItem;
                    }
                    submitFile(fileItem);//提交
                }
            } else {
                // Elsewhere the stage picks add page (1), finish the element (2) or prepare then
                // add (4); other stages do nothing.
                switch (PageEditState.getInstance().getSignStage()) {
                    case 1:
                        showAddPageMenu();
                        break;
                    case 2:
                        doneSelectedElement(getHostActivity().findViewById(itemId));
                        break;
                    case 4:
                        syncThenShowActions(getHostActivity().findViewById(itemId));
                        break;
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        actionPanel.onHostPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PageView", "onResume...");
        actionPanel.onHostResume();
        // Stages 1 and 4 keep the panel view-only with its tools reset.
        if (PageEditState.getInstance().getSignStage() == 1 || PageEditState.getInstance().getSignStage() == 4) {
            actionPanel.cancelAutoHide();
            actionPanel.resetTools();
            actionPanel.setViewOnly(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate.
        outState.putInt("signStage", PageEditState.getInstance().getSignStage());
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        // Outside stages 1 and 4 a tap closes the comment input and the secondary panel and checks
        // the tools again.
        if (PageEditState.getInstance().getSignStage() != 1 && PageEditState.getInstance().getSignStage() != 4) {
            hideCommentInput();
            if (bottomPanel2.getVisibility() == View.VISIBLE) {
                hideBottomPanel();
            }
            if (actionPanel != null) {
                actionPanel.checkToolsOnResume();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both observers are bound to this fragment's lifecycle.
        chatHelper.getInviteState().observe(this, this::onUploadStateChanged);
        chatHelper.getJoinedMembers().observe(this, this::updateSelectedPages);
    }



    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        anchorView = view.findViewById(R.id.anchor_view);
        bottomPanel2 = view.findViewById(R.id.bottom_panel_secondary);
        bottomPanel = view.findViewById(R.id.bottom_panel);
        // The bottom panel receives the dropped sign fields.
        bottomPanel.setOnDragListener(this);
        toolbarContainer = view.findViewById(R.id.toolbar_container);
        recyclerView = view.findViewById(R.id.page_thumb_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(AppContext.getAppContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Thumbnails change without item animations.
        recyclerView.setItemAnimator(null);
        pageAdapter = new SignatureThumbAdapter();
        pageAdapter.setListener(this);
        Board board = getCurrentBoard();
        // Type-100 boards give the adapter the owner and the workflow roles.
        if (board != null && board.isTypeOneHundred()) {
            pageAdapter.setOwnerId(board.getBoardId());
            pageAdapter.setTemplates(board.getLastWorkflow().getRoles());
        }
        recyclerView.setAdapter(pageAdapter);
        bindViews(view);
        // The action panel is inflated from a stub, then wired up: listener, lock button, clip, id
        // presence, callback and the page indicator click.
        final ViewStub actionPanelViewStub = view.findViewById(R.id.action_panel_stub);
        actionPanelViewStub.setLayoutResource(R.layout.page_detail_action_panel);
        View actionPanelLayout = actionPanelViewStub.inflate();
        actionPanel = (PageDetailActionPanel) actionPanelLayout.findViewById(R.id.action_panel);
        actionPanel.setOnActionPanelEventListener(this);
        actionPanel.updateLockButton(canSign() && !readOnly, false);
        actionPanel.setClipAllowed(isClipAllowed());
        actionPanel.setIdPresent(isBinderIdPresent());
        actionPanel.setCallback(this);
        // a tap on the page indicator opens the pages of the current page's file (its page group)
        actionPanel.findViewById(R.id.page_indicator).setOnClickListener(v -> onPageGroupOpen());
        /* Set default pen values */
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(PageEditState.PEN_COLORS[3]);
        /* Set default highlight values */
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(PageEditState.PEN_COLORS[6]);
        /* Set default arrow values */
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(PageEditState.PEN_COLORS[6]);
        actionPanel.setOnRecordStatusListener(this);
        setupCommentInput();
        actionPanel.setVideoClipEnabled(clipEnabled);
        if (annotationConfig != null) {
            actionPanel.setToolFilter(annotationConfig.getToolFilter());
        }
        bottomBar = view.findViewById(R.id.bottom_bar);
        actionButton2 = view.findViewById(R.id.done_button);
        statusText = view.findViewById(R.id.status_text);
        actionButton2.setOnClickListener(this);
        // The arguments read here fix the menu, the view-only state and the page-action mode for
        // the view's life.
        if (super.getArguments().containsKey("workflow_step_position")) {
            lastRequestCode = getArguments().getInt("workflow_step_position", -1);
        }
        canDoPositionComments = getArguments().getBoolean("extra_can_do_position_comments", false);
        hasPendingAction = getArguments().getBoolean("extra_is_view_only", false);
        isFirstLaunch = getArguments().getBoolean("extra_is_show_more_button", true);
        filePageFeedSequence = getArguments().getLong("file_page_feed_sequence", -1);
        hasPendingUpdate = getArguments().getBoolean("show_options_menu", true);
        exitConfirmNeeded = getArguments().getBoolean("extra_is_transaction_tc", false);
        // View-only in transaction mode, or when view-only and not loaded.
        actionPanel.setViewOnly(exitConfirmNeeded || (hasPendingAction && !loaded));
        isFromTransactionOverview = getArguments().getBoolean("extra_is_from_transaction_overview", false);
        Log.i("PageView", "onCreate: isViewOnly={} mTransactionTC={}", hasPendingAction, exitConfirmNeeded);
        super.getCurrentPageIndex();
        // Colours are set before attaching, so the presenter has them for its first report.
        if (presenter != null) {
            presenter.setElementColors(colorStartArray, colorEndArray);
            presenter.attachView(this);
        }
        // a signature document opened in the page view hands its pages on to the presenter, which the pager shows;
        // its panel is the one the binder's load shows (onBinderLoaded), as the binder may have loaded already
        if (presenter != null && sortConfig != null && sortConfig.getSource() != null) {
            setCurrentPageFile(sortConfig.getSource());
            refreshSignature(sortConfig.getSource());
        }
        // An action sheet that is already open is refreshed.
        Fragment sheet = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (sheet instanceof ActionSheetFragment) {
            ((ActionSheetFragment) sheet).refreshSheet();
        }
        // refreshAll runs whenever onDataChanged fires; onDestroyView clears it.
        refreshHelper.setRefreshTask(() -> refreshAll());
        final FragmentActivity activity = getHostActivity();
        // update toolbar
        final Toolbar actionToolBar = actionPanel.getToolbar();
        // The panel's toolbar becomes the support action bar; a single space blanks the title
        // until a page names it.
        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(actionToolBar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                updateTitle(" ");
            }

            setHasOptionsMenu(true);
        }


        // The toolbar's second child is taken as the title view; it ellipsizes in the middle and
        // opens file info on tap.
        View titleView = actionToolBar.getChildAt(1);
        if (titleView instanceof TextView) {
            ((TextView) titleView).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            titleView.setOnClickListener(this::onViewClicked);
            titleView.setContentDescription("title");
        }
    }
    private static final String TAG = "PageView";

    private AlertDialogFragment selectionManager;
    private boolean whiteboardAnnotationShown;

    @Override
    public View createRecurringMeetConfirmView(AlertDialogFragment dialog) {
        // Builds dialog content by tag: the rename field, the to-do input with mentions and the
        // password field; other tags get no content.
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
            EditText editName = view.findViewById(R.id.rename_input);
            editName.setSingleLine();
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defVal = args.getString("defaultText", "");
                editName.setText(defVal);
            }
            // Selecting all lets typing replace the default name.
            editName.selectAll();
            return view;
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.add_todo_dialog, null);
            AutoMentionedTextView editName = view.findViewById(R.id.text_input);
            editName.setAdapter(mentionAdapter);
            editName.setOnAutoMentionedListener(new AutoMentionedTextView.AutoMentionedListener() {
                @Override
                public void onFilterText(CharSequence text) {
                    if (mentionAdapter != null) {
                        mentionAdapter.getFilter().filter(text.toString());
                    }
                }

                @Override
                public void onShowDropDown() {
                    if (mentionAdapter != null) {
                        ChatMemberUtils.fetchMissingMembers(mentionAdapter);
                    }
                }
            });

            Bundle args = dialog.getArguments();
            if (args != null) {
                String defVal = args.getString("defaultText", "");
                editName.setText(defVal);
            }
            editName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The add button is enabled only while the text has non-blank characters.
                    if (s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            return view;
        } else if ("enter_password_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.password_dialog, null);
            EditText editText = view.findViewById(R.id.text_input);
            editText.setHint(R.string.password_hint);
            return view;
        }

        return null;
    }

    @Override
    public void onDataChanged() {
        // Runs refreshAll while the view exists.
        refreshHelper.refresh();
    }

    @Override
    public void onError(int errorCode, String message) {
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        // Rotate: rebuilds the page from its VO and rotates it.
        if ("rotate_page_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                Parcelable parcelable = args.getParcelable("entity");
                Object object = ParcelUtils.unwrap(parcelable);
                if (object instanceof BinderPageVO) {
                    BinderPage entity = new BinderPage();
                    entity.setId(((BinderPageVO) object).getItemId());
                    entity.setObjectId(((BinderPageVO) object).getObjectId());

                    BinderPageView presenter = this.presenter;
                    if (presenter != null) {
                        presenter.rotatePage(entity);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            // Rename: blank names are ignored; a page VO renames the page, a file VO renames the
            // file, as a sign document when flagged.
            EditText editText = dialog.getDialog().findViewById(R.id.rename_input);
            UiUtils.hideKeyboardFromView(getHostActivity(), editText);
            String text = editText.getText().toString();
            if (text.trim().length() > 0) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Parcelable parcelable = args.getParcelable("entity");
                    Object object = ParcelUtils.unwrap(parcelable);

                    if (object instanceof BinderPageVO) {
                        BinderPage entity = new BinderPage();
                        entity.setId(((BinderPageVO) object).getItemId());
                        entity.setObjectId(((BinderPageVO) object).getObjectId());

                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.renamePage(entity, text);
                        }
                    } else if (object instanceof BinderFileVO) {
                        FileItem file = new FileItem();
                        file.setId(((BinderFileVO) object).getItemId());
                        file.setObjectId(((BinderFileVO) object).getObjectId());
                        if (((BinderFileVO) object).isSignFile()) {
                            file = file.toSignDocument();
                        }
                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.renameFile(file, text);
                        }
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            // To-do: blank text is ignored; files and pages use separate presenter calls.
            EditText editText = dialog.getDialog().findViewById(R.id.text_input);
            UiUtils.hideKeyboardFromView(getHostActivity(), editText);
            String text = editText.getText().toString();
            if (text.trim().length() > 0) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Parcelable parcelable = args.getParcelable("entity");
                    Object object = ParcelUtils.unwrap(parcelable);

                    if (object instanceof BinderFileVO) {
                        FileItem entity = new FileItem();
                        entity.setId(((BinderFileVO) object).getItemId());
                        entity.setObjectId(((BinderFileVO) object).getObjectId());
                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.createTodo(text, null, entity);
                        }
                    } else if (object instanceof BinderPageVO) {
                        BinderPage entity = new BinderPage();
                        entity.setId(((BinderPageVO) object).getItemId());
                        entity.setObjectId(((BinderPageVO) object).getObjectId());
                        BinderPageView presenter = this.presenter;
                        if (presenter != null) {
                            presenter.createTodoFromPage(text, null, entity);
                        }
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            // Password: a typed password is validated; an empty one deletes the file entry.
            EditText editText = dialog.getDialog().findViewById(R.id.text_input);
            UiUtils.hideKeyboardFromView(getHostActivity(), editText);
            String password = editText.getText().toString();
            Bundle args = dialog.getArguments();
            Parcelable parcelable = args.getParcelable("entity");
            FileItem binderFile = null;
            Object object = ParcelUtils.unwrap(parcelable);
            if (object instanceof BinderFileVO) {
                binderFile = ((BinderFileVO) object).toBinderFile();
            }
            if (!TextUtils.isEmpty(password)) {
                BinderPageView presenter = this.presenter;
                if (presenter != null) {
                    presenter.validatePassword(binderFile, password);
                }
            } else {
                deleteItem(binderFile);
            }
        } else if ("rearrange_pages_dlg".equals(tag)) {
            rearrangeFile();
        }
    }

    @Override
    public void onSwitchCamera(MeetCamera.CameraEvent cameraEvent) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", cameraEvent);
        if (floatingService != null) {
            floatingService.switchCamera(cameraEvent.getCameraId());
        }
    }

    public String getBinderTitle() {
        return BinderUtil.getMeetTitle(binder.getUserBoard());
    }

    private Board getCurrentBoard() {
        return binder;
    }

    @Override
    public void deleteItem(FileItem item) {
        presenter.deleteFile(item);
    }

    public void setPendingTimestamp(long timestamp) {
        // Sets the feed sequence that later calls use.
        filePageFeedSequence = timestamp;
    }

    @Override
    public void onCameraClose(View view) {
        // Camera closed: state cleared, buttons updated and recording stopped.
        cameraState = 0;
        updateButtons(getCurrentEntity());
        setRecordingState(false);
    }

    @Override
    public void resetPanels() {

        // Hides both bottom panels, resets the page's panels and leaves full screen.
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (bottomBar2 != null) {
            bottomBar2.setVisibility(View.GONE);
        }

        getPrimaryFragment().resetPanels();
        setFullScreen(false);
    }

    @Override
    public void showBots(List<FeedTag> list) {
        ChatMemberUtils.reloadBots(mentionAdapter, list);
    }

    @Override
    public Bitmap onCreateVideoWatermark(Bitmap frame) {
        // Returns null when a flag or the settings turn the watermark off. The default image or
        // the server image is decoded to at most 320 by 520; out-of-memory leaves the watermark
        // null, and the overlay result can be null too.
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.disable_video_watermark)) {
            return null;
        }

        Bitmap result = null;
        Bitmap watermark = null;
        try {
            if (!AppSettings.getInstance().isNoteWatermarkShown()) {
                return null;
            }
            if (!AppSettings.getInstance().hasWatermarkImage()) {
                watermark = ImageUtils2.decodeSampledBitmapResource(getResources(), R.drawable.default_watermark, 320, 520);
            } else {
                String watermarkImage = AppSettings.getInstance().getServerUrl();
                if (!TextUtils.isEmpty(watermarkImage)) {
                    watermark = ImageUtils2.decodeSampledBitmap(watermarkImage, 320, 520);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
            watermark = null;
        }
        try {
            result = ImageUtils2.overlayBitmap(frame, watermark);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }
        // The watermark bitmap is recycled once the overlay is made.
        ImageRecycler.recycleBitmap(watermark);

        return result;
    }

    @Override
    public void onSessionEnded() {
        // Marks the session inactive, lets the screen sleep and shows a toast.
        if (presenter != null) {
            presenter.setSessionActive(false);
        }

        DialogUtils.setKeepScreenOn(false, getHostActivity());
        Toast.makeText(getContext(), R.string.session_ended, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCommentsCountChanged(int commentCount) {
        // Ignored while the host is gone or finishing.
        if (getHostActivity() == null || getHostActivity().isFinishing()) {
            return;
        }
        if (actionPanel != null) {
            actionPanel.setCommentsCount(commentCount);
        }
    }

    @Override
    public void showSignatureFileCreated(SignDocument signDocument, String message) {
        // Opens ESign for the presenter's signature file in mode 4.
        getPrimaryFragment().dismissPopups();
        Intent intent = ESignActivity.createIntent(requireContext(),
                binder.getObjectId(), presenter.getSignatureFile(),
                4);
        startActivity(intent);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(ShapeTool type) {
        actionPanel.setShapeDrawTool(type);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    protected Board getTargetBinder() {
        // Priority: the workflow_binder_id argument first; then, for boards that are not type 100
        // and in edit mode, edit_org_binder_id when it is not empty (the adapter gets it either
        // way); otherwise this binder.
        Board binder = this.binder;
        Bundle args = getArguments();
        if (args != null && args.containsKey("workflow_binder_id")) {
            String binderId = args.getString("workflow_binder_id", "");
            binder = new Board(binderId);
        }

        if (!binder.isTypeOneHundred()) {
            boolean isEdit = getArguments().getBoolean(
                    "e_sign_is_edit", false);
            if (isEdit) {
                String editBinderId = getArguments().getString(
                        "edit_org_binder_id");
                pageAdapter.setEditBinderId(editBinderId);

                if (!TextUtils.isEmpty(editBinderId)) {
                    binder = new Board(editBinderId);
                }
            }
        }

        return binder;
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onSwitchCameraClick() {
        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isPresenter()) {
            MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.switch_camera_not_allowed), null);
            return;
        }

        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        PermissionRequester.requestPermission(activity,
                20190,
                (index) -> {
                    onClipClick(index);
                });
    }

    @Override
    public void showRotateDialog(BinderPage page) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(AppContext.getResourceString(R.string.rotate_page_confirm));
        builder.setPositiveButton(AppContext.getResourceString(android.R.string.ok), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.cancel));
        Bundle args = new Bundle();
        EntityVO entityVO = new BinderPageVO();
        entityVO.setItemId(page.getId());
        entityVO.setObjectId(page.getObjectId());
        // Stored under "entity" so that onDialogResult can unwrap it as a BinderPageVO
        // for the "rotate_page_dlg" tag.
        args.putParcelable("entity", ParcelUtils.wrap(entityVO));
        builder.setExtras(args);
        super.showDialog(builder.create(), "rotate_page_dlg");
    }

    @Override
    public void refreshWorkflowSignees() {
        // Rebuilds the real-signee list from a document made from the not-started step's item id
        // and the first binder id found among the signees, then writes it back to the arguments.
        // An empty or missing list changes nothing.
        List<BinderSigneeVO> realSigneeList = (List<BinderSigneeVO>) ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (realSigneeList == null || realSigneeList.isEmpty()) {
            return;
        }

        List<Entity> list = new ArrayList<>(realSigneeList.size());
        String orgBinderId = "";
        for (BinderSigneeVO vo : realSigneeList) {
            Entity signee = vo.toBinderSignee();
            list.add(signee);

            if (TextUtils.isEmpty(orgBinderId)) {
                orgBinderId = signee.getObjectId();
            }
        }

        String itemId = getArguments().getString(
                "workflow_not_started_step_item_id");
        SignDocument document = new SignDocument();
        document.setId(itemId);
        document.setObjectId(orgBinderId);

        realSigneeList.clear();
        for (Submission s : document.getSignees()) {
            BinderSigneeVO vo = new BinderSigneeVO();
            vo.copyFrom(s);
            realSigneeList.add(vo);
        }
        getArguments().putParcelable(
                "workflow_esign_real_signees",
                ParcelUtils.wrap(realSigneeList));
    }

    @Override
    public void onEntitiesLoaded(List<Entity> entities) {
        // Resets the pager to the first entity.
        pager.reset();
        pagerAdapter.setEntities(entities);
        setCurrentPage(0);
        onProgress(0);
    }

    public void setupCommentInput() {
        // Focus switches the window to resize mode and losing it back to pan; mentions are offered
        // only when no signature is required.
        commentInputContainer = rootView.findViewById(R.id.comment_input_container);
        commentInput = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.comment_input);
        commentInput.setOnFocusChangeListener((view, hasFocus) ->
        {
            adjustSoftInput(view, hasFocus);
        });
        commentInput.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));
        BinderPageView presenter = this.presenter;
        if (presenter == null || !presenter.isSignatureRequired()) {
            commentInput.setAdapter(mentionAdapter);
        }
        commentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onFilterText(CharSequence charSeq) {
                if (mentionAdapter != null) {
                    mentionAdapter.getFilter().filter(charSeq.toString());
                }
            }

            @Override
            public void onShowDropDown() {
                if (mentionAdapter != null) {
                    ChatMemberUtils.fetchMissingMembers(mentionAdapter);
                }
            }
        });
    }

    @Override
    public void onSendPageMessage(BinderPage page, String message, String label, String privacy) {
        // Sends through the board's message sender when one is cached; otherwise the share dialog
        // opens, with the user-feed flag true only when the page has elements.
        if (presenter != null) {
            ChatController chatToolbar = (ChatController) ValueCache.getInstance().get(page.getBinderId(), "ChatController");
            if (chatToolbar != null && chatToolbar.getMessageSender() != null) {
                chatToolbar.getMessageSender().send(null, new TextMessage(message, privacy));
            } else {
                // The shared ShareDialogLauncher is reset before it is configured so state from an
                // earlier share is not carried over.
                ShareDialogLauncher.getInstance().reset();
                ShareDialogLauncher.getInstance().setPresenter((AnnotationStore) presenter);
                ShareDialogLauncher.getInstance().setContext(getHostActivity());
                ShareDialogLauncher.getInstance().setItem(page);
                boolean isUserFeed = true;
                if (((AnnotationStore) presenter).getPageElements(page).isEmpty()) {
                    isUserFeed = false;
                }
                ShareDialogLauncher.getInstance().show(true, isUserFeed, message, 1);
            }
        }
    }

    @Override
    public void onCommentPositionChanged(float x, float y) {
        // Updates the tag bundle in place; onAddCommentAt must have set it first.
        if (commentInput != null) {
            Bundle extras = (Bundle) commentInput.getTag();
            extras.putFloat("x", x);
            extras.putFloat("y", y);
            commentInput.setTag(extras);
        }
    }

    @Override
    public void onActionClick(View view) {
        // Delegates to the shared ActionHandler.
        ActionHandler.getInstance().performAction();
    }

    public void showWhiteBoardAnnotationTray() {
        // Same flow as switchToAnnotationTray but with tools shown and the bottom toolbar hidden;
        // without a primary page it retries through refreshPages.
        Log.d(TAG, "showCreateWhiteBoardAnnotationTray()");
        if (actionPanel == null) {
            return;
        }
        this.whiteboardAnnotationShown = true;

        if (getPrimaryFragment() != null) {
            ((PageContainerFragment) pagerAdapter.getPrimaryItem()).prepareAnnotation();
            actionPanel.hideBottomToolbar();
            actionPanel.showAnnotationTools();
        } else {
            Log.i(TAG, "Primary item is null");
            mainHandler.post(() -> refreshPages());
        }

        actionPanel.updateToolbar();
    }

    @Override
    public void onPageChanged() {
        // Buttons and page flags follow the changed page.
        updateButtons(getCurrentEntity());
        updatePagerState();
    }

    @Override
    public void showUnableToEditAlert() {
        // Not cancelable, tagged unable_to_edit_alert_dlg, and kept in selectionManager.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());

        builder.setMessage(AppContext.getResourceString(R.string.unable_to_edit_message));
        builder.setTitle(R.string.unable_to_edit_title);
        builder.setPositiveButton(AppContext.getResourceString(R.string.dismiss).toUpperCase(), this);
        builder.setCancelListener(this);
        builder.setCancelable(false);

        this.selectionManager = builder.create();
        super.showDialog(selectionManager, "unable_to_edit_alert_dlg");
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        actionPanel.refresh();
    }

    @Override
    public void onToolFocusChanged(View view, boolean hasFocus) {
        // Focus selects the tool; losing focus while the laser pointer is active clears it.
        if (hasFocus) {
            actionPanel.selectToolId(view.getId());
        } else {
            PageContainerFragment fragment = getPrimaryFragment();
            if (fragment != null && fragment.getShapeTool() == ShapeTool.LaserPointer) {
                clearLaserPointer();
            }
        }
    }

    @Override
    public void showSignatureLoadError(SignDocument document) {
        // Blocking; its button only dismisses.
        new AlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setTitle(R.string.sign_error_title)
                .setMessage(R.string.sign_error_message)
                .setPositiveButton(R.string.got_it, (dialog, which) -> onDialogCancel(dialog, which))
                .show();
    }

    @Override
    public void onReloadRequested() {
        presenter.reload();
    }

    @Override
    public void onClearSelection() {
        if (getPrimaryFragment() != null) getPrimaryFragment().clearSelection();
    }

    @Override
    public void onAddCommentAt(float x, float y) {
        // While annotating, the tap goes to the image page view. Otherwise the comment input opens
        // with the binder and page ids and the tap coordinates in its tag.
        if (actionPanel != null && actionPanel.isAnnotating()) {
            if (getPrimaryFragment().getPageView() instanceof ImagePageView) {
                (((ImagePageView) getPrimaryFragment().getPageView())).handleTap();
            }
            return;
        }

        Bundle tag = new Bundle();
        Entity binder = this.binder;
        if (binder != null) {
            tag.putString("binderId", binder.getObjectId());
            tag.putString("pageId", getCurrentEntity().getId());
            tag.putFloat("x", x);
            tag.putFloat("y", y);
        }
        if (commentInput != null && commentInputContainer != null) {
            commentInputContainer.setVisibility(View.VISIBLE);
            commentInput.requestFocus();
            commentInput.setTag(tag);
            UiUtils.showKeyboard(getHostActivity(), commentInput);
        }
    }

    @Override
    public void onCameraMinimized(View view, int cameraFacing) {
        // Minimizing moves from the full-screen camera to the floating one.
        Log.i(TAG, "onCameraMinimized: facing={}", cameraFacing);

        stopFullScreenCamera(true);
        startFloatingCamera(cameraFacing);
    }

    // What the pager (BinderPageListView) shows on this page view.

    /** The pager's failures are told in a short toast. */
    private void showPagerError(int resId, int errorCode, String message) {
        // Logs code and message, and shows a short toast while attached.
        Log.w("PageView", "pager error: code={}, message={}", errorCode, message);
        if (getContext() != null) {
            UiUtils.showShortToast(getContext(), getString(resId));
        }
    }

    private void showPagerNotice(int resId) {
        if (getContext() != null) {
            UiUtils.showShortToast(getContext(), getString(resId));
        }
    }

    @Override
    public void closeTodoDialog() {
        // Dismisses the to-do dialog, even after the state has been saved.
        Fragment sheet = getParentFragmentManager().findFragmentByTag("add_to_do_dlg");
        if (sheet instanceof DialogFragment) {
            ((DialogFragment) sheet).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onAnnotationsAdded(List<String> ribbons, List<BoardCollaborator> teams) {
        // Added annotations redraw the primary page.
        refreshPageDetail();
    }

    @Override
    public void onBinderLoaded(SignDocument document) {
        // Panel and indicator follow the loaded document.
        refreshSignature(document);
        updatePageIndicator();
    }

    /** notFound: the target binder does not exist (error 3000); any other failure is a copy error. */
    @Override
    public void onBinderQueryFailed(String binderId, FolderItem folder, FileItem file, boolean notFound) {
        // The binder id is logged as the message, with code 0.
        hideProgress();
        showPagerError(notFound ? R.string.page_binder_not_found : R.string.page_copy_failed, 0, binderId);
    }

    @Override
    public void onFileDeleted(FileItem file) {
        onFileRemoved(file);
    }

    @Override
    public void onFilesAdded(UserBinder binder) {
        showPagerNotice(R.string.page_files_added);
    }

    @Override
    public void onFilesMoved(UserBinder binder) {
        showPagerNotice(R.string.page_files_moved);
    }

    @Override
    public void onMoveFailed() {
        showPagerNotice(R.string.page_move_failed);
    }

    @Override
    public void onPageUpdated(BinderPage page) {
        // Only the current page is redrawn; the indicator always updates.
        if (page != null && page.equals(getCurrentEntity())) {
            refreshPageDetail();
        }
        updatePageIndicator();
    }

    @Override
    public void onSelfSignSubmitted() {
        // Self-signing ends like a normal signing.
        onSignDone(presenter.getSignatureFile());
    }

    @Override
    public void onSignatureDeclined() {
        showPagerNotice(R.string.page_sign_declined);
        // Shows a notice and refreshes the panel for the declined file.
        refreshSignature(presenter.getSignatureFile());
    }

    @Override
    public void onSignatureSubmitted() {
        // Toast first, then the signed state.
        showSignedToast();
        onSignDone(presenter.getSignatureFile());
    }

    @Override
    public void onSigneeChanged(Entity signee) {
        // The page updates its signee and the indicator refreshes.
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().updateSignee();
        }
        updatePageIndicator();
    }

    @Override
    public void openDownloadedFile(FileItem file, String path, String password) {
        openPdfViewer(file, path, password);
    }

    @Override
    public void openFeed(FeedEntry feed, Bundle bundle, boolean scroll) {
        openSignTarget(feed, bundle, scroll);
    }

    /** Picks files of the binder that the params name, of the page types they allow. */
    @Override
    public void openPicker(Bundle params) {
        UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8),
                SelectFolderFragment.class.getName(), params, "SelectFolderFragment");
    }

    @Override
    public void refreshFiles() {
        refreshPages();
    }

    @Override
    public void refreshFlow(String flowId) {
        refreshPageDetail();
    }

    @Override
    public void refreshPrivileges() {
        // Buttons and menu follow the new privileges.
        updateButtons(getCurrentEntity());
        updateMenuVisibility();
    }

    @Override
    public void refreshSignatureView() {
        // Refreshes the panel and quietly rebinds the thumbnails.
        refreshSignature(presenter.getSignatureFile());
        if (pageAdapter != null) {
            pageAdapter.requestSilentRebind();
        }
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        setPanelEnabled(enabled);
    }

    /** Whether the page's flow is bookmarked; this page view has no bookmark control to show it. */
    private boolean bookmarked;

    @Override
    public void setBookmarkChecked(boolean checked) {
        // Stored only.
        bookmarked = checked;
    }

    @Override
    public void setCount(int count) {
        actionPanel.setCommentsCount(count);
    }

    /** Whether the page is pinned; this page view has no pin control to show it. */
    private boolean pinned;

    @Override
    public void setPinState(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public void setSignButtonEnabled(boolean enabled) {
        // Sets the sign menu and the panel's sign button together.
        setSignMenuEnabled(enabled);
        actionPanel.setSignEnabled(enabled);
    }

    @Override
    public void showConflict() {
        // Hides progress and shows the conflict message.
        hideProgress();
        MXAlertDialog.showMessage(getContext(), getString(R.string.page_sign_conflict), null);
    }

    @Override
    public void showCopyError(int errorCode, String message) {
        showPagerError(R.string.page_copy_failed, errorCode, message);
    }

    @Override
    public void showEditorError(int errorCode, String message) {
        showPagerError(R.string.page_editor_failed, errorCode, message);
    }

    @Override
    public void showEditorLocked() {
        showPagerNotice(R.string.page_editor_locked);
    }

    @Override
    public void showEmptyState() {
        showPagerNotice(R.string.page_empty);
    }

    @Override
    public void showEntities(List<Entity> entities) {
        onEntitiesLoaded(entities);
    }

    @Override
    public void showError2() {
        // Hides progress and shows the generic failure toast through showErrorToast.
        hideProgress();
        showErrorToast(0, null);
    }

    @Override
    public void showFileDeleted(FileItem file) {
        showPagerNotice(R.string.page_file_deleted);
    }

    @Override
    public void showInvalidSignature() {
        hideProgress();
        showPagerNotice(R.string.page_sign_invalid);
    }

    @Override
    public void showNotAllowed() {
        hideProgress();
        showPagerNotice(R.string.page_sign_not_allowed);
    }

    @Override
    public void showPageEditor(BinderPage page, String content, String name) {
        showWebContent(page, content, name);
    }

    @Override
    public void showPageUrl(BinderPage page, String viewUrl, String pictureUrl, String downloadUrl) {
        // Only the view URL is opened.
        shareLink(viewUrl, null, page.getFileResource());
    }

    @Override
    public void showPageUrlError(int errorCode, String message) {
        showPagerError(R.string.page_link_failed, errorCode, message);
    }

    @Override
    public void showPages(List<BinderPage> pages) {
        // Copies the pages into a fresh list and shows the first one.
        pager.reset();
        pagerAdapter.setPages(new ArrayList<Entity>(pages));
        setCurrentPage(0);
    }

    @Override
    public void showPublicUrl(FileItem file, String viewUrl, String pictureUrl, String downloadUrl) {
        shareLink(viewUrl, file.getName(), file);
    }

    @Override
    public void showPublicUrlError(int errorCode, String message) {
        showPagerError(R.string.page_link_failed, errorCode, message);
    }

    @Override
    public void showShareError(int errorCode, String message) {
        showPagerError(R.string.page_share_failed, errorCode, message);
    }

    @Override
    public void showSignatureFile(SignDocument document) {
        openSignDocument(document);
    }

    private void showNotReadyMessage() {
        showPagerNotice(R.string.page_not_ready);
    }

    /** The display name of the binder's owner; "" when it has none. */
    private String getBinderOwnerName() {
        BoardCollaborator owner = binder.getOwner();
        return owner != null ? DisplayNames.userDisplayName(owner) : "";
    }

    @Override
    public void showSocialSuspended() {
        showPagerNotice(R.string.page_social_suspended);
    }

    @Override
    public void showTodoError(int errorCode, String message) {
        showPagerError(R.string.page_todo_failed, errorCode, message);
    }

    // Toolbar listener (MeetToolbarView): the page view's own tool state.
    private boolean toolsLocked;
    /**
     * Set by the laser toggle and cleared by clearLaserPointer.
     */
    private boolean laserOn;
    /**
     * Last selected tool id; 0 after onToolsReset.
     */
    private int selectedToolId;
    /**
     * Last tool size; the editor gets the same value.
     */
    private int toolSize;

    @Override
    public void onSelectionChanged(Entity entity) {
        updateButtons(entity);
    }

    @Override
    public void onColorChanged(int color) {
        // The editor takes the colour for drawing.
        Editor.getInstance().setDrawColor(color);
    }

    @Override
    public void onToolSizeChanged(int toolResId, int size) {
        this.toolSize = size;
        Editor.getInstance().setDrawSize(size);
    }

    @Override
    public void onToolSelected(int id) {
        // Tool ids map to shape tools through the panel's map; without a panel no shape tool is
        // set.
        this.selectedToolId = id;
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onActionSelected(id);
            getPrimaryFragment().setShapeTool(actionPanel != null ? actionPanel.shapeTools.get(id) : null);
        }
    }

    @Override
    public void onToolIdSelected(int id) {
        onToolSelected(id);
    }

    @Override
    public void onToolsReset() {
        // Clears the tool id and the page's selected action.
        this.selectedToolId = 0;
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onActionSelected(null);
        }
    }

    @Override
    public void onToolsRestored() {
        // Other pages re-enter annotation mode.
        Entity current = getCurrentEntity();
        if (current instanceof BinderPage && ((BinderPage) current).getPageType() == 20) {
            // a web note (page type 20, which canEditPage lets annotate) is edited in the web note editor, on its content, not with the tools
            if (actionPanel != null) {
                actionPanel.hideAnnotationTools();
            }
            showWebContent((BinderPage) current, null, ((BinderPage) current).getVectorPath());
        } else if (getPrimaryFragment() != null) {
            getPrimaryFragment().enterAnnotationMode();
        }
    }

    @Override
    public void onUndoClick(View view) {
        // Drops the pending changes of the current edit; undo() reaches here through the panel.
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().cancelEditing();
        }
        setUndoEnabled(false);
    }

    @Override
    public void onRedoClick(View view) {
        redo();
    }

    @Override
    public void onEraseClick(View view) {
        onToolSelected(view.getId());
    }

    @Override
    public void onConfirmClick(View view) {
        // Pending changes are saved without waiting for a result; then the page is left and the
        // tools are hidden.
        if (getPrimaryFragment() != null && getPrimaryFragment().hasPendingChanges()) {
            getPrimaryFragment().savePendingChanges(null);
        }
        // Done ends annotating: the page takes taps again, the panel and the title bar are back
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onLeavePage();
        }
        if (actionPanel != null) {
            actionPanel.hideAnnotationTools();
            actionPanel.setUndoEnabled(false);
        }
    }

    @Override
    public void onAddPageClicked(View view) {
        // Same checks as the add-page menu path.
        checkBeforeAddPage(view);
    }

    @Override
    public void onMoreToggle(View view) {
        // the toggle shows the panel's tool list, which the panel does itself
    }

    @Override
    public void onMoreClicked(View view) {
        // Opens the absence menu.
        showMoreMenu(view);
    }

    @Override
    public void showOptions() {
        if (actionPanel != null) {
            showMoreMenu(actionPanel);
        }
    }

    @Override
    public void onSizeButtonClick(View view) {
        if (actionPanel != null) {
            actionPanel.showSizePanel();
        }
    }

    @Override
    public void onLaserToggled(View view, boolean checked) {
        this.laserOn = checked;
    }

    @Override
    public void onActionsCollapsed() {
        setScrollVisible(true);
    }

    @Override
    public void setScrollVisible(boolean visible) {
        if (actionPanel != null) {
            actionPanel.setPageNavigationVisible(visible);
        }
    }

    @Override
    public boolean isExpanded() {
        return actionPanel != null && actionPanel.isToolsExpanded();
    }

    @Override
    public boolean isLocked() {
        return toolsLocked;
    }

    @Override
    public void toggleLock() {
        // Flips the lock each call.
        toolsLocked = !toolsLocked;
    }

    @Override
    public boolean shouldKeepToolbar() {
        return signModeOn;
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        onToolbarVisibilityChanged(visible);
    }

    @Override
    public void enterFullscreen() {
        setFullScreen(true);
    }

    @Override
    public void exitFullscreen() {
        setFullScreen(false);
    }

    @Override
    public boolean isRecording() {
        return actionPanel != null && actionPanel.isRecording();
    }

    // The panel shows its own recording state (actionPanel.isRecording()).
    @Override
    public void showRecordingIndicator() {
    }

    @Override
    public void hideRecordingIndicator() {
    }

    @Override
    public void showHint(View container) {
        setContainerVisible(container, true);
    }

    @Override
    public void hideHint(View container) {
        setContainerVisible(container, false);
    }

    @Override
    public void showBanner(View container) {
        setContainerVisible(container, true);
    }

    @Override
    public void hideBanner(View container) {
        setContainerVisible(container, false);
    }

    @Override
    public void hideTooltip(View container) {
        setContainerVisible(container, false);
    }

    @Override
    public void hidePanel(View container) {
        setContainerVisible(container, false);
    }

    private static void setContainerVisible(View container, boolean visible) {
        // GONE frees the layout space, unlike INVISIBLE.
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setViewPosition(View container, int position) {
        // Moves the container by translation only; its layout position is unchanged.
        if (container != null) {
            container.setTranslationY(position);
        }
    }

    // The page view shows no meeting controls: the meeting-only calls change nothing here.
    @Override
    public void showMeetStatus(SessionStatus status) {
    }

    @Override
    public void onStatusChanged(SessionStatus status) {
    }

    @Override
    public void onLayoutChanged(SessionStatus status) {
    }

    @Override
    public void showCameraButton() {
    }

    @Override
    public void hideCameraButton() {
    }

    @Override
    public void showMuteButton() {
    }

    @Override
    public void hideMuteButton() {
    }

    @Override
    public void showCloseButton() {
    }

    @Override
    public void showLeaveButton() {
    }
    /** Runs the refresh task that onResume sets, when the presenter reports changed data. */
    private final RefreshHelper refreshHelper = new RefreshHelper();

    /** Puts the primary page into annotation mode (true) or out of edit mode (false). */
    private void togglePageMode(boolean annotation) {
        // Without a primary page nothing changes.
        PageContainerFragment fragment = getPrimaryFragment();
        if (fragment == null) {
            return;
        }
        if (annotation) {
            fragment.enterAnnotationMode();
            if (actionPanel != null) {
                actionPanel.resetTools();
                actionPanel.showAnnotationTray();
            }
        } else {
            fragment.setEditMode(false);
        }
    }

    /** Item 13 of the more menu: exports the pages of the current page's file. */
    private void onTakePhoto() {
        // Exports the pages of the file, or only this page when the file has none, with an empty
        // name.
        Entity entity = getCurrentEntity();
        if (presenter == null || !(entity instanceof BinderPage)) {
            return;
        }
        FileItem file = ((BinderPage) entity).getFileResource();
        List<BinderPage> pages = file != null ? file.getPages() : null;
        if (pages == null || pages.isEmpty()) {
            pages = new ArrayList<>();
            pages.add((BinderPage) entity);
        }
        presenter.exportPages("", pages, false);
    }

    /** Tells the presenter that a sign session records the page view. */
    private void setRecording(boolean recording) {
        // Without a presenter nothing is recorded.
        if (presenter != null) {
            presenter.setRecording(recording);
        }
    }

    /** A file (or no entity) is shown: the page panel and the page's edit state are reset. */
    private void resetPageUi() {
        // Closes the secondary panel and resets the page's selection.
        closePageView(null);
        PageContainerFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.resetSelection();
        }
    }

    /** Pages are grouped only when the current page's file has more than one page. */
    private boolean isPaginationEnabled() {
        Entity entity = getCurrentEntity();
        return entity instanceof BinderPage && ((BinderPage) entity).getFileResource() != null
                && PagePreviewHelper.hasMultiplePages((BinderPage) entity);
    }

    private void setEditable(boolean editable) {
        // Edit mode of the primary page; nothing changes before one exists.
        PageContainerFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.setEditMode(editable);
        }
    }

    /** Turns the laser pointer off and redraws the page without it. */
    private void clearLaserPointer() {
        laserOn = false;
        PageContainerFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.refreshPage();
        }
    }
}
