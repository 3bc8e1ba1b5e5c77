/*
 * Builds a dashboard screen from one inflated layout. The presenter shows, hides, fills and
 * reorders its sections: team chats, groups, flows, meetings, quick links, live chat, service
 * requests, feeds and inbox. onCreate creates the presenter, the adapters and the activity-scoped
 * view model. onViewCreated binds every view first, then attaches the presenter and registers the
 * status callbacks and view-model observer, which onDestroyView removes again. Data arrives
 * through the show* callbacks. showNotifications sets section order, and showFavoriteBinders
 * drives an animated ongoing-meeting card whose list also feeds the join picker. Two lazily built,
 * indefinite snackbars report send progress and network state.
 */
package com.belrazo.mepsdk.dashboard;

import app.interactor.AppContext;

import badges.BadgeManager;

import branding.OrgBranding;

import broadcast.BroadcastSender;

import app.workflow.Callback;

import theme.ColorUtils;

import feed.FeedContract;

import app.binder2.MepCoreManager;

import app.livechat.MEPClientDelegate;

import app.dialog.AlertDialogBuilder;

import app.util.BrowserUtils;
import app.util.AppUtils;
import app.util.MeetUtil;

import app.actionitems.AppItem;
import app.actionitems.BinderInfo;
import app.actionitems.BinderListViewModel;
import app.actionitems.ChatSearchFragment;
import app.actionitems.FlowListAdapter;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import home.HomePresenter;
import home.MeetingListFragment;
import app.actionitems.RelationItem;
import app.actionitems.RelationState;
import home.TeamListAdapter;

import app.meet3.MeetParticipant;

import meet.session.MeetManager;

import app.model2.BoardCollaborator;
import app.model2.Feed;
import model.LiveChatItem;
import app.model2.UserBinder;
import app.model2.UserRelation;

import mvp.BaseMvpFragment;

import app.media2.BinderLauncher;
import app.media2.DisplayNames;

import parcel.ParcelUtils;

import app.interactor.MyProfileInteractorImpl;

import app.res.MEPClient;
import app.res.R;
import app.interactor.AppContext;

import app.settings.AppSettings;

import spans.SpanColor;

import app.core.UserModel;

import widgets.ButtonColors;
import widgets.ChipColors;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.Navigator;
import app.res.ToastUtils;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.sr.SRLayout;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

/**
 * Acts both as the presenter's view and as the click listener for its own rows, the recent-binder
 * items, the quick links and the feed entries. Callbacks from all of these sources arrive on the
 * main thread of this one instance and share its fields.
 */
