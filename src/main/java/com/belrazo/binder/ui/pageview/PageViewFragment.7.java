package com.belrazo.binder.ui.pageview;

import app.annotation2.AnnotationController;
import app.broadcast.BroadcastSender;
import app.chat.ChatHelper;
import app.chat3.ChatController;
import app.interactor.AppContext;
import app.core.ValueCache;
import app.event.AppEventBus;
import app.gesture.GestureListener;
import app.interactor.MyProfileInteractorImpl;
import app.media2.BinderUtil;
import app.media2.ChatPermissions;
import app.media2.DisplayNames;
import app.media2.FileUriHelper;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.media2.ViewModelFactory;
import ui.mention.MentionListAdapter;
import app.model.Payload;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model3.CurrentItem;
import app.page.Presenter;
import app.pageedit.PageEditState;
import app.pager.BinderPageListView;
import app.pager.BinderPageView;
import app.pager.MeetToolbarView;
import app.pager.PagerPresenter;
import app.pager.ToolbarVisibilityListener;
import app.render.RenderCache;
import app.res.ColorResources;
import app.res.R;
import app.res.MEPClient;
import app.sheet.ActionSheetFragment;
import app.signature.SignatureThumbAdapter;
import app.signature2.PageListener;
import app.signature2.PageListenerImpl;
import app.signature.SignatureFragment;
import app.util.ParcelUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import app.resource.listener.ViewCallbacks;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.util.Log;

import java.util.ArrayList;

/**
 * Page detail screen for a binder's pages and files. It hosts the annotation action panel, the
 * signature thumbnail strip and the sign flow. Much of its behaviour branches on the shared
 * PageEditState sign stage, which is saved with the instance state and restored in onCreate.
 */
public class PageViewFragment extends BasePageViewFragment implements MeetToolbarView, ToolbarVisibilityListener, BinderPageListView, ViewCallbacks.Listener, SignatureThumbAdapter.OnItemSelectedListener, AnnotationController.AnnotationListener, FloatingWindowService.WindowListener, GestureListener, AnnotationLayer.LayerListener {
    private PageListener pageListener;
    private LinearLayout toolbarContainer;
    private BinderViewModel chatHelper;

    protected LinearLayout bottomPanel;
    private TextView statusText;

    private Button actionButton2;
    private MaterialButton actionButton;
    private View bottomBar;
    private View bottomPanel2;
    BinderPageView presenter;
    private MentionListAdapter mentionAdapter;

    private View anchorView;

    private ChatController chatController;
    private ChatHelper annotationConfig;
    private CurrentItem currentObject;

    protected PageDetailActionPanel actionPanel;

    private PingUserAlertsManager pageDetailHost;

    private androidx.appcompat.app.c_2 alertDialog;
    private androidx.appcompat.app.c_2 messageDialog;
    private androidx.activity.result.c_2<Intent> resultLauncher;

    private AnnotationController annotationController;
    private RecordService recordService;
    private int cameraId;
    private String currentFileName;

    protected SignatureThumbAdapter pageAdapter;
    protected RecyclerView recyclerView;

    private final Handler mainHandler = new Handler();
    private boolean clipEnabled = false;
    /**
     * Set in onViewCreated from the "show_options_menu" argument (default true). When false,
     * onCreateOptionsMenu inflates nothing.
     */
    private boolean hasPendingUpdate;
    /**
     * Set from the "extra_is_view_only" argument. Most menu entries are hidden while it is true,
     * unless loaded is also true.
     */
    private boolean hasPendingAction = false;
    private boolean canDoPositionComments = false;
    /**
     * Set from the "extra_is_show_more_button" argument. When false outside the content library,
     * the more menu item is hidden.
     */
    private boolean isFirstLaunch = true;
    private boolean exitConfirmNeeded = false;
    private boolean isFromTransactionOverview = false;
    /**
     * Set from the "workflow_step_position" argument only when that key is present; otherwise it
     * stays -1.
     */
    private int lastRequestCode = -1;
    //for action of page feed, default value.
    private long filePageFeedSequence = -1L;


