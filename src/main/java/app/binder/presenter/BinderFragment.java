package app.binder.presenter;

import app.page.BaseActivity;

import app.res.R;

import com.belrazo.binder.ui.files.FilesFragment;

import app.interactor.AppContext;
import app.core.BroadcastActions;

import broadcast.BroadcastSender;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.binder.current.CurrentBinderHolder;

import app.controller.ChatHelper;

import app.chat3.ChatController;
import app.chat3.TodoImpl;

import app.binder.files.BinderLoader;

import app.binder2.MepCoreManager;

import app.meet.LayoutUtils;
import app.meet.MeetRoleChecker;

import app.analytics.AnalyticsTracker;
import app.analytics.BinderAnalytics;

import app.datepicker.TodoDetailsFragment;

import app.dialog.AlertDialogBuilder;

import parcel.ParcelUtils;

import app.request.ChatSearchRequest;

import app.util.MeetUtil;

import app.media2.BinderUtil;
import app.media2.BinderLauncher;
import app.media2.FragmentDialogs;

import app.model.ActionRequest;
import app.model.Payload;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.TaskEntity;
import app.model2.Todo;
import app.model2.UserBinder;

import app.interactor.ResultCallback;

import app.core.UserModel;
import app.core.ValueCache;

import branding.OrgBranding;

import addfile.AddFileFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressUtils;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.freemium.meets.MeetsFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The presenter, userBinder and rootView fields are not declared here, so they come from the base
 * class. This fragment listens to its own tabs and acts as the delegate of its chat tab.
 */
public class BinderFragment extends AddFileFragment<BinderPresenterImpl> implements BinderView, View.OnClickListener, TabLayout.OnTabSelectedListener, BaseActivity.ActionListener, ChatDelegate {

    private static final String TAG = "BinderFragment";

    /*----------------------------------------------------- The UI widgets --------------------------------------------------------------*/
    // The tab layout
    protected TabLayout tabLayout;
    /**
     * Used only to watch for layout changes that move its top edge.
     */
    private View contentView;

    // The fragments used in tabs
    private ChatFragment chatFragment;
    /**
     * The tab fragments are created lazily in createTabFragment and then reused. After recreation,
     * onCreate finds them again by their tags.
     */
    private FilesFragment filesFragment;
    private ActionsFragment actionsFragment;
    private MeetsFragment meetsFragment;

    /*----------------------------------------------------- Attributes -----------------------------------------------------------------*/
    private ContextThemeWrapper themeWrapper;
    /**
     * Set in onActivityCreated from the cached ChatController, and null if none is cached. The
     * tabs are built in onViewCreated, which runs earlier, so on a fresh instance this is still
     * null then, and shouldShowFilesTab counts chat as enabled.
     */
    private ChatHelper chatState;
    // The current displayed fragment
    private Fragment currentFragment;
    // The current selected tab
    int selectedTab = 0;
    // The pending todo
    private Todo pendingTodo = null;
    // Flag to show todo detail page in case for opening a todo. Default is TRUE.
    private Boolean openTodoDetail = Boolean.TRUE;
    /**
     * These five ids hold a request that arrived before onBindersReady. Each is cleared when its
     * open method replays it.
     */
    private String pendingFeedId = null;
    private String pendingPageId = null;
    private String pendingFileId = null;
    private String pendingTodoId = null;
    private String pendingSignatureId = null;
    /**
     * Only ever set to true, in onBindersReady. switchToNewBinder does not reset it.
     */
    private boolean bindersReady = false;
    /**
     * Chooses between showing the not-found dialog and scheduling a retry in notifyFeedNotFound.
     */
    private boolean binderUpToDate = false;
    /**
     * The folder from the last CREATE_WHITEBOARD request, stored in processEvents.
     */
    private FolderItem whiteboardTarget;
    private ChatController chatController;
    /**
     * The BinderLoader that loadObject has started. cancelScrollTask releases it and clears this
     * field.
     */
    private BinderLoader scrollTask = null;

    /**
     * The background step does nothing, so the task serves only as a delayed callback.
     * notifyFeedNotFound schedules it, and it is cancelled in onStop and in onBinderUpToDate.
     */
    private final ThreadHelper.Task<Object> scrollToFeedTask = new ThreadHelper.Task<Object>() {
        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            // An earlier retry may already have consumed the pending id, so it is checked again
            // here.
            if (pendingFeedId != null) {
                scrollToFeed(pendingFeedId);
            }
        }

        @Override
        public void onFail(Throwable error) {
            Log.e(TAG, "scrollToFeedTask fail");
        }