public class DashboardFragment extends BaseMvpFragment<HomePresenter> implements DashboardView, View.OnClickListener,
        RecentBindersAdapter.OnItemClickListener, QuickLinkAdapter.OnQuickLinkClickListener,
        FeedSection.OnFeedClickListener {

    public static final String TAG = "d";

    /**
     * Its height is reported to heightListener when needsHeightListener is set. Otherwise it only
     * receives the surface background color in onViewCreated.
     */
    private View contentView;
    /**
     * Vertical parent of the reorderable sections. showNotifications and reorderContentViews
     * remove and re-add its children, so the child order here is the on-screen order, and
     * findVisibleSection reads it top to bottom.
     */
    private LinearLayout contentContainer;

    private ConstraintLayout chatEntryLayout;
    private ACDLayout acdLayout;
    private SRLayout srLayout;
    private InboxLayout inboxLayout;

    private View introSpace;
    private View introCard;
    private TextView introText;
    /**
     * Written to the saved state under "intro_card_got_it" and read back in onCreate, so a card
     * the user dismissed stays hidden after the fragment is recreated.
     */
    private boolean introCardDismissed;

    private ConstraintLayout teamLayout;
    private View myTeamRow;
    private View groupRow;
    private View groupSection;
    private RecyclerView dashboardList;
    /**
     * Card-style chat list shown in dashboardList. Created in onCreate, before any view exists, so
     * its click callbacks go through getHostActivity() rather than view references.
     */
    private ChatListAdapter dashboardAdapter;
    private RecyclerView teamList;
    private TeamListAdapter teamAdapter;
    private FlowListAdapter binderAdapter;

    private TextView teamCountText;
    private ExUnreadBadgeTextView teamBadge;
    private TextView groupCountText;
    private TextView groupTitleView;
    private TextView teamTitleView;
    private TextView flowTitleView;
    private ImageView groupIcon;
    private ImageView unreadIcon;
    private ExUnreadBadgeTextView groupBadge;
    private ExUnreadBadgeTextView flowBadge;

    private RecyclerView binderList;
    /**
     * Backs the horizontal feedList. The presenter replaces, appends, removes or updates its items
     * through showRecentBinders, showArchivedBinders, showBinderUpdates and showUpdatedBinders.
     */
    private RecentBindersAdapter feedAdapter;
    private EmptyRecyclerView feedList;
    private LinearLayout transactionLayout;
    private View moreMeetingsRow;
    private ImageView avatarView;
    private View emptyView;
    private View emptyStateView;
    private View welcomeView;
    private TextView headerText;
    private TextView userNameText;

    private TextView attachmentHeader;

    // On-going meetings
    private ConstraintLayout ongoingMeetLayout;
    private TextView ongoingMeetTitle;
    private TextView ongoingMeetSubtitle;
    private TextView meetingTitleView;
    private ImageView cardImage;
    private View pulseCardView;
    private AnimatorSet pulseAnimator;
    private AlertDialog dialog;
    /**
     * Position in ongoingMeets picked in the join dialog. showOngoingMeetPicker resets it to 0 to
     * match the preselected entry, and onOngoingMeetJoinClicked reads it.
     */
    private int selectedMeetIndex = 0;
    /**
     * The last list given to showFavoriteBinders. It stays null until that first call, and the
     * join click, the picker and onResume all test it for null or empty before use.
     */
    private List<UserBinder> ongoingMeets;

    // Snackbar to show transaction progress
    private Snackbar transactionSnackbar;
    private ImageView processIcon;
    private TextView processRetryButton;
    private TextView progressText;
    private ProgressLineView progressLine;
    /**
     * Built on the first setNetworkProgressVisible call, together with networkProgress.
     * dismissNetworkSnackbar does nothing while it is still null.
     */
    private Snackbar networkSnackbar;
    private ProgressBar networkProgress;

    private ImageView profileImage;
    private View profileImageContainer;
    private ConstraintLayout summaryLayout;
    private View summaryDivider;
    private TextView summaryCountText;
    private TextView summaryUnreadText;

    private YourFeedLayout yourFeedLayout;

    private QuickLinkLayout quickLinkLayout;

    private View meetingSection;
    private ConstraintLayout flowLayout;

    private BinderListViewModel dashboardViewModel;
    /**
     * Height last passed to the listener. It starts at 0, so the first layout with a non-zero
     * height always produces a callback.
     */
    private int lastHeight = 0;
    private HeightListener heightListener;
    /**
     * Set in showNotifications when the team item is customized. From then on updateTeamSection
     * keeps the placeholder text instead of writing member counts.
     */
    private boolean teamCountIsPlaceholder = false;

    /**
     * Kept in a field so the same listener instance is the one registered on contentView's tree
     * observer.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayoutChanged;

    /**
     * Decided in onCreate: true only on non-tablet devices whose theme lacks the dashboard header
     * background drawable.
     */
    private boolean needsHeightListener = false;

    /**
     * Interface for height change listener.
     */
    public interface HeightListener {
        /**
         * Notify the height of the dashboard content has changed
         * @param height - height now
         */
        void onHeightChanged(int height);
    }

    /**
     * Update changed height value.
     */
    private void reportHeightChange() {
        // Compares against lastHeight so repeated layout passes at the same size stay silent. For
        // example, heights 0 → 640 → 640 → 600 give exactly two callbacks, with 640 and then 600.
        int currentHeight = contentView.getHeight();
        if ((lastHeight != currentHeight)) {
            lastHeight = currentHeight;
            // The field is copied into a local before the null check, so the null test and the
            // call both use the same reference.
            HeightListener heightListener = this.heightListener;
            if (heightListener != null) {
                heightListener.onHeightChanged(currentHeight);
            }
        }
    }

    /**
     * The listener only hears about changes after it is set. If the height has already settled, no
     * callback comes until the height changes again.
     */
    public void setHeightListener(HeightListener listener) {
        heightListener = listener;
    }

    /**
     * Shared by the recording-status and call-status observables. Whichever one fires, the whole
     * chat list is redrawn so row buttons reflect the new call or recording state.
     */
    private Observable.OnPropertyChangedCallback dataChangeCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Notifications from any other observable are ignored.
            if (sender == MEPClient.getRecordingStatusLiveData() || sender == MEPClient.getCallStatusLiveData()) {
                dashboardAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, which binds it to the looper of the thread
     * that creates the fragment. Any message it handles hides the transaction snackbar. showCounts
     * queues what=0 messages, and the retry click removes them.
     */
    @SuppressLint("HandlerLeak")
    Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissTransactionSnackbar();
        }
    };

    /**
     * Reacts to the view model's visible binders. The summary count comes from the list size, but
     * the unread figure comes from the view model's stats. For example, 3 binders with 2 unread
     * show the plural summary for 3, the divider, and the unread text for 2. A null or empty list
     * hides the summary.
     */
    private Observer<List<UserBinder>> ongoingObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(List<UserBinder> binders) {
            if (binders != null && binders.size() > 0) {
                summaryLayout.setVisibility(View.VISIBLE);
                summaryCountText.setText(getResources()
                        .getQuantityString(R.plurals.summary_binders, binders.size(), binders.size()));
                int unreadCount = dashboardViewModel.getStats().getUnreadCount();
                if (unreadCount > 0) {
                    summaryDivider.setVisibility(View.VISIBLE);
                    summaryUnreadText.setText(AppContext.getFormattedString(R.string.unread_count_summary, unreadCount));
                } else {
                    summaryDivider.setVisibility(View.GONE);
                }
            } else {
                summaryLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The intro and welcome flags are stored only when true. When absent, the getBoolean defaults
     * in shouldShowIntroCard and hasWelcomeMessage read them as false. The embeddable flag is
     * always written.
     */
    public static DashboardFragment newInstance(boolean showIntroCard, boolean showWelcomeMsg, boolean embeddable) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        if (showIntroCard) {
            args.putBoolean("show_intro_card", true);
        }
        if (showWelcomeMsg) {
            args.putBoolean("show_welcome_msg", true);
        }
        args.putBoolean("embeddable_fragment", embeddable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        if (savedInstanceState != null) {
            introCardDismissed = savedInstanceState.getBoolean("intro_card_got_it");
        }

        // The presenter is created here, but attachView waits for onViewCreated, because callbacks
        // touch view fields that are only bound there.
        presenter = new DashboardPresenter();
        presenter.initialize(null);

        dashboardAdapter = new ChatListAdapter(getHostActivity(), new ChatListAdapter.OnChatClickListener() {
            @Override
            public void onItemClick(UserRelation data) {
                // The chat screen opens only after the profile fetch calls back. The lambda
                // returns null because its callback type requires a return value.
                MyProfileInteractorImpl.getInstance()
                                       .fetchProfile(myProfile -> {
                                           Intent intent = OpenChat.ChatActivity.startIntentForRelation(getHostActivity(), data);
                                           startActivity(intent);
                                           return null;
                                       });
            }

            @Override
            public void onButtonClick(UserBinder binder, UserRelation user) {
                startAudioCall(binder, user);
            }
        }, ChatListAdapter.LayoutStyle.CARD);

        teamAdapter = new TeamListAdapter(getHostActivity());

        binderAdapter = new FlowListAdapter(getHostActivity());
        feedAdapter = new RecentBindersAdapter(getHostActivity(), this);

        // Tablets keep needsHeightListener false. On phones it becomes true only when the header
        // background drawable is missing.
        if (!DialogUtils.isTablet(getHostActivity())) {
            needsHeightListener = !DialogUtils.hasDrawable(getContext(), R.drawable.dashboard_header_background);
        }

        // Scoped to the host activity, so every fragment in that activity gets the same
        // BinderListViewModel instance.
        dashboardViewModel = new ViewModelProvider(getHostActivity()).get(BinderListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embeddable mode the inflater is cloned with a theme wrapper built from the
        // organization theme. Theme attributes in the layout then resolve against that theme
        // rather than the host's, and getContext() later returns this wrapper through rootView.
        if (isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            rootView = inflater.cloneInContext(new ContextThemeWrapper(requireContext(),
                    themeRes)).inflate(R.layout.fragment_dashboard, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        // Binds every view before presenter.attachView runs further down, so presenter callbacks
        // made during attach find the fields set. Observers are registered last for the same
        // reason.
        contentContainer = (LinearLayout) view.findViewById(R.id.content_container);
        headerText = (TextView) view.findViewById(R.id.text_header);
        int primaryColor = DialogUtils.getPrimaryColor(requireContext(), 0);
        headerText.setTextColor(primaryColor);
        // One flag controls the greeting header, the welcome block and the visibility of
        // contentView together.
        boolean showWelcome = hasWelcomeMessage();
        headerText.setVisibility(showWelcome ? View.VISIBLE : View.GONE);
        userNameText = (TextView) view.findViewById(R.id.text_user_name);
        userNameText.setTextColor(primaryColor);
        userNameText.setText(DisplayNames.userDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        welcomeView = view.findViewById(R.id.ll_welcome);
        welcomeView.setVisibility(showWelcome ? View.VISIBLE : View.GONE);
        contentView = view.findViewById(R.id.content_layout);
        // Either height reporting through the global layout listener or a plain surface background
        // is applied, never both.
        if (needsHeightListener) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            contentView.setBackgroundColor(DialogUtils.getSurfaceColor(requireContext(), 0));
        }
        contentView.setVisibility(showWelcome ? View.VISIBLE : View.GONE);
        ongoingMeetLayout = (ConstraintLayout) view.findViewById(R.id.layout_join_meet);
        ongoingMeetLayout.setOnClickListener(this);
        ongoingMeetTitle = (TextView) view.findViewById(R.id.text_title);
        ongoingMeetSubtitle = (TextView) view.findViewById(R.id.text_subtitle);
        chatEntryLayout = view.findViewById(R.id.include_entry);
        chatEntryLayout.setOnClickListener(this);
        acdLayout = (ACDLayout) view.findViewById(R.id.acd_layout);
        // The live-chat section starts visible only if the organization settings enable it.
        // showNotifications may later detach it from the container entirely.
        acdLayout.setVisibility(MepCoreManager.getInstance().getSessionManager().getOrgSettings().isAcdEnabled()
                ? View.VISIBLE : View.GONE);
        acdLayout.setOnClickListener(this);
        srLayout = view.findViewById(R.id.sr_layout);
        inboxLayout = view.findViewById(R.id.inbox_layout);
        dashboardList = view.findViewById(R.id.rv_dashboard);
        dashboardList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        dashboardList.setAdapter(dashboardAdapter);
        // Hidden until showPages receives chats in team-section mode.
        dashboardList.setVisibility(View.GONE);
        // Must run here because showNotifications, showPages and updateInboxHeader all dereference
        // introCard.
        setupIntroCard(view);
        teamLayout = (ConstraintLayout) view.findViewById(R.id.team_layout);
        myTeamRow = view.findViewById(R.id.rl_my_team);
        myTeamRow.setOnClickListener(this);
        myTeamRow.setVisibility(View.GONE);
        teamCountText = (TextView) view.findViewById(R.id.text_team_count);
        teamBadge = (ExUnreadBadgeTextView) view.findViewById(R.id.badge_team);
        introSpace = view.findViewById(R.id.space_intro);
        teamTitleView = view.findViewById(R.id.title_team);
        // the team section's own title, until a customized team item (showNotifications) names it
        updateTeamTitle();
        teamList = view.findViewById(R.id.rv_team);
        teamList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        teamList.setAdapter(teamAdapter);
        groupRow = view.findViewById(R.id.rl_all_groups);
        groupRow.setOnClickListener(this);
        groupCountText = view.findViewById(R.id.text_group_count);
        groupBadge = (ExUnreadBadgeTextView) view.findViewById(R.id.badge_group);
        groupSection = view.findViewById(R.id.binder_list_layout);
        groupTitleView = view.findViewById(R.id.title_group);
        groupIcon = view.findViewById(R.id.icon_check);
        unreadIcon = view.findViewById(R.id.icon_unread);
        meetingSection = view.findViewById(R.id.layout_meetings);
        emptyView = view.findViewById(R.id.empty_view);
        feedList = view.findViewById(R.id.rv_feed);
        // A horizontal strip. emptyView is handed to the EmptyRecyclerView to show when the
        // adapter has nothing.
        feedList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        feedList.setAdapter(feedAdapter);
        feedList.setEmptyView(emptyView);
        meetingTitleView = view.findViewById(R.id.title_meetings);
        cardImage = view.findViewById(R.id.img_card);
        pulseCardView = view.findViewById(R.id.img_pulse);
        view.findViewById(R.id.btn_view_all).setOnClickListener(this);
        transactionLayout = (LinearLayout) view.findViewById(R.id.attachment);
        transactionLayout.setOnClickListener(this);
        attachmentHeader = (TextView) view.findViewById(R.id.header_sent_attachments);
        flowLayout = view.findViewById(R.id.layout_flow);
        binderList = view.findViewById(R.id.rv_binders);
        binderList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        binderList.setAdapter(binderAdapter);
        flowTitleView = view.findViewById(R.id.title_flow);
        moreMeetingsRow = view.findViewById(R.id.layout_more);
        moreMeetingsRow.setOnClickListener(this::onMoreMeetingsClicked);
        flowBadge = view.findViewById(R.id.badge_flow);
        // The flow, group and group-row views start hidden. showBindersPage and showBindersRange
        // reveal them once data arrives.
        flowLayout.setVisibility(View.GONE);
        groupSection.setVisibility(View.GONE);
        groupRow.setVisibility(View.GONE);
        avatarView = view.findViewById(R.id.img_logo);
        BrowserUtils.loadLogo(avatarView, AppContext.getAppContext());
        avatarView.setOnClickListener(this);
        // The logo is hidden when AppSettings reports isAllowed() as true and shown otherwise.
        avatarView.setVisibility(AppSettings.getInstance().isAllowed() ? View.GONE : View.VISIBLE);
        quickLinkLayout = view.findViewById(R.id.quick_link_layout);
        quickLinkLayout.setOnActionClickListener(this);
        yourFeedLayout = view.findViewById(R.id.your_feeds_layout);
        yourFeedLayout.setListener(this);
        emptyStateView = view.findViewById(R.id.empty_state);
        profileImage = view.findViewById(R.id.profile_image);
        profileImageContainer = view.findViewById(R.id.summary_left);
        summaryLayout = (ConstraintLayout) view.findViewById(R.id.include_entry);
        summaryCountText = view.findViewById(R.id.text_summary_count);
        summaryDivider = view.findViewById(R.id.summary_divider);
        summaryUnreadText = view.findViewById(R.id.text_summary_unread);

        // With no notification manager this flag defaults to true. The meeting section is then
        // shown only if both this flag and the organization's meeting setting are true; for
        // example, manager absent and meetings disabled gives GONE.
        boolean meetEnabled = MepCoreManager.getInstance().getNotificationManager() != null
                ? MepCoreManager.getInstance().getNotificationManager().isEnabled() : true;
        boolean meetingEnabled = MepCoreManager.getInstance().getSessionManager().getOrgSettings().isMeetingEnabled();
        if (meetingSection != null) {
            meetingSection.setVisibility(meetEnabled && meetingEnabled ? View.VISIBLE : View.GONE);
        }
        if (presenter != null) {
            presenter.attachView(this);
        }

        // Both callbacks are removed again in onDestroyView. These observables are not
        // lifecycle-aware, so the removal is what stops them from calling into a destroyed view.
        MEPClient.getRecordingStatusLiveData().addOnPropertyChangedCallback(dataChangeCallback);
        MEPClient.getCallStatusLiveData().addOnPropertyChangedCallback(dataChangeCallback);
        // Bound to the view lifecycle owner and also removed explicitly in onDestroyView.
        dashboardViewModel.getVisibleBinders().observe(getViewLifecycleOwner(), ongoingObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resolves the brand color attribute from the theme, falling back to 0 when it is missing.
        // The result is written into static color fields of three helper classes, so the value is
        // shared process-wide and the last dashboard to run this sets it.
        int color = ColorUtils.resolveColor(requireContext(), R.attr.brand_color, 0);
        SpanColor.color = color;
        ChipColors.color = color;
        ButtonColors.color = color;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 133 with RESULT_OK is handled. data is dereferenced without a check,
        // so an OK result must carry an Intent. While a meeting is already running, only a status
        // alert is shown and the result is dropped.
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            Bundle args = data.getExtras();
            boolean joinMeet = data.getBooleanExtra("join_meer_flag", false);
            if (LiveMeetManager.isMeetInProgress()) {
                MeetUtil.showMeetStatusAlert(joinMeet);
                return;
            }
            handleCalendarMeetResult(args, joinMeet);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Refreshes the time-based greeting on every resume, then lets the presenter refresh and
        // close its dialog.
        headerText.setText(AppUtils.getGreeting());
        if (presenter != null) {
            presenter.onResume();
            presenter.dismissDialog();
        }
        BadgeManager.getInstance().refresh();
        if (ongoingMeets != null && !ongoingMeets.isEmpty()) {
            // Re-renders the ongoing-meeting card after the resume finishes. The subtitle depends
            // on whether the single meet is the current one, and that can change while the screen
            // was away.
            new Handler(Looper.getMainLooper()).post(this::refreshOngoingMeets);
        }
    }

    @Override
    public void refreshChats() {
        dashboardAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before the app context is initialized. Value 1 dismisses the network snackbar,
     * 2 shows it with the spinner hidden, 3 shows it with the spinner, and any other value is
     * ignored.
     */
    @Override
    public void showBadge(int badge) {
        if (!AppContext.isInitialized()) {
            return;
        }
        switch (badge) {
            case 1:
                dismissNetworkSnackbar();
                break;
            case 2:
                setNetworkProgressVisible(false);
                break;
            case 3:
                setNetworkProgressVisible(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Calls the presenter's showContent and showEmptyView hooks each time the fragment pauses.
        super.onPause();
        Log.i(TAG, "onPause");
        if (presenter != null) {
            presenter.showContent();
            presenter.showEmptyView();
        }
    }

    @Override
    public void onDestroyView() {
        MEPClient.getRecordingStatusLiveData().removeOnPropertyChangedCallback(dataChangeCallback);
        MEPClient.getCallStatusLiveData().removeOnPropertyChangedCallback(dataChangeCallback);
        dashboardViewModel.getVisibleBinders().removeObserver(ongoingObserver);
        cancelPulseAnimation();
        pulseAnimator = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds section order from the menu items. The eight sections are first detached, and each
     * recognized item re-inserts its view at index 0, so the last item ends up on top. For
     * example, [team, flow] gives flowLayout, teamLayout, introCard. Sections no item names stay
     * detached, unknown ids are skipped, and item ids must be unique, since adding a view that
     * already has a parent throws.
     */
    public void showNotifications(List<DashboardPresenter.MenuItemData> items) {
        if (items != null) {
            contentContainer.removeView(teamLayout);
            contentContainer.removeView(introCard);
            contentContainer.removeView(flowLayout);
            contentContainer.removeView(quickLinkLayout);
            contentContainer.removeView(acdLayout);
            contentContainer.removeView(srLayout);
            contentContainer.removeView(groupSection);
            contentContainer.removeView(meetingSection);

            for (int i = 0; i < items.size(); i++) {
                DashboardPresenter.MenuItemData item = items.get(i);
                if (item == null) {
                    continue;
                }
                TextView titleView = null;
                switch (item.itemId) {
                    // Each case picks the title view that a customized label will replace. "sr"
                    // sets none, so its label is never applied.
                    case "livechat":
                        contentContainer.addView(acdLayout, 0);
                        titleView = acdLayout.getTitleView();
                        break;
                    case "sr":
                        contentContainer.addView(srLayout, 0);
                        break;
                    case "quicklink":
                        contentContainer.addView(quickLinkLayout, 0);
                        titleView = quickLinkLayout.getTitleView();
                        break;
                    case "flow":
                        contentContainer.addView(flowLayout, 0);
                        titleView = flowTitleView;
                        break;
                    case "team":
                        // The intro card is inserted first and the team layout then goes above it
                        // at index 0, which keeps the card directly under the team section.
                        contentContainer.addView(introCard, 0);
                        contentContainer.addView(teamLayout, 0);
                        titleView = teamTitleView;
                        if (item.customized) {
                            // A customized team item replaces the member count with placeholder
                            // text and sets the flag, so later updateTeamSection calls keep that
                            // text.
                            teamCountText.setText(getString(R.string.my_team_placeholder));
                            teamCountIsPlaceholder = true;
                        } else {
                            updateTeamTitle();
                        }
                        break;
                    case "group":
                        contentContainer.addView(groupSection, 0);
                        titleView = groupTitleView;
                        break;
                    case "meeting":
                        contentContainer.addView(meetingSection, 0);
                        titleView = meetingTitleView;
                        break;
                }
                if (titleView != null && item.customized) {
                    titleView.setText(item.itemLabel);
                }
            }
        }

        // Runs even when items is null. Reordering comes first, so the title and spacing helpers
        // see the final child order when they look for the first visible section.
        reorderContentViews();
        updateSectionTitleVisibility();
        // Applied after updateSectionTitleVisibility, so the team title follows the welcome flag
        // even when the team section is not the top one.
        teamTitleView.setVisibility(!hasWelcomeMessage() ? View.VISIBLE : View.GONE);
        updateIntroSpaceVisibility();
    }

    @Override
    public void showPendingTasks(List<BinderInfo> pendingTasks) {
        if (yourFeedLayout != null) {
            // A null or empty list hides the feed layout rather than showing it empty.
            if (pendingTasks != null && !pendingTasks.isEmpty()) {
                yourFeedLayout.setVisibility(View.VISIBLE);
                yourFeedLayout.setGeneralFeedsData(pendingTasks);
            } else {
                yourFeedLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showAvatar(Bitmap bitmap, boolean visible) {
        // Both a true flag and a bitmap are needed; otherwise the whole avatar container is
        // hidden, not just the image.
        if (visible && bitmap != null) {
            profileImage.setImageBitmap(bitmap);
            profileImageContainer.setVisibility(View.VISIBLE);
        } else {
            profileImageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showChats(List<LiveChatItem> chats) {
        if (acdLayout != null) {
            acdLayout.setACDData(chats);
        }
    }

    @Override
    public void showTasks(List<BinderInfo> taskList) {
        if (yourFeedLayout != null) {
            yourFeedLayout.setTasks(taskList);
        }
    }

    @Override
    public void showTaskList(List<BinderInfo> taskList) {
        if (yourFeedLayout != null) {
            yourFeedLayout.setPendingTasks(taskList);
        }
    }

    @Override
    public void showMessages(List<AppItem> msgItems) {
        if (quickLinkLayout != null) {
            quickLinkLayout.setItems(msgItems);
        }
    }

    @Override
    public void showMessagePage(List<AppItem> msgItems) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateItems(msgItems);
        }
    }

    @Override
    public void showMessageList(List<AppItem> msgItems) {
        // Quick links are shown only when there is at least one item. A null or empty list hides
        // the layout.
        if (quickLinkLayout != null) {
            if (msgItems != null && !msgItems.isEmpty()) {
                quickLinkLayout.setVisibility(View.VISIBLE);
                quickLinkLayout.setQuickLinksData(msgItems);
            } else {
                quickLinkLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showCollectedBinders(Collection<UserBinder> collectedBinders) {
        if (quickLinkLayout != null) {
            quickLinkLayout.removeItems(collectedBinders);
        }
    }

    @Override
    public void showSelectedBinders(Collection<UserBinder> selectedBinders) {
        if (yourFeedLayout != null) {
            yourFeedLayout.setSelectedBinders(selectedBinders);
        }
    }

    @Override
    public void showRemovedBinders(Collection<UserBinder> removedBinders) {
        if (srLayout != null) {
            srLayout.removeBinders(removedBinders);
        }
    }

    @Override
    public void showAddedBinders(Collection<UserBinder> newBinders) {
        if (srLayout != null) {
            srLayout.addBinders(newBinders);
        }
    }

    /**
     * The service-request layout is visible only when the organization enables it and refreshing
     * is true. For example, enabled plus refreshing false gives GONE.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        if (srLayout != null) {
            int visibility = (MepCoreManager.getInstance().getSessionManager().getOrgSettings().isSrEnabled()
                    && refreshing ? View.VISIBLE : View.GONE);
            srLayout.setVisibility(visibility);
        }
    }

    @Override
    public void showStatus(RelationState state) {
        // A null state or a null binder collection leaves the transaction views unchanged. An
        // empty collection hides both the header and the layout.
        if (state != null && state.allBinders != null) {
            if (state.allBinders.isEmpty()) {
                attachmentHeader.setVisibility(View.GONE);
                transactionLayout.setVisibility(View.GONE);
            } else {
                attachmentHeader.setVisibility(View.VISIBLE);
                transactionLayout.setVisibility(View.VISIBLE);

                // A new summary row is inflated on each call and replaces the previous children.
                // It is inflated with no parent, so the root's XML layout params are not applied.
                View layout = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_attachment_summary, null);
                transactionLayout.removeAllViews();
                transactionLayout.addView(layout);

                TextView onlineNum = layout.findViewById(R.id.text_active_num);
                TextView offlineNum = layout.findViewById(R.id.text_inactive_num);
                TextView onlineBinders = layout.findViewById(R.id.text_active);
                TextView offlineBinders = layout.findViewById(R.id.text_inactive);
                ExUnreadBadgeTextView onlineProgress = layout.findViewById(R.id.progress_inactive);
                ExUnreadBadgeTextView offlineProgress = layout.findViewById(R.id.progress_active);
                TextView vendorOfflineNum = layout.findViewById(R.id.text_vendor_inactive_num);
                TextView vendorOnlineNum = layout.findViewById(R.id.text_vendor_active_num);

                // A count of 0 makes the "+N" text INVISIBLE instead of GONE, so the row keeps its
                // space. A count of 4 shows the plus string formatted with 4.
                if (state.offlineCount > 0) {
                    vendorOfflineNum.setText(getString(R.string.plus_, state.offlineCount));
                    vendorOfflineNum.setVisibility(View.VISIBLE);
                } else {
                    vendorOfflineNum.setVisibility(View.INVISIBLE);
                }
                if (state.unreadCount > 0) {
                    vendorOnlineNum.setText(getString(R.string.plus_, state.unreadCount));
                    vendorOnlineNum.setVisibility(View.VISIBLE);
                } else {
                    vendorOnlineNum.setVisibility(View.INVISIBLE);
                }
                // The badges receive totalCount and onlineCount exactly as assigned here.
                onlineProgress.setUnreadCount(state.totalCount);
                offlineProgress.setUnreadCount(state.onlineCount);

                onlineNum.setText(String.valueOf(state.onlineBinders.size()));
                offlineNum.setText(String.valueOf(state.offlineBinders.size()));
                // Singular wording only when the size is exactly 1, so a size of 0 uses the
                // plural.
                onlineBinders.setText(getString(state.onlineBinders.size() == 1 ? R.string.binder : R.string.binders));
                offlineBinders.setText(getString(state.offlineBinders.size() == 1 ? R.string.binder : R.string.binders));
            }
        }
    }

    @Override
    public void showBinder(UserBinder binder) {
        if (binder != null) {
            Bundle args = new Bundle();
            args.putParcelable("call_peer_user", new UserModel(binder.getPeerMember()));
            MeetParticipant participant = new MeetParticipant(binder);
            Navigator.navigateToAudioCall(getContext(), participant, args);
        }
    }

    @Override
    public void showDialog(String actionType, UserBinder binder, BoardCollaborator peer) {
        Log.d(TAG, "navigateToVendorCall: ");
        Bundle args = new Bundle();
        if (peer != null) {
            args.putParcelable("call_peer_user", new UserModel(peer));
        }
        if (binder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        }
        if ("SERVICE_ZOOM".equals(actionType)) {
            Navigator.navigateToZoomInstantMeet(requireContext(), args);
        } else {
            Log.w(TAG, "navigateToVendorCall: {} unsupported!", actionType);
        }
    }

    @Override
    public void showRecentBinders(List<UserBinder> binders) {
        feedAdapter.setItems(binders);
    }

    @Override
    public void showArchivedBinders(List<UserBinder> binders) {
        feedAdapter.addItems(binders);
    }

    @Override
    public void showBinderUpdates(List<UserBinder> binders) {
        feedAdapter.removeItems(binders);
    }

    @Override
    public void showUpdatedBinders(List<UserBinder> binders) {
        feedAdapter.updateItems(binders);
    }

    @Override
    public void hideLoading() {
        ToastUtils.show(getHostActivity(), AppContext.getResourceString(R.string.Retrieving_users));
    }

    @Override
    public void showRetry() {
        UiUtils.showDialog(getContext());
    }

    @Override
    public void showLoading() {
        ToastUtils.show(getHostActivity(), AppContext.getResourceString(R.string.Preparing));
    }

    @Override
    public void updateUserName() {
        userNameText.setText(DisplayNames.userDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        dashboardViewModel.reload(null);
    }

    @Override
    public void showBinderList(List<UserBinder> chatList) {
        if (srLayout != null) {
            srLayout.setSRBinders(chatList);
        }
    }

    @Override
    public void showUnreadBinders(List<UserBinder> unreadBinders) {
        inboxLayout.setInboxBinders(unreadBinders);
    }

    @Override
    public Context getContext() {
        View rootView = this.rootView;
        if (rootView != null) {
            return rootView.getContext();
        }

        return super.getContext();
    }

    /**
     * Builds one display name per ongoing meet and preselects entry 0. Any dialog already open is
     * dismissed before the new one replaces the dialog field, so at most one picker is showing.
     * Selection, Join and Cancel are handled by the three onOngoingMeet* methods.
     */
    private void showOngoingMeetPicker() {
        if (ongoingMeets == null || ongoingMeets.isEmpty()) {
            return;
        }
        final String[] meetNames = new String[ongoingMeets.size()];
        for (int i = 0; i < ongoingMeets.size(); i++) {
            meetNames[i] = ongoingMeets.get(i).getDisplayName();
        }

        selectedMeetIndex = 0;

        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(getString(R.string.select_a_meeting));
        builder.setSingleChoiceItems(meetNames,
                       0,
                       this::onOngoingMeetSelected);
        builder.setPositiveButton(getString(R.string.Join),
                       this::onOngoingMeetJoinClicked);
        builder.setNegativeButton(getString(R.string.Cancel),
                       this::onOngoingMeetCancelled);

        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The message argument is not used. The call opens the live-meet screen with an empty bundle.
     */
    @Override
    public void showToast(String message) {
        Bundle args = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), args);
    }

    @Override
    public void showMeetingList(List<Feed> meetings) {
        if (quickLinkLayout != null) {
            quickLinkLayout.addItems(meetings);
        }
    }

    @Override
    public void showMeetings(List<Feed> meetings) {
        if (yourFeedLayout != null) {
            yourFeedLayout.setMeetings(meetings);
        }
    }

    /**
     * Shows sending progress. For example, with total 5, success 3 and error 0, 3 are processed,
     * so the text says sending and the line reads 0.6. With 3 successes and 2 errors, 5 are
     * processed, so the text reports 2 of 5 failed and the line resets to 0. With 5 successes, or
     * a total of 0, the snackbar is dismissed.
     */
    @Override
    public void showCounts(int totalCount, int successCount, int errorCount) {
        Log.d(TAG, "updateProcessView " + totalCount + " - " + successCount + " - " + errorCount);
        if (totalCount > 0) {
            if (totalCount == successCount) {
                dismissTransactionSnackbar();
                return;
            }
            Log.d(TAG, "updateProcessView VISIBLE");
            // Built on first use. processIcon and the other progress views are only assigned
            // there, so this call must come before they are touched below.
            showTransactionSnackbar();
            int processedCount = successCount + errorCount;
            if (processedCount < totalCount) {
                processIcon.setVisibility(View.GONE);
                processRetryButton.setVisibility(View.GONE);
                progressText.setText(R.string.sending);
                // Cancels any pending auto-dismiss, so a send that resumes after a failure is not
                // hidden mid-progress.
                retryHandler.removeMessages(0);
                progressLine.setProgress((float) processedCount / totalCount);
            } else if (errorCount > 0) {
                Log.d(TAG, "updateProcessView Error VISIBLE");
                processIcon.setVisibility(View.VISIBLE);
                processRetryButton.setVisibility(View.VISIBLE);
                progressText.setText(getString(R.string.sending_failed, errorCount, totalCount));
                progressLine.setProgress(0.0F);
                // Every failure update queues another what=0 message. A retry click or a new send
                // removes all of them, and otherwise the first one to fire hides the snackbar after 5000 ms.
                retryHandler.sendEmptyMessageDelayed(0, 5000L);
            }
        } else {
            dismissTransactionSnackbar();
        }
    }

    /**
     * An empty or null list hides the group section and returns. Otherwise the team adapter gets
     * the binders. The "all groups" row is hidden only when meetings are disabled and sum is 0 or
     * less.
     */
    @Override
    public void showBindersRange(List<UserBinder> binders,
                                 int sum,
                                 int sr) {
        if (binders == null || binders.isEmpty()) {
            groupSection.setVisibility(View.GONE);
            return;
        }
        groupSection.setVisibility(View.VISIBLE);
        teamAdapter.setItems(binders);

        groupRow.setVisibility(!MEPClient.isMeetEnabled() && sum <= 0 ? View.GONE : View.VISIBLE);
        groupCountText.setText(AppContext.getResourceString(R.string.my_team_placeholder));

        // A positive sum shows the badge with sr and the unread icon instead of the check icon.
        // For example, sum 3 and sr 1 shows a badge of 1.
        if (sum > 0) {
            groupBadge.setVisibility(View.VISIBLE);
            groupBadge.setUnreadCount(sr);
            unreadIcon.setVisibility(View.VISIBLE);
            groupIcon.setVisibility(View.GONE);
        } else {
            groupBadge.setVisibility(View.GONE);
            unreadIcon.setVisibility(View.GONE);
            groupIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works in two modes. Without the team section, the layout is hidden and hasUnread becomes
     * true if sr is positive or any page's binder has feed unread. With the team section, pages
     * must be non-null. An empty list with sum 0 or less shows the empty state and returns without
     * broadcasting. In this mode hasUnread stays false.
     */
    @Override
    public void showPages(List<RelationItem> pages, int sum, int sr) {
        boolean hasUnread = false;
        boolean showTeamSection = shouldShowTeamSection();
        if (!showTeamSection) {
            teamLayout.setVisibility(View.GONE);
            if (sr > 0) {
                hasUnread = true;
            } else {
                if (pages != null && !pages.isEmpty()) {
                    // Stops at the first binder with feed unread. Pages without a binder are
                    // skipped.
                    for (RelationItem item : pages) {
                        UserBinder binder = item.getBinder();
                        if (binder == null) {
                            continue;
                        }
                        if (binder.getFeedUnreadCount() > 0) {
                            hasUnread = true;
                            break;
                        }
                    }
                }
            }
        } else {
            if (pages.isEmpty() && sum <= 0) {
                teamLayout.setVisibility(View.GONE);
                myTeamRow.setVisibility(View.GONE);
                dashboardList.setVisibility(View.GONE);
                emptyStateView.setVisibility(View.VISIBLE);
                introCard.setVisibility(View.GONE);
                // The service-request layout shows its get-started tips only in this empty state
                // and turns them off again on the next non-empty call.
                srLayout.setShowGetStartTips(true);
                return;
            }
            srLayout.setShowGetStartTips(false);

            teamLayout.setVisibility(View.VISIBLE);
            dashboardList.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
            // A card hidden earlier comes back only while shouldShowIntroCard still holds, so a
            // dismissed card stays gone.
            if (introCard.getVisibility() == View.GONE && shouldShowIntroCard()) {
                introCard.setVisibility(View.VISIBLE);
            }
            if (introCard.getVisibility() == View.VISIBLE) updateInboxHeader(pages);
            dashboardAdapter.setChats(pages);
            updateTeamSection(sum, sr);
        }

        // Tells other components whether the team has unread items, using the action string and
        // extra key that receivers must match.
        Intent intent = new Intent("com.belrazo.ACTION_SHOW_MY_TEAM_UNREAD_COUNT");
        intent.putExtra("key_my_team_unread_count", hasUnread);
        BroadcastSender.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void onChatsLoaded(List<LiveChatItem> chats) {
        acdLayout.setChats(chats);
    }

    @Override
    public void onChatsAppended(List<LiveChatItem> chats) {
        acdLayout.appendChats(chats);
    }

    @Override
    public void onChatsUpdated(List<LiveChatItem> chats) {
        acdLayout.updateChats(chats);
    }

    @Override
    public void onItemClick(UserBinder item) {
        // This fragment is passed as the result target, so the outcome of the details screen
        // arrives in onActivityResult.
        MeetUtil.openMeetDetailsForResult(getHostActivity(), DashboardFragment.this, item, false);
    }

    /**
     * Does nothing while detached. binders must be non-null. modal records whether the card was
     * already on screen: if so, only the pulse restarts; if not, the card grows in. An empty list
     * shrinks the card away, or simply hides it if it was not shown.
     */
    @Override
    public void showFavoriteBinders(List<UserBinder> binders) {
        if (super.isDetached()) {
            Log.w(TAG, "setOngoingMeetData: fragment detached, context may be null!");
            return;
        }
        boolean modal = ongoingMeetLayout.isShown();
        this.ongoingMeets = binders;
        // The list is stored before rendering, so the join click and the picker read the same list
        // the card shows.
        int size = binders.size();
        if (size > 0) {
            String title;
            // One meet shows its own name. Several show the plural title with the count, for
            // example 3 gives the plural for 3.
            if (size == 1) {
                title = binders.get(0).getDisplayName();
            } else {
                title = getResources().getQuantityString(R.plurals.feeds, size, size);
            }
            ongoingMeetTitle.setText(title);
            String subtitle;
            if (size == 1) {
                // The subtitle differs depending on whether the single meet's session is the one
                // already running in this app.
                subtitle = LiveMeetManager.isCurrentMeet(binders.get(0).getMeetSessionKey()) ?
                        getString(R.string.meet_in_progress_join) :
                        getString(R.string.meeting_in_progress_join);
            } else {
                subtitle = getString(R.string.feed_joinable);
            }
            ongoingMeetSubtitle.setText(subtitle);
            if (getHostActivity() instanceof DashboardActivity) {
                ((DashboardActivity) getHostActivity()).onMeetCardShown();
            }
            ongoingMeetLayout.setVisibility(View.VISIBLE);
            if (!modal) {
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ongoingMeetLayout, "scaleX", 0f, 1.05f, 1f);
                // Entry values: the height goes 0 → 105% → 100% of 88dp while scaleX overshoots
                // the same way. At density 2, the 176px card animates 0 → 184 → 176, since 176 ×
                // 1.05 = 184.8 is truncated to 184.
                float cardHeight = UiUtils.dpToPx(getHostActivity(), 88.0F);
                ValueAnimator scaleAnimator = ValueAnimator.ofInt(0, (int) (cardHeight * 1.05), (int) cardHeight);
                scaleAnimator.setDuration(500);
                scaleAnimator.addUpdateListener(this::onScaleAnimationUpdate);
                AnimatorSet scaleSet = new AnimatorSet();
                scaleSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        ongoingMeetLayout.requestLayout();
                        pulseCardView.requestLayout();
                        cardImage.requestLayout();
                        startPulseAnimation();
                    }

                    @Override
                    public void onAnimationCancel(final Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animator) {
                    }
                });
                scaleSet.play(scaleXAnimator).with(scaleAnimator);
                // AnimatorSet.setDuration overrides its children's durations, so both animators
                // run for 550 ms despite the 500 set above.
                scaleSet.setDuration(550).start();
            } else {
                startPulseAnimation();
            }
        } else {
            // The pulse stops before the card leaves.
            cancelPulseAnimation();
            if (modal) {
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ongoingMeetLayout, "scaleX", 1.0f, 0.f);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(ongoingMeetLayout, "scaleY", 1.0f, 0.f);
                AnimatorSet scaleSet = new AnimatorSet();
                scaleSet.play(scaleXAnimator).with(scaleYAnimator);
                scaleSet.setDuration(550);
                scaleSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ongoingMeetLayout.setVisibility(View.GONE);
                        ongoingMeetLayout.setScaleX(1.f);
                        ongoingMeetLayout.setScaleY(1.f);
                    }
                });
                scaleSet.start();
            } else {
                ongoingMeetLayout.setVisibility(View.GONE);
            }
        }
        // An open picker is rebuilt so its entries and selectedMeetIndex match the new list, or
        // closed when the list is empty.
        if (dialog != null && dialog.isShowing()) {
            if (size > 0) {
                showOngoingMeetPicker();
            } else {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onQuickLinkClicked(AppItem item) {
        // The "more" entry is recognized by identity with the adapter's shared sentinel item and
        // opens the full quick-link list. Other items go to the registered handler, and nothing
        // happens if no handler is set.
        if (item == QuickLinkAdapter.moreItem) {
            Log.d(TAG, "onItemClick: click more");
            UiUtils.startStackActivity(getContext(),
                    Navigator.getActivityClass(8),
                    QuickLinkListFragment.class.getName(),
                    null,
                    "QuickLinkListFragment");
        } else {
            Log.d(TAG, "onItemClick: click item -> {}", item);
            MEPClient.QuickLinkHandler handler = MEPClient.getQuickLinkHandler();
            if (handler != null) {
                handler.onQuickLinkClick(null, null, item, null);
            }
        }
    }

    @Override
    public void showSelectedItem(BoardCollaborator selectedChat) {
        // Without a peer there is nothing to call, so the method only logs a warning.
        if (selectedChat == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserModel(selectedChat));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void showBindersPage(List<UserBinder> binders, boolean unread, int count) {
        // binders must be non-null. An empty list hides the flow section. Otherwise the unread
        // flag decides whether the "more" row shows, with count on the flow badge.
        if (binders.isEmpty()) {
            flowLayout.setVisibility(View.GONE);
        } else {
            flowLayout.setVisibility(View.VISIBLE);
            binderAdapter.setFlows(binders);
            if (unread) {
                moreMeetingsRow.setVisibility(View.VISIBLE);
                flowBadge.setUnreadCount(count);
            } else {
                moreMeetingsRow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFeedItemClicked(BinderInfo activity) {
        // SUBSCRIPTIONS is a sentinel compared by identity. Any other feed entry opens its detail
        // screen.
        if (activity == FeedSection.SUBSCRIPTIONS) {
            startActivity(SubscriptionsActivity.createIntent(getContext()));
        } else {
            startActivity(GeneralFeedDetailActivity.createIntent(getContext(), activity));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("intro_card_got_it", introCardDismissed);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_my_team) {
            UiUtils.startStackActivity(getHostActivity(),
                    Navigator.getActivityClass(8),
                    YourTeamFragment.class.getName(),
                    null,
                    "YourTeamFragment");
        } else if (id == R.id.rl_all_groups) {
            UiUtils.startStackActivity(getHostActivity(),
                    Navigator.getActivityClass(8),
                    ChatSearchFragment.class.getName(),
                    null,
                    ChatSearchFragment.TAG);
        } else if (id == R.id.layout_join_meet) {
            onJoinMeetClicked();
        } else if (id == R.id.attachment) {
            Intent intent = TransactionListActivity.createIntent(getHostActivity());
            getHostActivity().startActivity(intent);
        } else if (id == R.id.btn_retry) {
            // A retry asks the presenter to act and cancels the queued auto-dismiss, so the
            // snackbar is not hidden while the retry runs.
            if (presenter != null) {
                presenter.showError();
                retryHandler.removeMessages(0);
            }
        } else if (id == R.id.img_logo) {
            BrowserUtils.openBrowser(getHostActivity(), true);
        } else if (id == R.id.include_entry) {
            UiUtils.startStackActivity(getHostActivity(),
                    Navigator.getActivityClass(8),
                    TimelineFragment.class.getName(),
                    null,
                    TimelineFragment.class.getSimpleName());
        } else if (id == R.id.btn_view_all) {
            showConfirmDialog();
        }
    }

    private void cancelPulseAnimation() {
        // Cancelling sets the listener's flag, so the end callback that follows does not restart
        // the pulse loop.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

    /**
     * Asks the presenter to refresh before closing the confirmation dialog.
     */
    private void onConfirmPositive(DialogInterface dialogInterface, int i) {
        if (presenter != null) {
            presenter.onRefresh();
        }
        dialogInterface.dismiss();
    }

    /**
     * Static, because it needs nothing from the fragment; it serves as the Cancel handler of the
     * confirmation dialog.
     */
    private static void dismissDialog(final DialogInterface dialogInterface, final int i) {
        dialogInterface.dismiss();
    }

    /**
     * Records the highlighted entry only. Joining waits for the positive button.
     */
    private void onOngoingMeetSelected(DialogInterface dialogInterface, int i) {
        selectedMeetIndex = i;
    }

    /**
     * Uses the index recorded by onOngoingMeetSelected. If the host registered a join listener,
     * the meet is handed to it as a participant. Otherwise the meet is joined here and the index
     * is reset to 0.
     */
    private void onOngoingMeetJoinClicked(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
        UserBinder meet = ongoingMeets.get(selectedMeetIndex);
        Callback<FeedContract> joinListener = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getJoinMeetListener();
        if (joinListener != null) {
            Log.i(TAG, "Click join button: notify callback");
            MeetParticipant participant = new MeetParticipant(meet);
            joinListener.call(null, participant);
        } else {
            joinMeet(meet);
            selectedMeetIndex = 0;
        }
    }

    private void onOngoingMeetCancelled(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }

    /**
     * Only the topmost visible section's title is changed. It shows when there is no welcome
     * message and hides when there is. Quick-link and inbox titles are turned off whenever those
     * sections come first. The "sr" section has no case, so its title is untouched.
     */
    private void updateSectionTitleVisibility() {
        View visibleSection = findVisibleSection();
        TextView titleView = null;
        boolean doShowWelcome = !hasWelcomeMessage();

        if (visibleSection == teamLayout) {
            titleView = teamTitleView;
        } else if (visibleSection == flowLayout) {
            titleView = flowTitleView;
        } else if (visibleSection == groupSection) {
            titleView = groupTitleView;
        } else if (visibleSection == acdLayout) {
            if (acdLayout != null) {
                titleView = acdLayout.getTitleView();
            }
        } else if (visibleSection == meetingSection) {
            titleView = meetingTitleView;
        } else if (visibleSection == quickLinkLayout) {
            if (quickLinkLayout != null) {
                quickLinkLayout.setShowTitle(false);
            }
        } else if (visibleSection == inboxLayout) {
            if (inboxLayout != null) {
                inboxLayout.setShowTitle(false);
            }
        } else if (visibleSection == yourFeedLayout) {
            if (yourFeedLayout != null) {
                titleView = yourFeedLayout.getTitleView();
            }
        }

        if (titleView != null) {
            titleView.setVisibility(doShowWelcome ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the first VISIBLE child in container order, or null when every child is hidden or
     * the container is empty.
     */
    private View findVisibleSection() {
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            if (contentContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                return contentContainer.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Adds the intro spacer only when the team section is on top and no welcome message is shown.
     * Other top sections have their own spacing turned off.
     */
    private void updateIntroSpaceVisibility() {
        View visibleSection = findVisibleSection();

        if (visibleSection == teamLayout) {
            introSpace.setVisibility(!hasWelcomeMessage() ? View.VISIBLE : View.GONE);
        } else if (visibleSection == srLayout) {
            if (srLayout != null) {
                srLayout.setSpaceVisible(false);
            }
        } else if (visibleSection == quickLinkLayout) {
            if (quickLinkLayout != null) {
                quickLinkLayout.setSpaceVisible(false);
            }
        } else if (visibleSection == yourFeedLayout) {
            if (yourFeedLayout != null) {
                yourFeedLayout.setSpaceVisible(false);
            }
        }
    }

    // Places the feed and inbox sections right after the first visible main section.
    private void reorderContentViews() {
        // The two are detached first so the scan below indexes the container without them and they
        // cannot be counted as the anchor.
        contentContainer.removeView(yourFeedLayout);
        contentContainer.removeView(inboxLayout);

        int pos = 0;
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View view = contentContainer.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE
                    && (view == teamLayout
                    || view == flowLayout
                    || view == groupSection
                    || view == acdLayout
                    || view == srLayout
                    || view == meetingSection
                    || view == quickLinkLayout)) {
                pos = i + 1;
                break;
            }
        }

        // Both inserts use the same index, so the inbox ends up just above the feed. For example,
        // with the team layout visible at 0, the inbox goes to 1 and the feed to 2. If no main
        // section is visible, both go to the top.
        contentContainer.addView(yourFeedLayout, pos);
        contentContainer.addView(inboxLayout, pos);
    }

    private void updateTeamSection(int totalUnreadCount, int mentionUnreadCount) {
        // The row appears only for a positive count. The text is the placeholder if one is pinned,
        // the room-type string if the room type is "your_rm", or the members plural otherwise; for
        // example, 4 gives the plural for 4.
        myTeamRow.setVisibility(totalUnreadCount > 0 ? View.VISIBLE : View.GONE);
        if (teamCountIsPlaceholder) {
            teamCountText.setText(getString(R.string.my_team_placeholder));
        } else if ("your_rm".equals(MepCoreManager.getInstance()
                                                  .getSessionManager()
                                                  .getOrgSettings()
                                                  .getRoomType())) {
            teamCountText.setText(getString(R.string.your_rm, totalUnreadCount));
        } else {
            teamCountText.setText(getResources().getQuantityString(R.plurals.members, totalUnreadCount, totalUnreadCount));
        }
        teamBadge.setUnreadCount(mentionUnreadCount);
    }

    private void showTransactionSnackbar() {
        // Built once. The snackbar's own first child is hidden, the background and padding are
        // cleared, and the progress layout is inserted at index 0. Its views become the fields
        // that showCounts updates.
        if (transactionSnackbar == null) {
            View rootView = getSnackbarHolder();
            Log.d(TAG, "showTransactionProcess: snackbar holder -> {}", rootView);
            transactionSnackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) transactionSnackbar.getView();
            snackBarView.getChildAt(0).setVisibility(View.GONE);
            snackBarView.setBackground(null);
            View progressView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_process, null);
            snackBarView.setPadding(0, 0, 0, 0);
            snackBarView.addView(progressView, 0);
            processIcon = (ImageView) progressView.findViewById(R.id.img_status);
            processRetryButton = (TextView) progressView.findViewById(R.id.btn_retry);
            processRetryButton.setOnClickListener(this);
            progressText = (TextView) progressView.findViewById(R.id.text);
            progressLine = (ProgressLineView) progressView.findViewById(R.id.progress_line);
        }
        // show() is called only when the snackbar is not already on screen.
        if (!transactionSnackbar.isShown()) {
            transactionSnackbar.show();
        }
    }

    /**
     * Hide transaction process info.
     */
    private void dismissTransactionSnackbar() {
        if (transactionSnackbar != null) {
            transactionSnackbar.dismiss();
        }
    }

    private void showConfirmDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        // Yes triggers a presenter refresh through onConfirmPositive, and Cancel only closes the
        // dialog.
        builder.setTitle(getString(R.string.alert_make_your_selections_title))
                .setMessage(getString(R.string.alert_make_your_selections_description))
                .setPositiveButton(R.string.Yes, this::onConfirmPositive)
                .setNegativeButton(R.string.Cancel, DashboardFragment::dismissDialog);
        builder.show();
    }

    private void setupIntroCard(View view) {
        introCard = view.findViewById(R.id.intro_card);
        introText = view.findViewById(R.id.text_intro_header);
        // The dismiss button is wired only when the card starts visible. A card re-shown later by
        // showPages reuses the same button.
        if (shouldShowIntroCard()) {
            introCard.setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_dismiss).setOnClickListener(this::onIntroCardDismissed);
        } else {
            introCard.setVisibility(View.GONE);
        }
    }

    /**
     * Checks feature flags for intro card
     *
     * @return true if the intro card should be shown
     */
    private boolean shouldShowIntroCard() {
        Bundle args = getArguments();
        boolean isEnabledFromConfig = args != null
                && args.getBoolean("show_intro_card", false);
        // The card needs both the launch flag and no earlier dismissal.
        return isEnabledFromConfig && !introCardDismissed;
    }

    private void updateInboxHeader(List<RelationItem> pages) {
        // Only a visible card is updated. An empty page list hides it.
        if (introCard.getVisibility() != View.VISIBLE) return;

        if (pages.isEmpty()) {
            introCard.setVisibility(View.GONE);
            return;
        }
        int size = pages.size();
        UserRelation relation = pages.get(0).getRelation();
        String userName1 = DisplayNames.userFullName(relation);
        String intro;
        // One page names its user. Two pages name both. More than two name the first user plus the
        // connection manager's member count minus 1; for example, 6 members gives the first name
        // and 5.
        if (size == 1) {
            intro = getResources().getString(R.string.intro_card_first_user, userName1);
        } else if (size == 2) {
            UserRelation relation1 = pages.get(1).getRelation();
            String userName2 = DisplayNames.userFullName(relation1);
            intro = getResources().getString(R.string.intro_card_second_user, userName1, userName2);
        } else {
            int memberCount = MepCoreManager.getInstance().getConnectionManager().getMembers().size();
            intro = getResources().getString(R.string.intro_card_more_user, userName1, memberCount - 1);
        }
        introText.setText(intro);
    }

    /**
     * Hides the card and sets the flag that onSaveInstanceState persists.
     */
    private void onIntroCardDismissed(View view) {
        introCard.setVisibility(View.GONE);
        introCardDismissed = true;
    }

    private void onLayoutChanged() {
        // Called on every global layout pass of contentView. reportHeightChange filters out passes
        // where the height did not change.
        reportHeightChange();
    }

    // Start pulse animation for ongoing meet indicator button.
    private void startPulseAnimation() {
        // Built once per view. The pulse view grows to 1.55 times its size while fading to
        // transparent over 1500 ms. After the first run, each natural end sets a 250 ms start
        // delay and starts the set again.
        if (pulseAnimator == null) {
            ObjectAnimator scaleXBigAnimator = ObjectAnimator.ofFloat(pulseCardView, "scaleX", 1f, 1.55f);
            ObjectAnimator scaleYBigAnimator = ObjectAnimator.ofFloat(pulseCardView, "scaleY", 1f, 1.55f);
            ObjectAnimator alphaBigAnimator = ObjectAnimator.ofFloat(pulseCardView, "alpha", 1.f, 0.f);
            pulseAnimator = new AnimatorSet();
            pulseAnimator.play(scaleXBigAnimator).with(scaleYBigAnimator)
                .with(alphaBigAnimator);
            pulseAnimator.setDuration(1500);
            // Each end restarts the set after a 250 ms delay, which makes the pulse repeat. A
            // cancelled run ends without a restart.
            pulseAnimator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(final Animator animator) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(final Animator animator) {
                    super.onAnimationEnd(animator);
                    if (cancelled) {
                        cancelled = false;
                        return;
                    }
                    pulseAnimator.setStartDelay(250);
                    pulseAnimator.start();
                }
            });
        }
        // Also runs when the set already exists. Starting a running AnimatorSet restarts it from
        // the beginning.
        pulseAnimator.start();
    }

    private void onScaleAnimationUpdate(final ValueAnimator valueAnimator) {
        // Writes the animated integer straight into the card's layout height, for example 184
        // partway through, and requests a new layout so the height takes effect.
        int value = (int) valueAnimator.getAnimatedValue();
        ongoingMeetLayout.getLayoutParams().height = value;
        ongoingMeetLayout.requestLayout();
    }

    private boolean shouldShowTeamSection() {
        // The team section is used only when the organization is not restricted and live sessions
        // are enabled.
        return !MepCoreManager.getInstance().getSessionManager().getOrgSettings()
                .isRestricted() && MEPClient.isLiveSessionEnabled();
    }

    // Click Join button on MeetCard
    private void onJoinMeetClicked() {
        // With no meets there is nothing to join, so it only logs. Exactly one meet is joined
        // directly, or handed to a host-registered join listener. Several meets open the picker
        // instead.
        if (ongoingMeets == null || ongoingMeets.isEmpty()) {
            Log.w(TAG, "Ongoing meet is empty");
            return;
        }
        if (ongoingMeets.size() == 1) {
            UserBinder meet = ongoingMeets.get(0);
            Callback<FeedContract> joinListener = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getJoinMeetListener();
            if (joinListener != null) {
                Log.i(TAG, "Click join button: notify callback");
                MeetParticipant participant = new MeetParticipant(meet);
                joinListener.call(null, participant);
            } else {
                joinMeet(meet);
            }
        } else {
            showOngoingMeetPicker();
        }
    }

    private void dismissNetworkSnackbar() {
        if (networkSnackbar != null) {
            networkSnackbar.dismiss();
        }
    }

    private void handleCalendarMeetResult(final Bundle args, final boolean joinMeet) {
        // Needs the presenter and a meet in the result bundle. When joining, the invite dialog is
        // shown first, then the binder launcher gets the first chance, then the call-flag path.
        // Otherwise the presenter selects the binder. When not joining, the presenter handles it
        // as a click.
        if (presenter != null) {
            UserBinderVO meetVO = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("arg_meet_from_calendar"));
            if (meetVO != null) {
                UserBinder binder = meetVO.toUserBinder();
                if (joinMeet) {
                    MeetUtil.showInviteDialog(binder);
                    if (BinderLauncher.launchBinderIfAllowed(binder, getContext())) {
                        return;
                    } else if (binder.isMxCallFlagEnabled()) {
                        startOrJoinCall(binder);
                        return;
                    }
                    presenter.onBinderSelected(binder);
                } else {
                    presenter.onBinderClick(binder);
                }
            }
        }
    }

    private void joinMeet(final UserBinder meet) {
        // While a meeting runs, the same session makes this call stop the meet manager, and any
        // other session only gets a status alert. No new join starts either way.
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                MeetManager.getInstance().stop();
            } else {
                MeetUtil.showMeetStatusAlert(true);
            }
            return;
        }

        // Same order as the calendar path: invite dialog, then the binder launcher, then calls for
        // binders with the call flag, and finally the presenter as fallback.
        MeetUtil.showInviteDialog(meet);
        if (BinderLauncher.launchBinderIfAllowed(meet, getHostActivity())) {
            return;
        } else if (meet.isMxCallFlagEnabled()) {
            startOrJoinCall(meet);
            return;
        }

        if (presenter != null) {
            presenter.onBinderSelected(meet);
        }
    }

    private void startAudioCall(UserBinder binder, UserRelation user) {
        Log.d(TAG, "startAudioCall()");
        // presenter is used without a null check, so this requires the presenter created in
        // onCreate.
        presenter.startAudioCall(binder, user);
    }

    private void startOrJoinCall(final UserBinder meet) {
        // Starting or joining is refused while the device is in a system phone call; the user gets
        // a message instead.
        if (DialogUtils.isInPhoneCall(AppContext.getAppContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showMessage(AppContext.getAppContext(),
                    AppContext.getResourceString(R.string.feed_modality_toast_call_in_progress),
                    null);
        } else {
            presenter.startCall(meet);
        }
    }

    private void onMoreMeetingsClicked(View view) {
        UiUtils.startStackActivity(getHostActivity(),
                Navigator.getActivityClass(8),
                MeetingListFragment.class.getName(),
                null,
                MeetingListFragment.TAG);
    }

    /**
     * Re-renders with the stored list. Since the card is already shown, this only refreshes text
     * and restarts the pulse without the entry animation.
     */
    private void refreshOngoingMeets() {
        showFavoriteBinders(ongoingMeets);
    }

    private boolean hasWelcomeMessage() {
        Bundle args = getArguments();
        // Missing arguments read as false.
        return args != null && args.getBoolean("show_welcome_msg", false);
    }

    private void updateTeamTitle() {
        // Room type "your_rm" selects the title string under that name; any other value uses the
        // team title.
        if ("your_rm".equals(MepCoreManager.getInstance().getSessionManager().getOrgSettings().getRoomType())) {
            teamTitleView.setText(R.string.my_rm_title);
        } else {
            teamTitleView.setText(R.string.my_team_title);
        }
    }

    private View getSnackbarHolder() {
        // A ScrollView can hold only one direct child, so when the host view found from rootView
        // is one, the snackbar attaches to the activity's content view instead.
        View root = DialogUtils.findHostView(rootView);
        if (root instanceof ScrollView) {
            Log.i(TAG, "getSnackbarHolder: <ScrollView> can host only one direct child, will use #android.R.id.content");
            root = requireActivity().findViewById(android.R.id.content);
        }
        return root;
    }

    private boolean isEmbeddable() {
        // Missing arguments mean the fragment is not embeddable.
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Show or hide network error progress.
     *
     * @param visible flag show/hide
     */
    private void setNetworkProgressVisible(final boolean visible) {
        // Built once, like the transaction snackbar, but with the connecting layout. Every call
        // shows the snackbar; the flag only toggles the spinner. For example, showBadge(2) shows
        // it without the spinner.
        if (networkSnackbar == null) {
            View rootView = getSnackbarHolder();
            Log.d(TAG, "showNetworkError: snackbar holder -> {}", rootView);
            networkSnackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) networkSnackbar.getView();
            snackBarView.getChildAt(0).setVisibility(View.GONE);
            snackBarView.setBackground(null);
            View progressView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_connecting, null);
            networkProgress = (ProgressBar) progressView.findViewById(R.id.progress);
            snackBarView.setPadding(0, 0, 0, 0);
            snackBarView.addView(progressView, 0);
        }
        if (!networkSnackbar.isShown()) {
            networkSnackbar.show();
        }
        if (networkProgress != null) {
            networkProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showGreeting(String greeting) {
        headerText.setText(greeting);
    }

    @Override
    public void showEmptyView() {
        // Only shows the empty state. Hiding it again happens in showPages when there are chats.
        emptyStateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void removeQuickLinks(List<AppItem> items) {
        if (quickLinkLayout != null) {
            quickLinkLayout.removeLinks(items);
        }
    }
}