    protected MenuItem pagesMenuItem;
    protected ActionBar actionBar;
    private PopupWindow popupWindow;
    protected MenuItem signMenuItem;
    protected String[] colorStartArray;

    private String[] colorEndArray;


    /**
     * Registered in onCreate and unregistered in onDestroyView. Any "action_kill_activity"
     * broadcast finishes the host activity.
     */
    BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.close_button) {
            closeActivity(null);
            setFullScreen(false);
        } else if (v.getId() == R.id.decline_button) {
            SignDocument signFile = presenter.getSignatureFile();
            currentFileName = DisplayNames.preferredName(signFile.getCreator());
            // Copies the fragment arguments into a new Bundle, so the extras added here do not
            // land in this fragment's own arguments.
            Bundle bundle = new Bundle(getArguments());
            bundle.putParcelable("KEY_SIGN_FILE", signFile);
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.copyFrom(binder);
            bundle.putParcelable("BinderObjectVO", ParcelUtils.toParcel(binderObjectVO));
            // Request code 125 brings the decline reason back to onActivityResult, which then
            // calls declineSign on the same signature file.
            UiUtils.startStackFromFragment(getHostActivity(), this, 125, Navigator.getActivityClass(8), SignatureFragment.class.getName(), bundle);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == R.id.cancel_button) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == R.id.sign_action_button) {
            updateProgressUi();

            // The button's label decides the action. While it reads "done", a tap finishes the
            // selected element; otherwise the primary page info is shown.
            if (getString(R.string.done).equals(actionButton.getText())) {
                doneSelectedElement(actionButton);
            } else
                showPrimaryPageInfo();
        } else if (v.getId() == R.id.done_button) {
            if (currentObject != null) {
                // Posted before finish() so subscribers get the current item while this screen is
                // still alive.
                AppEventBus.getDefault().post(new Payload(currentObject, 209));
            }
            getHostActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 102) {
            if (presenter != null && data != null) {
                Object vo = ParcelUtils.fromParcel(data.getParcelableExtra("BinderPageVO"));
                BinderPage objectTransferPage = null;
                if (vo instanceof BinderPageVO) {
                    objectTransferPage = new BinderPage();
                    objectTransferPage.setItemId(((BinderPageVO) vo).getItemId());
                    objectTransferPage.setObjectId(((BinderPageVO) vo).getObjectId());
                }
                // The editor lock call runs whether the editor returned OK or was cancelled.
                // objectTransferPage stays null when the extra is not a BinderPageVO.
                presenter.lockWebEditor2(objectTransferPage, "", false, "");
                if (resultCode == Activity.RESULT_OK) {
                    String action = data.getAction();
                    // The note is only updated for an OK result that carries the UPDATE_WEB_NOTE
                    // action and a non-null data Uri.
                    if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            String filePath = FileUriHelper.getPath(getHostActivity(), uri);
                            presenter.updateWebNote2(objectTransferPage, filePath);
                        }
                    }
                }
            }
        } else if (requestCode == 109) {
            if (DialogUtils.canShowOverlay()) {
                // The panel's floating-camera switch follows the overlay grant. On grant, the
                // camera chosen earlier (cameraId) is started.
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
            if (resultCode == Activity.RESULT_OK) {
                String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
                if (presenter != null) {
                    presenter.declineSign(presenter.getSignatureFile(), declineReason);
                }
            }
        } else if (requestCode == 129) {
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
        // Video clip support is on from API 21 upward; onViewCreated hands the flag to the action
        // panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipEnabled = true;
        } else {
            clipEnabled = false;
        }

        IntentFilter intentFilter = new IntentFilter("action_kill_activity");
        BroadcastSender.getInstance(getContext()).register(killActivityReceiver, intentFilter);
        presenter = new PagerPresenter();

        presenter.bindBinder(binder);
        mentionAdapter = new MentionListAdapter<>(getHostActivity(), new ArrayList<>());
        mentionAdapter.setContextItem(binder);
        // The chat controller comes from a shared cache and may be absent. annotationConfig then
        // stays null, and onViewCreated skips the tool filter.
        chatController = (ChatController) ValueCache.getInstance().get(binder.getUserBoard().getActiveUsers(), "ChatController");
        if (chatController != null) {
            annotationConfig = chatController.getChatHelper();
        }
        colorStartArray = AppContext.getAppContext().getResources().getStringArray(ColorResources.sign_start_colors);
        colorEndArray = AppContext.getAppContext().getResources().getStringArray(ColorResources.sign_end_colors);
        // Restores the sign stage saved in onSaveInstanceState before the check below reads it.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            PageEditState.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }
        if (savedInstanceState != null && mainEntity != null && PageEditState.getInstance().getSignStage() != 0) {
            // Posted to the main handler so the page refresh runs after creation returns, not
            // inside onCreate.
            mainHandler.post(this::updateCurrentPageView);
        }
        pageListener = new PageListenerImpl(requireContext());
        // The view model is scoped to this fragment, and its factory is keyed by the signed-in
        // user's id.
        chatHelper = new ViewModelProvider(this, ViewModelFactory.forUser(AppContext.getSession().getUserId())).get(BinderViewModel.class);
        chatHelper.joinBinder(binder.getId());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);//调用父元素的方法

        Log.d("PageView", "onCreateOptionsMenu: mShowOptionsMenu={}", hasPendingUpdate);
        // The argument that sets this flag is read in onViewCreated, before
        // setHasOptionsMenu(true) asks for the menu.
        if (hasPendingUpdate) {

            inflater.inflate(R.menu.page_detail, menu);
            signMenuItem = menu.findItem(R.id.menu_sign);//获取控件
            pagesMenuItem = menu.findItem(R.id.menu_more);
            // The content library shows only the sign item. Elsewhere the more item is hidden when
            // the show-more argument was false.
            if (binder.isContentLibrary()) {
                signMenuItem.setVisible(true);
                pagesMenuItem.setVisible(false);
                updateMenuState(true);
            } else if (!isFirstLaunch) {
                pagesMenuItem.setVisible(false);
            }

        }
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // Local mode is turned off before release, and the field is nulled. Later callbacks
            // such as onActivityResult check presenter for null.
            presenter.setLocalMode2(false);
            presenter.release();
            presenter = null;
        }
        if (recordService != null) {
            getContext().unbindService(recordConnection);
            // Cleared after unbinding so the connection is not unbound a second time.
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
            // Listeners are detached before the references are dropped, so neither object keeps
            // calling back into this fragment.
            annotationController.setListener(null);
            annotationController = null;
        }
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        BroadcastSender.getInstance(getContext()).unregister(killActivityReceiver);

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Only detaches the view here. The presenter itself is released and nulled in onDestroy.
        Presenter basePresenter = presenter;
        if (basePresenter != null) {
            basePresenter.detachView();
        }
        // Clears the refresh task set in onViewCreated, so its lambda does not run against a
        // destroyed view.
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
                actionPanel.dismissPopups();
                // The flag passed is true when the screen was opened from a page feed.
                showMoreMenu(anchorView, filePageFeedSequence != -1 ? true : false);
                return true;
            }
            // The panel is disabled before the menu is built. The popup's dismiss listener below
            // routes to onActionModeStart.
            setPanelEnabled(false);
            final Entity contextItem = getCurrentEntity();
            if (contextItem == null) {
                return false;
            }
            final ChatPermissions permissions = new ChatPermissions(binder, presenter.isBoardOwnerDelegate());
            final PopupMenu popup = new PopupMenu(getHostActivity(), anchorView);
            final Menu menu = popup.getMenu();

            // A sequence other than -1 means the screen was opened from a page feed. Most create
            // or modify entries are hidden in that case.
            boolean isPageAction = (filePageFeedSequence != -1);
            boolean canCreateAction = (!hasPendingAction && !isPageAction);
            Log.d("PageView", "onOptionsItemSelected: canCreateAction={}", canCreateAction);
            long earliestStart = BinderUtil.getEarliestStart(annotationConfig);
            final boolean isPresenterReady = isPresenterReady();
            // Items are added with order Menu.NONE, so the popup lists them in the order they are
            // added here.
            if (contextItem instanceof BinderPage) {
                BinderPage page = (BinderPage) contextItem;
                FileItem fileItem = page.getFileResource();
                //提取全部页面
                menu.add(Menu.NONE, -10, Menu.NONE, R.string.extract_all_pages);

                if (isPresenterReady && isSignable() && isPageEnabled(page)) {
                    menu.add(Menu.NONE, 22, Menu.NONE, R.string.sign_page);
                }
                if (isPresenterReady && MyProfileInteractorImpl.getInstance().getProfile().isPlanSupported() && isSignable() && !isPageAction && !hasPendingAction) {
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
                // Reply is added either here or after Send, on opposite isPageAction conditions.
                // For a page-feed entry it sits above Send; otherwise below.
                if (permissions.canReply() && isPageAction) {
                    menu.add(Menu.NONE, 11, Menu.NONE, R.string.reply);
                }
                if (permissions.canSendMessage()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.send);
                }
                if (permissions.canReply() && !isPageAction) {
                    menu.add(Menu.NONE, 11, Menu.NONE, R.string.reply);
                }
                // (!hasPendingAction || loaded) is the same view-only test used for setViewOnly in
                // onViewCreated. Once loaded, view-only no longer hides these items.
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
                // The pin entry here and the one below are gated on opposite conditions
                // (isPageAction || isFromTransactionOverview), so at most one appears.
                if (permissions.canDelete() && !isPageAction && !isFromTransactionOverview && !isWorkflowMock()) {
                    menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(page.getFileResource().getPin()) ? R.string.unpin : R.string.pin));
                }
                if (MediaUtils.isRecentItem(fileItem, earliestStart) && MediaUtils.isDownloadable(fileItem) && permissions.canShowPanel() && !hasPendingAction && !isPageAction) {
                    menu.add(Menu.NONE, 4, Menu.NONE, R.string.download);
                }
                if (isPageAction || isFromTransactionOverview) {
                    if (permissions.canDelete()) {
                        menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(page.getFileResource().getPin()) ? R.string.unpin : R.string.pin));
                    }
                    // A transaction overview shows pin but never "go to feed".
                    if (!isFromTransactionOverview)
                        menu.add(Menu.NONE, 17, Menu.NONE, R.string.go_to_feed);
                }


            } else if (contextItem instanceof FileItem) {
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
                // Pin uses the same id 18 in both places; isPageAction picks exactly one position
                // for it.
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
            // Without a signature file, Home always closes. With one, the sign stage picks the
            // step back; stages other than 1 to 4 close.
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
            if (binder.isContentLibrary()) {
                if (presenter.getSignatureFile() != null) {
                    // An existing signature file hands off to CreateSignActivity, and this screen
                    // closes.
                    startActivity(CreateSignActivity.createIntent(requireContext(), binder.getId(), getContentLibraryDstBinderId(), presenter.getSignatureFile().getId(), getArguments()));
                    closeActivity(null);
                } else {
                    // The sign item is disabled before submitting. fileItem stays null when the
                    // current entity is neither a page nor a file.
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
                // Only stages 1, 2 and 4 act here; any other stage consumes the tap with no
                // effect.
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
        // Stages 1 and 4 force the panel into view-only with tools reset, each time the screen
        // resumes.
        if (PageEditState.getInstance().getSignStage() == 1 || PageEditState.getInstance().getSignStage() == 4) {
            actionPanel.cancelAutoHide();
            actionPanel.resetTools();
            actionPanel.setViewOnly(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which writes it into PageEditState before the page refresh is
        // scheduled.
        outState.putInt("signStage", PageEditState.getInstance().getSignStage());
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        // Taps in stages 1 and 4 do not touch the comment input or panels.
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
        chatHelper.getInviteState().i(this, this::onUploadStateChanged);
        chatHelper.getJoinedMembers().i(this, this::updateSelectedPages);
    }



    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        anchorView = view.findViewById(R.id.anchor_view);
        bottomPanel2 = view.findViewById(R.id.bottom_panel_secondary);
        bottomPanel = view.findViewById(R.id.bottom_panel);
        bottomPanel.setOnDragListener(this);
        toolbarContainer = view.findViewById(R.id.toolbar_container);
        recyclerView = view.findViewById(R.id.page_thumb_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(AppContext.getAppContext());
        // A horizontal strip of page thumbnails. Item animations are turned off for it.
        layoutManager.D2(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        pageAdapter = new SignatureThumbAdapter();
        pageAdapter.setListener(this);
        Board board = getCurrentBoard();
        // Only boards of this type give the adapter a board id and the last workflow's roles.
        if (board != null && board.isTypeOneHundred()) {
            pageAdapter.setBoardId(board.getBoardId());
            pageAdapter.setRoles(board.getLastWorkflow().getRoles());
        }
        recyclerView.setAdapter(pageAdapter);
        bindViews(view);
        final ViewStub actionPanelViewStub = (ViewStub) view.findViewById(R.id.action_panel_stub);
        actionPanelViewStub.setLayoutResource(R.layout.page_detail_action_panel);
        // A ViewStub can be inflated only once. This works because onViewCreated gets a fresh view
        // each time.
        View actionPanelLayout = actionPanelViewStub.inflate();
        actionPanel = (PageDetailActionPanel) actionPanelLayout.findViewById(R.id.action_panel);
        actionPanel.setOnActionPanelEventListener(this);
        actionPanel.updateLockButton(canSign() && !readOnly, false);
        actionPanel.setClipAllowed(isClipAllowed());
        actionPanel.setIdPresent(isBinderIdPresent());
        actionPanel.setCallback(this);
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
        if (super.getArguments().containsKey("workflow_step_position")) {
            lastRequestCode = getArguments().getInt("workflow_step_position", -1);
        }
        canDoPositionComments = getArguments().getBoolean("extra_can_do_position_comments", false);
        hasPendingAction = getArguments().getBoolean("extra_is_view_only", false);
        isFirstLaunch = getArguments().getBoolean("extra_is_show_more_button", true);
        filePageFeedSequence = getArguments().getLong("file_page_feed_sequence", -1);
        hasPendingUpdate = getArguments().getBoolean("show_options_menu", true);
        exitConfirmNeeded = getArguments().getBoolean("extra_is_transaction_tc", false);
        // Needs the arguments read just above. The panel is view-only for a transaction T&C, or
        // while view-only and not yet loaded.
        actionPanel.setViewOnly(exitConfirmNeeded || (hasPendingAction && !loaded));
        isFromTransactionOverview = getArguments().getBoolean("extra_is_from_transaction_overview", false);
        Log.i("PageView", "onCreate: isViewOnly={} mTransactionTC={}", hasPendingAction, exitConfirmNeeded);
        super.getCurrentPageIndex();
        // Colors are set before attachView so the view gets them from the first render. attachView
        // is paired with detachView in onDestroyView.
        if (presenter != null) {
            presenter.setElementColors(colorStartArray, colorEndArray);
            presenter.attachView(this);
        }
        Fragment sheet = getParentFragmentManager().l0("action_sheet");
        if (sheet instanceof ActionSheetFragment) {
            ((ActionSheetFragment) sheet).refreshSheet();
        }
        refreshHelper.setRefreshTask(() -> refreshAll());
        final FragmentActivity activity = getHostActivity();
        // update toolbar
        final Toolbar actionToolBar = actionPanel.getToolbar();
        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            // The action panel's toolbar becomes the support action bar. The options menu is only
            // requested when the host is an AppCompatActivity.
            appCompatActivity.setSupportActionBar(actionToolBar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.s(true);
                updateTitle(" ");
            }

            setHasOptionsMenu(true);
        }


        // Treats the toolbar's second child as the title. The instanceof check skips styling when
        // that child is not a TextView.
        View titleView = actionToolBar.getChildAt(1);
        if (titleView instanceof TextView) {
            ((TextView) titleView).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            titleView.setOnClickListener(this::onViewClicked);
            titleView.setContentDescription("title");
        }
    }
}