        @Override
        public void onCancel() {

        }
    };

    /*----------------------------------------------- Lifecycle methods --------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the binder is read and published first, then any restored tab
        // fragments are rebound, and only then is the presenter built from the binder.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        Bundle args = getArguments();
        // Get the user binder form fragment argument
        userBinder = getUserBinderVO().toUserBinder();
        // A binder that is present is published as the app's current binder. onStart does this
        // again, and onStop clears it.
        if (userBinder != null) {
            AppContext.getInstance().setUserBinder(userBinder);
        }
        // After recreation the FragmentManager has already restored the child fragments. Rebinding
        // the fields by tag lets createTabFragment reuse those instances instead of making
        // duplicates.
        FragmentManager fm = super.getChildFragmentManager();
        if (savedInstanceState != null) {
            Fragment fragment = fm.findFragmentByTag(getTabFragmentTag(TAB_CHAT));
            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
            }

            fragment = fm.findFragmentByTag(getTabFragmentTag(TAB_FILES));
            if (fragment instanceof FilesFragment) {
                filesFragment = (FilesFragment) fragment;
            }

            fragment = fm.findFragmentByTag(getTabFragmentTag(TAB_MEETS));
            if (fragment instanceof MeetsFragment) {
                meetsFragment = (MeetsFragment) fragment;
            }

            fragment = fm.findFragmentByTag(getTabFragmentTag(TAB_ACTIONS));
            if (fragment instanceof ActionsFragment) {
                actionsFragment = (ActionsFragment) fragment;
            }

        }

        // Whatever fragment sits in the tab container, including a restored one, becomes
        // currentFragment so that the next tab switch hides it.
        currentFragment = fm.findFragmentById(R.id.tab_content);
        Log.i(TAG, "Open binder: {}", userBinder.getBoardId());
        // The presenter gets its data now, but its view is only bound in onActivityCreated, after
        // the views exist.
        presenter = new BinderPresenterImpl();
        presenter.bindData(userBinder);
        // The chat's controller, with its helper, which the chat page reads (as the request page makes its own).
        new ChatController(new app.chat3.ChatImpl(userBinder)).setChatHelper(new ChatHelper());
        // The selected tab index to show.
        if (savedInstanceState == null) {
            // On a fresh start, arg_jump_to_tab takes precedence over the target-view argument,
            // which defaults to TAB_CHAT. After recreation the saved tab wins. Example: arguments
            // holding arg_jump_to_tab=1 and a target view of 2 give selectedTab 1 (files).
            if (args.containsKey("arg_jump_to_tab")) {
                selectedTab = args.getInt("arg_jump_to_tab");
            } else {
                selectedTab = getTargetTabArg();
            }
        } else {
            selectedTab = savedInstanceState.getInt("mSelectedTab");
        }
        Log.i(TAG, "onCreate: mSelectedTab={}", selectedTab);
        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO todo = ParcelUtils.<BinderTodoVO>unwrap(args.getParcelable("BinderTodoVO"));
            if (todo != null) {
                pendingTodo = todo.toBinderTodo();
            }
            openTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }

        // Track binder opened.
        BinderAnalytics.trackBinderOpened(userBinder.getBoardId());
        // processEvents receives ActionRequest events only while this registration lasts;
        // onDestroy removes it.
        EventBus.getDefault().register(this);
        // The presenter is registered again in onResume.
        PresenterRegistry.register(presenter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // useThemeWrapper returns true here, so unless a subclass overrides it, the layout is
        // always inflated through the org-branded theme. The same wrapper is then returned by
        // getContext.
        if (DialogUtils.isCompactLayout(getHostActivity()) || useThemeWrapper()) {
            themeWrapper = new ContextThemeWrapper(super.getContext(), OrgBranding.getInstance().getThemeRes(super.getContext()));
            LayoutInflater themeInflater = inflater.cloneInContext(themeWrapper);
            rootView = themeInflater.inflate(R.layout.fragment_binder, container, false);

        } else {
            rootView = inflater.inflate(R.layout.fragment_binder, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View container, Bundle savedInstanceState) {
        super.onViewCreated(container, savedInstanceState);
        // Each tab's tag holds its TAB_* constant, and all lookups go by tag rather than position.
        // Example: with the files tab hidden, the actions tab sits at position 1 but carries tag
        // 2.
        tabLayout = container.findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(this);
        // Select the default tab
        Log.d(TAG, "onViewCreated: mSelectedTab={}", selectedTab);
        TabLayout.Tab tabChat = tabLayout.newTab();
        tabChat.setText(R.string.tab_chat);
        tabChat.setTag(TAB_CHAT);
        tabChat.setContentDescription(R.string.tab_chat);
        // Adding a tab with selected=true fires onTabSelected, which builds and shows that tab's
        // fragment right away.
        tabLayout.addTab(tabChat, selectedTab == TAB_CHAT);

        if (shouldShowFilesTab()) {
            TabLayout.Tab tabFiles = tabLayout.newTab();
            tabFiles.setText(R.string.tab_files);
            tabFiles.setTag(TAB_FILES);
            tabFiles.setContentDescription(R.string.tab_files);
            tabLayout.addTab(tabFiles, selectedTab == TAB_FILES);
        }

        // Meet binders get the meets tab instead of the actions tab, so the two never appear
        // together.
        if (userBinder != null && userBinder.isMeet()) {
            TabLayout.Tab tabMeets = tabLayout.newTab();
            tabMeets.setText(R.string.tab_meets);
            tabMeets.setTag(TAB_MEETS);
            tabMeets.setContentDescription(R.string.tab_meets);
            tabLayout.addTab(tabMeets, selectedTab == TAB_MEETS);
        } else if (shouldShowActionsTab()) {
            TabLayout.Tab tabActions = tabLayout.newTab();
            tabActions.setText(R.string.tab_actions);
            tabActions.setTag(TAB_ACTIONS);
            tabActions.setContentDescription(R.string.tab_actions);
            tabLayout.addTab(tabActions, selectedTab == TAB_ACTIONS);
        }
        // When only the chat tab exists, the tab bar is hidden.
        tabLayout.setVisibility(tabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);

        contentView = container.findViewById(R.id.content_view);
        contentView.addOnLayoutChangeListener(this::onContentLayoutChanged);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller is looked up in ValueCache under the board id and the key
        // "ChatController". If nothing is cached there, chatController and chatState stay null.
        chatController = (ChatController) ValueCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        if (chatController != null){
            chatState = chatController.getChatHelper();
        }
        // Disabled chat hides the whole tab bar, whatever tabs it contains.
        if (chatState != null && !chatState.isEnabled()) {
            tabLayout.setVisibility(View.GONE);
        }
        updateTabs();
        if (chatFragment != null) {
            chatFragment.setDelegate(this);
        }
        if (presenter != null) {
            // The view is bound after the tabs exist, because callbacks such as onBinderLoaded
            // read tabLayout.
            presenter.bindView(this);
        }
    }

    @Override
    public void onResume() {
        PresenterRegistry.register(presenter);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back on recreation.
        outState.putInt("mSelectedTab", selectedTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // The binder is republished on every start. onStop clears AppContext, but
        // CurrentBinderHolder is cleared only in onDestroy.
        if (userBinder != null) {
            AppContext.getInstance().setUserBinder(userBinder);
            CurrentBinderHolder.getInstance().setBinderId(userBinder.getBoardId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        AppContext.getInstance().setUserBinder(null);
        // Cancelling here stops a delayed feed retry from firing while the fragment is stopped.
        ThreadHelper.cancel(scrollToFeedTask);
    }

    @Override
    public void onDestroy() {
        CurrentBinderHolder.getInstance().setBinderId(null);
        EventBus.getDefault().unregister(this);
        pendingTodo = null;
        // Releases any object loader still in flight from loadObject.
        cancelScrollTask();
        ProgressUtils.dismiss(getHostActivity());
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either request code are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request 133 returns a meet chosen from a calendar. With the join flag set, the
            // invite dialog is shown; if BinderLauncher launches the binder, handling stops there,
            // otherwise the presenter joins it. Without the flag, the scheduled meet is started.
            case 133: {
                Bundle extras = data.getExtras();
                boolean joinMeetFLag = data.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO vo = ParcelUtils.unwrap(extras.getParcelable("arg_meet_from_calendar"));
                    if (vo == null) {
                        return;
                    }
                    UserBinder binder = vo.toUserBinder();
                    if (joinMeetFLag) {
                        MeetUtil.showInviteDialog(binder);
                        if (BinderLauncher.launchBinderIfAllowed(binder, getHostActivity())) return;
                        presenter.joinMeet(binder);
                    } else {
                        presenter.startScheduledMeet(binder);
                    }
                }
                break;
            }
            // Request 124 returns the members picked in a chat search, which the presenter then
            // invites.
            case 124: {
                if (data != null) {
                    ChatSearchRequest request = data.getParcelableExtra(ChatSearchRequest.EXTRA);
                    if (presenter != null) {
                        presenter.inviteMembers(request);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
    }


    /*--------------------------------------------------- Presenter callback ---------------------------------------------------------------*/

    @Override
    public void onEntitiesLoaded(ArrayList<EntityVO> entityVOs) {

    }

    @Override
    public void openFile(FileItem file) {
        // The page viewer gets a Board carrying only this binder's id. Files whose parent folder
        // has type 20 open with all three navigation flags set to true; every other file uses the
        // simple page view.
        Board board = new Board();
        board.setBoardId(userBinder.getBoardId());

        FolderItem parent = file.getParentFolder();
        if (parent != null && parent.getFolderType() == 20) {
            Navigator.navigateToPageViewWithFlags(getHostActivity(), board, file, true, true, true);
        } else {
            Navigator.navigateToPageViewSimple(getHostActivity(), board, file);
        }
    }

    @Override
    public void openTodo(TaskEntity todo) {
        handleItemOpen(todo, true);
    }

    @Override
    public void openPage(BinderPage page) {
        Board board = new Board();
        board.setBoardId(userBinder.getBoardId());
        Navigator.navigateToPageViewSimple(getHostActivity(), board, page);
    }

    @Override
    public void openEntity(String objectType, long objectSequence) {
        if (objectSequence == -1) {
            // Feed sequence no found, get via feed_sequence.
            objectSequence = getArguments().getLong("feed_sequence", -1);
            objectType = getArguments().getString("type", "");
        }
        if (presenter == null) {
            return;
        }
        // Only the six listed types reach the presenter, each passed under the same name it
        // matched. Any other type, an empty type or a sequence still at -1 does nothing.
        if (objectSequence != -1 && !TextUtils.isEmpty(objectType)) {
            if (objectType.equals("flow")) {
                presenter.fetchEntityBySequence2("flow", objectSequence);
            } else if (objectType.equals("todo")) {
                presenter.fetchEntityBySequence2("todo", objectSequence);
            } else if (objectType.equals("feed")) {
                presenter.fetchEntityBySequence2("feed", objectSequence);
            } else if (objectType.equals("page")) {
                presenter.fetchEntityBySequence2("page", objectSequence);
            } else if (objectType.equals("file")) {
                presenter.fetchEntityBySequence2("file", objectSequence);
            } else if (objectType.equals("signature")) {
                presenter.fetchEntityBySequence2("signature", objectSequence);
            }
        }
    }

    @Override
    public void onFeedChanged(Feed feed) {
        if (feed != null) {
            // The event is posted as sticky, with code 128, so a subscriber that registers later
            // still receives it. scrollToFeed posts the same code without sticky.
            Payload payload = new Payload(feed, 128);
            EventBus.getDefault().postSticky(payload);
        }
    }

    @Override
    public void onBoardUpdated(Board board) {
    }

    @Override
    public void onFlowSelected(FeedEntry flow) {
        openFlowDetail(flow);
    }

    @Override
    public void onBindersUpdated(boolean isMe) {
        updateTabs();
    }

    @Override
    public void onQueryChanged(String query) {

    }

    @Override
    public void onPageChanged(String newName) {

    }

    @Override
    public void openTargetBinderAfterCopied(UserBinder binder) {
        // The copied target binder travels in the dialog's extras under UserBinderVO.
        // onDialogResult finds this dialog by its tag.
        if (binder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(AppContext.getResourceString(R.string.jump_to_target_binder_title));
        builder.setPositiveButton(R.string.open_target_binder, this);
        builder.setNegativeButton(R.string.cancel, this);
        Bundle args = new Bundle();
        UserBinderVO targetBinder = new UserBinderVO();
        targetBinder.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(targetBinder));
        builder.setExtras(args);
        super.showDialogFragment(builder.build(), "jump_to_target_binder");
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        // The tag must match the one used in openTargetBinderAfterCopied. The stored parcel is
        // forwarded unchanged in an ACTION_OPEN_BINDER broadcast.
        if ("jump_to_target_binder".equals(dialog.getTag())) {
            Parcelable parcelable = dialog.getArguments().getParcelable("UserBinderVO");
            Intent intent = new Intent(BroadcastActions.ACTION_OPEN_BINDER);
            intent.putExtra("UserBinderVO", parcelable);
            BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void showError() {
        UiUtils.showShortToastRes(getContext(), R.string.operation_failed);
    }

    @Override
    public void showLoadError() {
        ProgressUtils.show(getHostActivity(), AppContext.getResourceString(R.string.loading_message));
    }

    @Override
    public void showSaveFailure() {
        ProgressUtils.show(getHostActivity(), AppContext.getResourceString(R.string.saving_message));
    }

    @Override
    public void showDialog() {
        UiUtils.showDialog(getContext());
    }

    @Override
    public void showActionsTab() {
        // selectTab finds tabs by tag, so this does nothing when no actions tab was added, as with
        // meet binders.
        selectTab(TAB_ACTIONS);
    }

    @Override
    public void openLiveMeet(String zoom_id) {
        Bundle args = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), args);
    }

    @Override
    public void onBadgeChanged(int tabId) {

    }

    @Override
    public void showBinderDetails() {
    }

    @Override
    public void setMemberCount(int count) {
    }

    @Override
    public void showOwnerOptions() {
    }

    @Override
    public void hideOwnerOptions() {
    }

    @Override
    public void navigateToAudioCall(BoardCollaborator member) {
        if (member == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        // The peer is passed to the call screen as a UserModel under call_peer_user.
        args.putParcelable("call_peer_user", new UserModel(member));
        Navigator.navigateToAudioCall(getHostActivity(), null, args);
    }

    @Override
    public void onLibraryAction() {
        // The call is forwarded only once the files tab has been created.
        if (filesFragment != null) {
            filesFragment.onLibraryAction();
        }
    }

    @Override
    public void scrollToTodo(Todo todo) {
        if (todo == null || userBinder == null || !todo.getObjectId().equals(userBinder.getBoardId())) {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
            return;
        }
        openItem(todo);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onChatEnabledChanged(boolean enabled) {
        // Only disabling is handled here: the tab bar is hidden, and enabling chat does not show
        // it again.
        if (!enabled) {
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Missing arguments, or a missing decorFitsSystemWindows key, both mean true.
     */
    private boolean shouldFitSystemWindows() {
        if (getArguments() == null) {
            return true;
        } else {
            return getArguments().getBoolean("decorFitsSystemWindows", true);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab's Integer tag gives the TAB_* index. The position is used only as a fallback
        // when the tag is not an Integer; every tab added in onViewCreated has one.
        final int tabPos = tab.getTag() instanceof Integer ? (Integer) tab.getTag() : tab.getPosition();
        showTabFragment(tabPos);
        if (getHostActivity() != null) {
            // The app bar lifts on scroll of the list in the files or actions tab. Any other tab
            // clears the lift target.
            AppBarLayout appBarLayout = getHostActivity().findViewById(R.id.app_bar_layout);
            if (appBarLayout != null) {
                if (tabPos == TAB_FILES) {
                    appBarLayout.setLiftOnScrollTargetViewId(R.id.files_list);
                } else if (tabPos == TAB_ACTIONS) {
                    appBarLayout.setLiftOnScrollTargetViewId(R.id.actions_list);
                } else {
                    appBarLayout.setLiftOnScrollTargetViewId(View.NO_ID);
                }
            }
        }

        if (tabPos == TAB_FILES) {
            AnalyticsTracker.getInstance().track("binder_view", "files_tab");
        } else if (tabPos == TAB_ACTIONS) {
            AnalyticsTracker.getInstance().track("binder_view", "actions_tab");
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onBinderLoaded() {
        selectInitialTab();
        if (pendingTodo != null && openTodoDetail) {
            openItem(pendingTodo);
        }
        if (userBinder != null) {
            AppContext.getInstance().setUserBinder(userBinder);
        }
    }

    @Override
    public void onBinderUpdated() {
        // Other screens are told the binder changed through a plain broadcast with no extras.
        Intent intent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public boolean shouldFitSystemWindows2() {
        return shouldFitSystemWindows();
    }

    @Subscribe
    public void processEvents(ActionRequest request) {
        // Every ActionRequest first rebuilds the presenter for its target binder, whatever its
        // kind. Only CREATE_WHITEBOARD goes further, creating a whiteboard sized to the screen's
        // width and height.
        switchToNewBinder(request.getTarget());
        if (request.getKind() == ActionRequest.ActionKind.CREATE_WHITEBOARD && presenter != null) {
            whiteboardTarget = request.getCallback();
            int[] size = DialogUtils.getScreenSize(AppContext.getAppContext());
            presenter.createWhiteboardFile(request.getCallback(), size[0], size[1], request.getLabel(), null);
        }
    }

    /*---------------------------------- Common protected methods and parameters in binder view ------------------------------------------*/
    // The fragment arguments
    protected static final String BINDER_VIEW_TARGET_VIEW = "@BELRAZO_BINDER_TARGET_VIEW@";

    // The Target View
    public static final int TAB_CHAT = 0;
    /**
     * These values are tab tags and keys for fragment tags, not tab positions.
     */
    public static final int TAB_FILES = 1;
    public static final int TAB_ACTIONS = 2;
    public static final int TAB_MEETS = 3;

    /**
     * Missing arguments give null; otherwise the stored UserBinderVO is unwrapped.
     */
    public UserBinderVO getUserBinderVO() {
        if (getArguments() == null) return null;

        return ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
    }

    /**
     * Get target tab argument
     *
     * @return The target tab
     */
    protected int getTargetTabArg() {
        // Missing arguments, or a missing key, both give TAB_CHAT.
        if (getArguments() == null) return TAB_CHAT;
        return getArguments().getInt(BINDER_VIEW_TARGET_VIEW, TAB_CHAT);
    }

    /**
     * Returns true here, which makes onCreateView always use the themed inflater; subclasses may
     * override it.
     */
    protected boolean useThemeWrapper() {
        return true;
    }

    // The fragment tag.
    protected String getTabFragmentTag(int page) {
        // Each tab's fragment tag is its class name, so findFragmentByTag in onCreate and
        // showTabFragment can locate it. Any other index yields null.
        switch (page) {
            case TAB_CHAT:
                return ChatFragment.class.getName();
            case TAB_FILES:
                return FilesFragment.class.getName();
            case TAB_ACTIONS:
                return ActionsFragment.class.getName();
            case TAB_MEETS:
                return MeetsFragment.class.getName();
        }
        return null;
    }


    /*---------------------------------------- Implementation methods -------------------------------------------------------------------*/
    /**
     * Show the fragment of specified tab position.
     */
    private void showTabFragment(int tabIndex) {
        // -1 is ignored, so neither selectedTab nor the visible fragment changes.
        if (tabIndex == -1) return;

        // The keyboard is hidden and selectedTab recorded before the fragment swap, so the back
        // handling and saved state follow the new tab.
        UiUtils.hideKeyboard(getHostActivity());
        selectedTab = tabIndex;
        Log.i(TAG, "Switch to tab: {}", tabIndex);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String tag = getTabFragmentTag(tabIndex);

        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        // Init the tab fragment;
        Fragment fragment = fm.findFragmentByTag(tag);
        // A fragment that is missing or no longer added is created and added under its tag; an
        // added one is only shown again.
        if (fragment == null || !fragment.isAdded()) {
            // Create the tab content fragment
            fragment = createTabFragment(tabIndex);
            // Add the new tab content fragment
            ft.add(R.id.tab_content, fragment, tag);
        } else {
            ft.show(fragment);
        }
        currentFragment = fragment;
        // Allowing state loss keeps a tab switch after onSaveInstanceState from throwing, though
        // such a transaction can then be lost on recreation.
        ft.commitAllowingStateLoss();
    }

    /**
     * Switches this fragment to another binder and rebuilds the presenter for it.
     */
    private void switchToNewBinder(UserBinder binder) {
        // The old presenter is detached and cleaned up first, so it stops calling back into this
        // view. The new binder is also written into the arguments, so a recreated fragment reopens
        // it. Tabs, child fragments and pending ids are left as they are.
        Log.d(TAG, "switchToNewBinder()");
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        userBinder = binder;
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        AppContext.getInstance().setUserBinder(binder);
        CurrentBinderHolder.getInstance().setBinderId(userBinder.getBoardId());
        presenter = new BinderPresenterImpl();
        presenter.bindData(userBinder);
        presenter.bindView(this);
    }

    /**
     * Currently only logs, although onActivityCreated and onBindersUpdated both call it.
     */
    private void updateTabs() {
        Log.d(TAG, "updateTabs: ");
    }

    @Override
    public boolean handleBackPressed() {
        boolean handled = false;
        // First to give sub fragment a chance to handle the back event
        switch (selectedTab) {
            case TAB_CHAT:
                if (chatFragment != null) {
                    handled = chatFragment.dismissPopups();
                }
                break;
            case TAB_FILES:
                if (filesFragment != null) {
                    handled = filesFragment.hasAddFileControl();
                }
                break;
            case TAB_ACTIONS:
                if (actionsFragment != null) {
                    handled = actionsFragment.closeImportPanelIfShown();
                }
                break;
        }

        Fragment fragment = FragmentDialogs.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (fragment != null && !fragment.isHidden()) {
            FragmentDialogs.hideFragment(getChildFragmentManager(), fragment, R.anim.SLIDE_OUT);
            handled = true;
        }
        return handled;
    }

    private void onContentLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in the top edge refreshes LayoutUtils; changes in width or height alone do
        // not.
        if (top != oldTop) {
            LayoutUtils.refresh();
        }
    }

    /**
     * @return true Should exit current page if current binder is deleted. Default is true.
     */
    private boolean shouldFinishOnDeleted() {
        // Defaults to true when there are no arguments or no finish_on_deleted key.
        Bundle args = getArguments();
        if (args == null) {
            return true;
        } else {
            return args.getBoolean("finish_on_deleted", true);
        }
    }

    /**
     * @return true Should show the Actions tab.
     */
    private boolean shouldShowActionsTab() {
        // The tab is hidden when BinderUtil marks actions hidden for this binder. Otherwise it
        // needs an online connection and MeetRoleChecker's permission.
        if (userBinder != null && BinderUtil.isActionsHidden(userBinder)) {
            return false;
        }
        final boolean isOffline = MepCoreManager.getInstance().getSessionManager().getConnectionManager().isOffline();
        return !isOffline && MeetRoleChecker.isMeetAllowed();
    }

    /**
     * @return true Should show the Files tab.
     */
    private boolean shouldShowFilesTab() {
        // ACD binders never get a files tab. Otherwise the tab needs chat to be enabled, with a
        // null chatState counting as enabled, plus MeetRoleChecker's permission.
        if (userBinder != null && userBinder.isAcd()) {
            return false;
        }
        boolean isChatEnabled = chatState != null ? chatState.isChatEnabled() : true;
        return isChatEnabled && MeetRoleChecker.isMeetAllowed();
    }

    /**
     * Only ASCII digits match, with no sign and no spaces. Example: "42" is true, while "-3" and
     * "4a" are false; null and "" are false before the regex runs.
     */
    private boolean isNumeric(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return value.matches("[0-9]+");
    }

    private void showFeedNotFound(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.feed_not_found_title)
                .setMessage(R.string.feed_not_found_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The tab is found by its tag. If it is already selected, TabLayout reports a reselect
     * instead, and onTabReselected does nothing.
     */
    public void selectTab(int tabPosition) {
        if (tabLayout != null) {
            TabLayout.Tab tab = findTabByPosition(tabPosition);
            if (tab != null) {
                tabLayout.selectTab(tab);
            }
        }
    }

    /**
     * When the desired tab is already selected, for example added with selected=true in
     * onViewCreated, selecting it again would only reselect, so its fragment is shown directly.
     * Otherwise selecting the tab fires onTabSelected. If no tab carries the tag, nothing happens.
     */
    private void selectInitialTab() {
        Log.i(TAG, "The initial selected tab is: {}", selectedTab);
        // With no tab selected the position is -1, and getTabAt returns null for it, so the code
        // goes on to the lookup path.
        int currentTabPos = tabLayout.getSelectedTabPosition();
        TabLayout.Tab currentTab = tabLayout.getTabAt(currentTabPos);
        if (currentTab != null && Integer.valueOf(selectedTab).equals(currentTab.getTag())) {
            showTabFragment(selectedTab);
            return;
        }
        TabLayout.Tab tab = findTabByPosition(selectedTab);
        if (tab != null) {
            tabLayout.selectTab(tab);
        }
    }

    /**
     * Returns the first tab whose Integer tag equals the TAB_* value, or null if there is none.
     */
    private TabLayout.Tab findTabByPosition(int position) {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && Integer.valueOf(position).equals(tab.getTag())) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * Opens without the keyboard. The result is always false, because openItemDetail always
     * returns false.
     */
    public boolean openItem(final TaskEntity item) {
        return openItemDetail(item, false);
    }

    public boolean openItemDetail(final TaskEntity item, final boolean bOpenKeyboard) {
        // Every item first posts a code-108 Payload carrying arg_start_from_tag=2. A fresh bundle
        // is then used for navigation, so that tag does not leak into it.
        Payload payload = new Payload(108);
        payload.setData(item);
        Bundle extras = new Bundle();
        extras.putInt("arg_start_from_tag", 2);
        payload.setExtras(extras);
        EventBus.getDefault().post(payload);

        extras = new Bundle();
        if (item instanceof Todo) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom((Todo) item);
            extras.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO));
            extras.putBoolean("extra_need_clear_focus_for_edittext", true);
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), TodoDetailsFragment.class.getName(), extras, "TodoDetailsFragment");
        } else if (item instanceof FeedEntry) {
            BinderFlowVO flowVO = new BinderFlowVO();
            FeedEntry flow = (FeedEntry) item;
            flowVO.copyFrom(flow);
            extras.putParcelable("BinderFlowVO", ParcelUtils.wrap(flowVO));
            Navigator.navigateToFlowWithFlags(getHostActivity(), flow, false, bOpenKeyboard);
        }

        return false;
    }


    @Override
    public void handleItemOpen(final TaskEntity item, boolean forceOpen) {
        if (chatController != null && chatController.getTodoStream() != null) {
            chatController.getTodoStream().onEvent(null, new TodoImpl(item));
        }else {
            // open item detail
            openItemDetail(item, forceOpen);
        }
    }

    /**
     * Makes at most one instance per tab and returns the same one afterwards. Files, actions and
     * meets all receive this fragment's own arguments Bundle.
     */
    protected Fragment createTabFragment(int page) {
        Fragment fragment = null;
        switch (page) {
            case TAB_CHAT:
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    Bundle args = getArguments();
                    // args is this fragment's own Bundle, so the feed is written into it and the
                    // id consumed. Example: "abc" becomes a BinderFeedVO and is cleared here,
                    // while "42" stays pending for the openEntity path.
                    if (pendingFeedId != null && !isNumeric(pendingFeedId)){
                        BinderFeedVO feedVO = new BinderFeedVO();
                        feedVO.setItemId(pendingFeedId);
                        feedVO.setObjectId(userBinder.getBoardId());
                        args.putParcelable("BinderFeedVO", ParcelUtils.wrap(feedVO));
                        pendingFeedId = null;
                    }
                    chatFragment.setArguments(args);
                    Log.i(TAG, "First time to init chat fragment");
                }
                // Each fragment is marked visible each time it is returned, including reuse. Chat
                // also gets its delegate set again.
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                fragment = chatFragment;
                break;
            case TAB_FILES:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;
            case TAB_ACTIONS:
                if (actionsFragment == null) {
                    actionsFragment = new ActionsFragment();
                    actionsFragment.setArguments(getArguments());
                }
                actionsFragment.setUserVisibleHint(true);
                fragment = actionsFragment;
                break;
            case TAB_MEETS:
                Log.i("###", "getFragment: mMeetsFragment={}", meetsFragment);
                if (meetsFragment == null) {
                    meetsFragment = new MeetsFragment();
                    meetsFragment.setArguments(getArguments());
                }
                meetsFragment.setUserVisibleHint(true);
                fragment = meetsFragment;
                break;

        }
        return fragment;
    }

    /**
     * Open a flow detail page.
     *
     * @param flow The flow to open
     */
    public void openFlowDetail(FeedEntry flow) {
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        Navigator.navigateToFlowKeyboard(getContext(), flow, false);
    }


    /**
     * Before onBindersReady the id is only stored. Afterwards a numeric id is looked up as a feed
     * sequence, and any other id is posted as a Feed entity with code 128, without sticky.
     */
    public void scrollToFeed(String feedId) {
        Log.d(TAG, "scrollToFeed(), feedId={}", feedId);
        if (!bindersReady){
            pendingFeedId = feedId;
            return;
        }
        pendingFeedId = null;
        if (isNumeric(feedId)){
            openEntity("feed", Long.parseLong(feedId));
        } else {
            Entity entity = new Feed();
            entity.setId(feedId);
            entity.setBoardId(userBinder.getBoardId());
            Payload payload = new Payload(entity, 128);
            EventBus.getDefault().post(payload);
        }
    }

    /**
     * Deferred like scrollToFeed. A non-numeric id opens a BinderPage with that id in this binder.
     */
    public void openPageById(String pageId) {
        if (!bindersReady) {
            pendingPageId = pageId;
            return;
        }
        pendingPageId = null;
        if (isNumeric(pageId)) {
            openEntity("page", Long.parseLong(pageId));
        } else {
            BinderPage page = new BinderPage();
            page.setId(pageId);
            page.setBoardId(userBinder.getBoardId());
            openPage(page);
        }

    }

    /**
     * A non-numeric file id is opened as a BinderPage, the same way openPageById treats a page id.
     */
    public void openFileById(String fileId) {
        if (!bindersReady) {
            pendingFileId = fileId;
            return;
        }
        pendingFileId = null;
        if (isNumeric(fileId)) {
            openEntity("file", Long.parseLong(fileId));
        } else {
            BinderPage page = new BinderPage();
            page.setId(fileId);
            page.setBoardId(userBinder.getBoardId());
            openPage(page);
        }
    }

    public void openTodoById(String todoId) {
        if (!bindersReady) {
            pendingTodoId = todoId;
            return;
        }
        pendingTodoId = null;
        if (isNumeric(todoId)) {
            openEntity("todo", Long.parseLong(todoId));
        } else {
            Todo todo = new Todo();
            todo.setId(todoId);
            todo.setBoardId(userBinder.getBoardId());
            openTodo(todo);
        }
    }
    @Override
    public void openSignature(SignDocument signDocument) {
        // requireActivity throws when the fragment is not attached.
        Navigator.navigateToSignDetail(requireActivity(), userBinder.getBoardId(), signDocument);
    }

    /**
     * Deferred like the other open-by-id methods. A numeric id becomes a signature sequence
     * lookup.
     */
    public void openSignatureById(String signId) {
        if (!bindersReady) {
            pendingSignatureId = signId;
            return;
        }
        pendingSignatureId = null;
        if (isNumeric(signId)) {
            openEntity("signature", Long.parseLong(signId));
        } else {
            SignDocument signDocument = new SignDocument();
            signDocument.setId(signId);
            signDocument.setBoardId(userBinder.getBoardId());
            openSignature(signDocument);
        }
    }

    @Override
    public void onBackRequested() {
        // The chat reset signal takes precedence. The host is finished only when it is valid, not
        // already finishing, and finish_on_deleted allows it.
        if (chatController != null && chatController.getResetSignal() != null) {
            chatController.getResetSignal().onValue(null);
        } else if (DialogUtils.isContextValid(getHostActivity()) && !getHostActivity().isFinishing() && shouldFinishOnDeleted()) {
            getHostActivity().finish();
        }
    }

    @Override
    public void exitIfPossible() {
        if (DialogUtils.isContextValid(getHostActivity())) {
            getHostActivity().finish();
        }
    }

    /**
     * Once onCreateView has made the theme wrapper, every getContext caller, such as toasts,
     * dialogs and broadcasts, gets the themed context.
     */
    @Override
    public Context getContext() {
        if (themeWrapper != null) {
            return themeWrapper;
        }

        return super.getContext();
    }

    @Override
    public void onBindersReady() {
        bindersReady = true;
        if (pendingFeedId != null) {
            scrollToFeed(pendingFeedId);
        }
        if (pendingPageId != null) {
            openPageById(pendingPageId);
        }
        if (pendingFileId != null) {
            openFileById(pendingFileId);
        }
        if (pendingTodoId != null) {
            openTodoById(pendingTodoId);
        }
        if (pendingSignatureId != null) {
            openSignatureById(pendingSignatureId);
        }
    }

    @Override
    public void onBinderUpToDate() {
        // With the warning flag set, the delayed retry is cancelled and the feed retried at once.
        // Since binderUpToDate is now true, a second not-found shows the dialog instead of
        // scheduling another retry.
        binderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");
        if (getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false)) {
            ThreadHelper.cancel(scrollToFeedTask);
            if (pendingFeedId != null) {
                scrollToFeed(pendingFeedId);
            }
        }
    }

    @Override
    public void onInviteFailed(int errorCode, String errorMessage) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, errorMessage);
    }

    @Override
    public void switchToTab(final int tabId) {
        Log.d(TAG, "switchToTab: tabIndex={}", tabId);
        selectTab(tabId);
    }

    /**
     * Send broadcast if the open action fails.
     */
    @Override
    public void notifyFeedNotFound(long feedSequence) {
        // These use the keys objectType and objectSequence, not the type key that openEntity
        // reads. Meet binders with both values set load the object directly; every other case
        // broadcasts the failed sequence.
        String objectType = getArguments().getString("objectType", "");
        long objectSequence = getArguments().getLong("objectSequence", 0);
        boolean loadObject = userBinder != null && userBinder.isMeet() && !TextUtils.isEmpty(objectType)
                && objectSequence != 0;
        if (loadObject){
            loadObject(objectType, objectSequence);
        } else {
            Intent it = new Intent("action_feed_not_found");
            it.putExtra("entity_sequence", feedSequence);
            BroadcastSender.getInstance(getContext()).sendBroadcast(it);


            boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
            Log.d(TAG, "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}", showFeedNotFoundWarning, binderUpToDate, scrollToFeedTask.isDone());
            // The warning only shows once the binder data is up to date. Before that, the sequence
            // is kept as pendingFeedId and scrollToFeedTask retries after 20 seconds, unless
            // onBinderUpToDate retries first and cancels it. Example: sequence 42 becomes "42",
            // which is numeric, so the retry calls openEntity("feed", 42).
            if (showFeedNotFoundWarning) {
                if (binderUpToDate) {
                    showFeedNotFound(getContext());
                } else if (!scrollToFeedTask.isDone()) { // binder data is not up to date, open feed logic will be re-executed in onBinderUpToDate()
                    pendingFeedId = String.valueOf(feedSequence);
                    ThreadHelper.executeByCpuWithDelay(scrollToFeedTask, 20, TimeUnit.SECONDS);
                }
            }
        }

    }

    @Override
    public void onModuleChanged(String module, boolean isVisible) {
        // An empty module reaches both fragments, "FILES" reaches only files, and "CHAT" only
        // updates the chat voice button.
        Log.d(TAG, "showAddButton: module={}, show={}", module, isVisible);
        if (filesFragment != null && (TextUtils.isEmpty(module) || TextUtils.equals(module, "FILES"))) {
            filesFragment.onModuleChanged(module, isVisible);
        }
        if (chatFragment != null && (TextUtils.isEmpty(module) || TextUtils.equals(module, "CHAT"))) {
            chatFragment.updateVoiceButton(isVisible);
        }
    }

    /**
     * An empty type loads nothing. The loader is released on success, on error and in onDestroy.
     * A null result shows a non-cancelable not-found dialog while the fragment is attached.
     */
    private void loadObject(String type, long sequence){
        if (TextUtils.isEmpty(type)){
            return;
        }
        // The loader is stored before loadBinder runs, so its callbacks can release it through
        // cancelScrollTask.
        scrollTask = new BinderLoader(userBinder.getBoardId(), type, sequence, new ResultCallback<Entity>() {
            @Override
            public void onSuccess(Entity object) {
                cancelScrollTask();
                // The isAdded check matters because the result may arrive after detach, when
                // requireContext would throw.
                if (object == null && isAdded()) {
                    new AlertDialogBuilder(requireContext())
                            .setTitle(getString(app.res.R.string.item_not_found_title))
                            .setMessage(app.res.R.string.item_not_found_message)
                            .setCancelable(false)
                            .setPositiveButton(app.res.R.string.ok, null)
                            .show();

                }
            }

            @Override
            public void onError2(int code, String message) {
                cancelScrollTask();
            }

        });
        scrollTask.loadBinder();
    }

    /**
     * Nulling the field after release makes repeated calls, such as onSuccess followed by
     * onDestroy, do nothing.
     */
    private void cancelScrollTask(){
        if (scrollTask != null){
            scrollTask.release();
            scrollTask = null;
        }
    }
}
