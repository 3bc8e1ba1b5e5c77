/*
 * Hosts the chat timeline: a single RecyclerView whose ConcatAdapter is rebuilt section by section
 * as the presenter pushes state through the TimelineView callbacks. The filter header, the filter
 * screen and the search box all feed TimelinePresenter, and onDataUpdated routes each result to
 * the chat, chat-search or group path. That path then swaps the list, search, load-more, group and
 * footer sections in and out of the concat adapter. The adapters are built in onCreate, the
 * presenter is attached at the end of onViewCreated and detached in onDestroyView. Visibility
 * changes from hide/show, pause/resume and the user-visible hint are merged before the presenter
 * is told.
 */
package com.belrazo.mepsdk.timeline;

import timeline.ChatActionListener;
import timeline.ChatAdapter;
import timeline.ChatListener;
import timeline.FilterResultContract;
import timeline.FooterItem;
import timeline.GroupItemData;
import timeline.GroupModeData;
import timeline.HeaderItem;
import timeline.LoadMoreItem;
import timeline.LoadingItem;
import timeline.ModeData;
import timeline.TimelineContract;
import app.timeline.TimelineFilterData;
import timeline.TimelineState;
import timeline.TimelineView;
import com.google.android.material.snackbar.Snackbar;

import app.interactor.AppContext;
import app.res.R;
import app.res.MEPClient;

import app.util.FlagState;
import app.util.MeetUtil;

import app.binder2.MepCoreManager;
import app.core.InteractorFactory;
import app.media2.BinderLauncher;
import app.media2.SnackbarUtils;
import app.livechat.MEPClientDelegate;
import app.meet3.MeetParticipant;
import app.model2.UserBinder;
import app.interactor.GlobalSearchInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.page.BaseFragment;
import branding.OrgBranding;
import app.workflow.Callback;
import feed.FeedContract;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.LandingHelper;
import com.belrazo.mepsdk.widget.MXRecyclerView;
import com.belrazo.util.Log;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Chat taps, join taps and meet joins all go through the timelineListener field, so replacing it
 * via setTimelineListener changes what those taps do.
 */
public final class TimelineFragment extends BaseFragment implements TimelineView, SearchView.OnQueryTextListener {
    /**
     * View components
     */
    private TextView headerTitle;
    /**
     * Rotated to 180 while the filter popup is open and back to 0 when it is dismissed.
     */
    private AppCompatImageView headerArrow;

    /**
     * Presenter and list sections
     */
    private final TimelineContract timelinePresenter;
    /**
     * Holds the plain chat list shown outside search. It also keeps the selection set by
     * setSelectedProject.
     */
    private final ParticipantAdapter chatListAdapter;
    private final LoadingItem loadingItem;
    /**
     * The chats header is inserted at concat index 1 and its results at index 2, directly after
     * the ChatAdapter at index 0.
     */
    private final HeaderItem searchChatsHeader;
    private final HeaderItem searchMembersHeader;
    private final ParticipantAdapter searchChatsAdapter;
    private final ParticipantAdapter searchMembersAdapter;
    /**
     * Its click calls loadMoreChatResults. loadMoreMembers below calls loadMoreMemberResults.
     */
    private final LoadMoreItem loadMoreChats;
    private final LoadMoreItem loadMoreMembers;
    /**
     * Created in onCreate. It sits at concat index 0 or 1 outside search and is removed while a
     * search is shown.
     */
    private ParticipantPresenter meetAdapter;
    /**
     * Keyed by binder id and kept in insertion order. Each entry is also an adapter inside
     * concatAdapter, so every removal must touch both the map and the concat adapter.
     */
    private final LinkedHashMap<String, GroupItem> groupAdapters;
    /**
     * Shown only when the current state is empty. updateFooter adds it to the end of the concat
     * adapter once.
     */
    private final FooterItem footer;

    /**
     * The adapters
     */
    private ChatAdapter presenter;
    /**
     * Built in onCreate rather than onCreateView. Its sections are added and removed at runtime
     * instead of swapping adapters on the RecyclerView.
     */
    private ConcatAdapter concatAdapter;

    /**
     * FAB and progress bar
     */
    private FloatingActionButton floatingButton;
    private ProgressBar progressBar;
    private MXRecyclerView recyclerView;

    /**
     * Data fields
     */
    private TimelineListener timelineListener;
    private View headerView;
    /**
     * Merges the hidden flag, the resumed flag and the user-visible hint. Its isShown result is
     * what the presenter receives after each change.
     */
    private final FlagState visibilityTracker;
    private LandingHelper landingHelper;
    /**
     * Kept so a callback set before onViewCreated can still be applied to the LandingHelper once
     * it exists.
     */
    private LandingHelper.LandingCallback landingCallback;

    /**
     * Filter launcher
     */
    private final ActivityResultLauncher<TimelineFilterData> filterLauncher;

    /**
     * Message handler for search filter
     */
    private final Handler handler;

    /**
     * Opens the filter screen seeded with the presenter's current filter. The result comes back
     * through onFilterResult.
     */
    private final View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            filterLauncher.launch(timelinePresenter.getFilter());
        }
    };

    /**
     * Used as the footer action when the clear-filter flag is FALSE; it jumps back to mode 100.
     */
    private final View.OnClickListener showAllListener = TimelineFragment.this::onShowAllClicked;

    /**
     * Order matters here. Pending delayed searches and reloads are cancelled first so they cannot
     * re-run the old query. The filter is reset in place and handed back, then an empty search is
     * run at once instead of after the debounce.
     */
    private final View.OnClickListener clearFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handler.removeCallbacksAndMessages(null);
            presenter.clearQuery();
            TimelineFilterData filter = timelinePresenter.getFilter();
            filter.reset();
            timelinePresenter.setFilter(filter);
            timelinePresenter.search("", false);
        }
    };

    /**
     * Footer action for creating a new flow conversation; the footer calls shown in onDataUpdated
     * never enable it.
     */
    private final View.OnClickListener createChatListener = TimelineFragment.this::onNewChatClicked;

    /**
     * Default listener installed by the constructor. Its two data callbacks do nothing, so only
     * the click paths have behaviour.
     */
    private final TimelineListener chatListener = new TimelineListener() {
        @Override
        public void onDataPending() {
        }

        @Override
        public void onDataReady() {
        }

        // Opens the chat, then posts reloadChats 500 ms later on the same handler used for
        // debounced search. Clearing the search or changing the filter cancels it too.
        @Override
        public void onChatClicked(UserBinder binder) {
            new OpenChat(getHostActivity(), null).openChat(binder);
            scheduleReload();
        }

        @Override
        public void onChatJoinClicked(UserBinder binder) {
            // A host-registered join listener replaces all in-app handling below. The cast
            // requires AppContext.getAppContext() to be a MEPClientDelegate.
            final Callback<FeedContract> joinMeetListener = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getJoinMeetListener();
            // When a join callback is registered it receives a MeetParticipant for the binder and
            // nothing else runs.
            if (joinMeetListener != null) {
                Log.i("TimelineFragment", "Click join button: notify callback");
                joinMeetListener.onEvent(null, new MeetParticipant(binder));
                return;
            }

            // Only one meet at a time: with a meet already in progress, the user is shown the
            // status alert and no further step runs.
            if (LiveMeetManager.isMeetInProgress()) {
                MeetUtil.showMeetStatusAlert(true);
                return;
            }

            // The invite dialog is shown before the vendor and launch checks below, so it appears
            // whichever branch follows.
            MeetUtil.showInviteDialog(binder);

            // With vendor service type 1, the vendor join URL is opened through launchZoomUrl and
            // the in-app meet is not joined.
            if (binder.getVendorServiceType() == 1) {
                Log.d("TimelineFragment", "onMeetJoinClicked: join zoom meeting");
                UiUtils.launchZoomUrl(requireContext(), binder.getVendorJoinMeetUrl(), true);
                return;
            }

            // A true result means BinderLauncher already handled the binder, so joining stops
            // here.
            if (BinderLauncher.launchBinderIfAllowed(binder, getContext())) {
                return;
            }

            // The call flag picks between starting the scheduled meet and joining an existing one.
            if (binder.isMxCallFlagEnabled()) {
                timelinePresenter.startScheduledMeet(binder);
            } else {
                timelinePresenter.joinMeet(binder);
            }
        }
    };

    /**
     * Adapts a ChatWrapper tap to the binder-level listener. With a null timelineListener the tap
     * is ignored.
     */
    private final ChatListener chatClickListener = new ChatListener() {
        @Override
        public void onChatClicked(ChatWrapper chat) {
            Log.d("TimelineFragment", "onChatClicked, {}", chat);
            if (timelineListener != null) {
                timelineListener.onChatClicked(chat.getUserBinder());
            }
        }
    };

    private final ChatActionListener chatActionListener = new ChatActionListener() {
        @Override
        public void onChatSettings(ChatWrapper chat) {
            openChatSettings(chat.getUserBinder());
        }

        @Override
        public void onChatShare(ChatWrapper chat) {
            timelinePresenter.shareChatNow(chat);
        }
    };

    /**
     * Meet-card actions mostly forward the MeetItem to the presenter. Join goes through
     * timelineListener and start goes through startMeet.
     */
    private final ParticipantPresenter.Listener meetListener = new ParticipantPresenter.Listener() {
        @Override
        public void onMeetDetailsClicked(MeetItem meet) {
            UiUtils.exitFloatingWindow();
        }

        @Override
        public void onMeetDismissClicked(MeetItem meet) {
            Log.d("TimelineFragment", "onMeetDismissClicked, {}", meet);
            timelinePresenter.hideMeet(meet);
        }

        @Override
        public void onMeetRemindClicked(MeetItem item, long minutes) {
            Log.d("TimelineFragment", "onMeetRemindClicked, {} {}", item, minutes);
            timelinePresenter.remindLater(item, minutes);
        }

        @Override
        public void onMeetJoinClicked(MeetItem item) {
            Log.d("TimelineFragment", "onMeetJoinClicked, {}", item);
            if (timelineListener != null) {
                timelineListener.onChatJoinClicked(item.getUserBinder());
            }
        }

        @Override
        public void onMeetDeclineClicked(MeetItem item) {
            Log.d("TimelineFragment", "onMeetDeclineClicked, {}", item);
            timelinePresenter.declineMeet(item);
        }

        @Override
        public void onMeetAcceptClicked(MeetItem item) {
            Log.d("TimelineFragment", "onMeetAcceptClicked, {}", item);
            timelinePresenter.acceptMeet(item);
        }

        @Override
        public void onMeetStartClicked(MeetItem meetItem) {
            Log.d("TimelineFragment", "onMeetStartClicked, {}", meetItem);
            startMeet(meetItem);
        }

        @Override
        public void onMeetsScrollTop() {
            recyclerView.scrollToPosition(0);
        }
    };

    @Override
    public void onNavigateAudioCall(FeedContract feed, Bundle data) {
        Navigator.navigateToAudioCall(getHostActivity(), feed, data);
    }

    @Override
    public void onTitleChanged(String title) {
    }

    /**
     * When the adapter already has no meets and the new list is empty, the update is skipped to
     * avoid a needless full rebind. A non-empty adapter still gets an empty list so stale meets
     * are cleared.
     */
    @Override
    public void onMeetsLoaded(ArrayList<MeetItem> results) {
        if (meetAdapter.hasMeets() || !results.isEmpty()) {
            meetAdapter.setMeets(results);
            meetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Debounced search. An empty query searches at once, which restores the unfiltered list. A
     * whitespace-only query only cancels the pending search. Other text searches 500 ms after the
     * last keystroke. Returning false leaves SearchView's own handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        handler.removeCallbacksAndMessages(null);
        if (TextUtils.isEmpty(newText)) {
            timelinePresenter.search(newText, false);
        } else if (!TextUtils.isEmpty(newText.trim())) {
            // The message carries nothing. The handler reads the query from the ChatAdapter when
            // it fires, so the latest text is used.
            handler.sendMessageDelayed(new Message(), 500);
        }
        // The handler also holds reloadChats runnables, so this cancels those as well as earlier
        // searches.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        handler.removeCallbacksAndMessages(null);
        // Submitting drops focus from the search field and searches immediately, skipping the 500
        // ms delay. A blank query does not search.
        presenter.clearSearchFocus();
        if (!TextUtils.isEmpty(query.trim())) {
            timelinePresenter.search(query, false);
        }
        return false;
    }

    /**
     * Fields are wired here, before onCreate. The context-dependent adapters wait for onCreate,
     * and the filter launcher must be registered before the fragment is created.
     */
    public TimelineFragment() {
        visibilityTracker = new FlagState();
        // Runs the delayed search with the current query
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Reads the ChatAdapter's query at fire time. The presenter field is only set in
                // onCreate, so messages must not fire earlier.
                timelinePresenter.search(presenter.getQuery(), false);
            }
        };
        // registerForActivityResult must be called before the fragment reaches the created state,
        // so it is done in the constructor.
        filterLauncher = registerForActivityResult(new FilterResultContract(), this::onFilterResult);

        // The presenter is built with a binder interactor, UserBinderManager, a global-search
        // interactor and a meets interactor; the view is attached later in onViewCreated.
        timelinePresenter = new TimelinePresenter(InteractorFactory.getInstance().createBinderInteractor(), UserBinderManager.instance,
                new GlobalSearchInteractorImpl(), new UserMeetsInteractor());
        chatListAdapter = new ParticipantAdapter(chatClickListener, chatActionListener);

        // Chat search adapters
        loadingItem = new LoadingItem();
        searchChatsHeader = new HeaderItem(R.string.search_section_chats);
        searchMembersHeader = new HeaderItem(R.string.search_section_members);
        searchChatsAdapter = new ParticipantAdapter(chatClickListener, chatActionListener);
        searchMembersAdapter = new ParticipantAdapter(chatClickListener, chatActionListener);
        // The chat and member result lists each get their own load-more row wired to a different
        // presenter call.
        loadMoreChats = new LoadMoreItem(this::onTopActionClicked);
        loadMoreMembers = new LoadMoreItem(this::onBottomActionClicked);

        // Group adapters
        groupAdapters = new LinkedHashMap<>();
        footer = new FooterItem();
        // Makes the built-in listener the default, so the fragment opens chats and joins meets
        // without any setup.
        timelineListener = chatListener;
    }

    /**
     * title and description are string resource ids. showClearFilter is three-state: null gives no
     * clear button, TRUE gives clear-filter, FALSE gives show-all. showCreateChat is unboxed, so
     * callers must pass a non-null value.
     */
    private void updateFooter(int title, int description, Boolean showClearFilter, Boolean showCreateChat) {
        View.OnClickListener clearAction = null;
        if (showClearFilter != null) {
            clearAction = showClearFilter ? clearFilterListener : showAllListener;
        }

        View.OnClickListener chatAction = null;
        if (showCreateChat) {
            chatAction = createChatListener;
        }

        footer.setContent(title, description, clearAction, chatAction);
        footer.notifyDataSetChanged();
        // Guards against adding the footer twice when several empty states arrive in a row.
        if (!concatAdapter.getAdapters().contains(footer)) {
            concatAdapter.addAdapter(footer);
        }
    }

    /**
     * Switching modes: selecting the current mode is a no-op. The header title is updated, the
     * search query and pending searches are cleared, and the old sections are removed before the
     * presenter gets the new mode. headerTitle must already exist, so getHeaderView must have run
     * first.
     */
    private void changeFilter(int filter) {
        int currentFilter = timelinePresenter.getMode();
        // Example: the mode is 100 and the user picks "All" again. Nothing changes, and the list
        // and query are kept.
        if (currentFilter == filter) {
            return;
        }

        // Update title
        String title;
        // Each mode has its own title suffix: 400 live meet, 300 virtual meet, 200 scheduled, 150
        // important. Mode 100 and any unlisted value show the plain timeline title.
        switch (filter) {
            case 400:
                title = getString(R.string.timeline_title) + " / " + getString(R.string.filter_live_meet);
                break;
            case 300:
                title = getString(R.string.timeline_title) + " / " + getString(R.string.filter_virtual_meet);
                break;
            case 200:
                title = getString(R.string.timeline_title) + " / " + getString(R.string.filter_scheduled);
                break;
            case 150:
                title = getString(R.string.timeline_title) + " / " + getString(R.string.filter_important);
                break;
            case 100:
                title = getString(R.string.timeline_title);
                break;
            default:
                title = getString(R.string.timeline_title);
        }
        headerTitle.setText(title);

        // Remove all filter data first
        handler.removeCallbacksAndMessages(null);
        // The query is cleared so the new mode starts without a search. The handler cancel just
        // above drops any search still pending.
        presenter.clearQuery();
        // Only mode 100 shows the chat list and search sections, so only leaving it needs them
        // removed. Group sections are removed in every case.
        if (currentFilter == 100) {
            concatAdapter.removeAdapter(searchChatsHeader);
            concatAdapter.removeAdapter(searchMembersHeader);
            concatAdapter.removeAdapter(searchChatsAdapter);
            concatAdapter.removeAdapter(searchMembersAdapter);
            concatAdapter.removeAdapter(chatListAdapter);
            concatAdapter.removeAdapter(loadMoreChats);
            concatAdapter.removeAdapter(loadMoreMembers);
            concatAdapter.removeAdapter(loadingItem);
        }

        // Removed from the concat adapter first, then from the map, keeping both in step.
        for (GroupItem adapter : groupAdapters.values()) {
            concatAdapter.removeAdapter(adapter);
        }
        groupAdapters.clear();

        // Update the filter data
        timelinePresenter.setMode(filter);
    }

    /**
     * Delay of 500 ms on the shared handler. Typing, submitting, clearing or a mode change cancels
     * it.
     */
    private void scheduleReload() {
        handler.postDelayed(this::reloadChats, 500);
    }

    /**
     * Badge count: 1 for unread only, plus each member type or chat kind, counted only while its
     * section is shown. The range is 0 to 6. For example, unread with both member types on and no
     * chat kind gives 3.
     */
    private static int countActiveFilters(TimelineFilterData filter) {
        int total = filter.isUnreadChecked() ? 1 : 0;
        if (filter.isClientInternalVisible()) {
            if (filter.isClientChecked()) {
                total++;
            }

            if (filter.isInternalChecked()) {
                total++;
            }
        }

        if (filter.isDirectGroupVisible()) {
            if (filter.isDirectChecked()) {
                total++;
            }

            if (filter.isGroupChecked()) {
                total++;
            }

            if (filter.isFlowChecked()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Start checks run in order: a registered join callback wins, then vendor type 1 opens vendor
     * URLs. Next comes the early-start dialog, and only if none of these applies is the meet
     * started at once.
     */
    private void startMeet(MeetItem meetItem) {
        Log.d("TimelineFragment", "handleStartMeet: ");

        // The callback gets the same MeetParticipant shape as in onChatJoinClicked, so hosts
        // handle join and start alike.
        final Callback<FeedContract> joinMeetListener = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getJoinMeetListener();
        final UserBinder binder = meetItem.getUserBinder();
        if (joinMeetListener != null) {
            Log.i("TimelineFragment", "Click start button: notify callback");
            joinMeetListener.onEvent(null, new MeetParticipant(binder));
            return;
        }

        if (binder.getVendorServiceType() == 1) {
            Log.d("TimelineFragment", "handleStartMeet: start zoom meeting");
            // The join URL is sent to the meet's original board before the start URL is opened.
            // The last argument to launchZoomUrl is false here and true on the join path.
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), binder.getMeetOriginalBoardId(), binder.getVendorJoinMeetUrl(),
                    null);
            UiUtils.launchZoomUrl(requireContext(), binder.getVendorStartMeetUrl(), false);
            return;
        }

        // A true return means a dialog is shown. The start then happens only when the user
        // confirms, through onStartMeetConfirmed.
        if (MeetUtil.showEarlyStartDialog(binder, getContext(), (dialog, which) -> onStartMeetConfirmed(meetItem, dialog, which))) {
            return;
        }

        timelinePresenter.startMeet(meetItem);
    }

    private void hideFooter() {
        concatAdapter.removeAdapter(footer);
    }

    /**
     * Reads the "embeddable_fragment" flag set by newInstance. It defaults to false when there are
     * no arguments.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Clearing the query is how a reload is triggered after a chat has been opened.
     */
    private void reloadChats() {
        presenter.clearQuery();
    }

    private boolean onFilterItemSelected(List<Integer> filters, MenuItem item) {
        // Menu item ids are indexes into filters, so this maps the tapped item back to its mode
        // value even when some items were skipped.
        final int filter = filters.get(item.getItemId());
        changeFilter(filter);
        return true;
    }

    private void onFilterMenuDismissed(PopupMenu menu) {
        headerArrow.setRotation(0);
    }

    /**
     * Builds the mode popup for the header. The virtual-meet and live-meet entries depend on
     * current-group settings, the current mode gets a check-mark prefix, and the arrow flips while
     * the menu is open.
     */
    private void showFilterMenu(@NonNull Context context, @NonNull View anchor) {
        // Obtain enabled filter state from SDK
        boolean vsEnabled = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isClientGroupEnabled();
        // Both flags are read each time the menu opens, so a group setting change shows up on the
        // next open.
        boolean liveMeetEnabled = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isScheduleMeetingEnabled();

        // Update menu according current filter
        int[] titles = new int[]{
                R.string.filter_all,
                R.string.filter_important,
                R.string.filter_scheduled,
                R.string.filter_virtual_meet,
                R.string.filter_live_meet};
        // Kept in step with titles: index i of one matches index i of the other.
        List<Integer> filters = Arrays.asList(100, 150, 200, 300, 400);
        // Example: mode 200 gives index 2, so the "Scheduled" entry is prefixed with a check mark.
        // A mode missing from the list gives -1, and no entry is marked.
        int current = filters.indexOf(timelinePresenter.getMode());

        // Create the menu and add menu items
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        for (int i = 0; i < titles.length; i++) {
            // Skipped entries leave a gap in item ids; onFilterItemSelected still maps ids
            // correctly because it indexes filters directly.
            if (filters.get(i) == 300 && !vsEnabled) {
                continue;
            }
            if (filters.get(i) == 400 && !liveMeetEnabled) {
                continue;
            }

            if (i == current) {
                popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, "✓ " + getString(titles[i]));
            } else {
                popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, getString(titles[i]));
            }
        }
        popupMenu.setOnMenuItemClickListener(item -> onFilterItemSelected(filters, item));
        popupMenu.setOnDismissListener(this::onFilterMenuDismissed);
        // Reset to 0 by onFilterMenuDismissed, which also runs after an item is picked.
        headerArrow.setRotation(180);
        popupMenu.show();
    }

    private void onStartMeetConfirmed(MeetItem item, DialogInterface dialogInterface, int which) {
        timelinePresenter.startMeet(item);
    }

    private void onShowAllClicked(View button) {
        changeFilter(100);
    }

    private void onNewChatClicked(View button) {
        MEPClient.createFlowConversation(requireActivity(), null);
    }

    private void onTopActionClicked(View button) {
        timelinePresenter.loadMoreChatResults();
    }

    private void onBottomActionClicked(View button) {
        timelinePresenter.loadMoreMemberResults();
    }

    /**
     * A null result is ignored and the current filter kept; otherwise the presenter takes the new
     * filter.
     */
    private void onFilterResult(@Nullable TimelineFilterData result) {
        if (result != null) {
            timelinePresenter.setFilter(result);
        }
    }

    /**
     * Both flags go into the argument bundle; isEmbeddable later reads "embeddable_fragment" from
     * it.
     */
    public static Fragment newInstance(boolean showTabs, boolean embeddable) {
        Fragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_tabs", showTabs);
        args.putBoolean("embeddable_fragment", embeddable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-search chat state: the chat list is replaced in full and every search section is
     * removed. The chat list is then added back if missing, which puts it after the sections still
     * present.
     */
    private void onChatDataUpdated(@NonNull ModeData modeData) {
        Log.d("TimelineFragment", "onModeDataUpdated[Chat]: size={}", modeData.getChats().size());
        // A null key is passed because the plain list has no search term.
        chatListAdapter.setItems(modeData.getChats(), null, true);
        chatListAdapter.notifyDataSetChanged();

        concatAdapter.removeAdapter(searchChatsHeader);
        concatAdapter.removeAdapter(searchMembersHeader);
        concatAdapter.removeAdapter(loadMoreChats);
        concatAdapter.removeAdapter(searchChatsAdapter);
        concatAdapter.removeAdapter(searchMembersAdapter);
        concatAdapter.removeAdapter(loadMoreMembers);
        concatAdapter.removeAdapter(loadingItem);

        // Appended rather than inserted at an index, so it follows the ChatAdapter and the meet
        // section.
        if (!concatAdapter.getAdapters().contains(chatListAdapter)) {
            concatAdapter.addAdapter(chatListAdapter);
        }
    }

    /**
     * Search state with two lists, chats and members. A load-more page is appended to the existing
     * results; any other update replaces them and passes the search key to both adapters.
     */
    private void onChatSearchDataUpdated(@NonNull ModeData modeData) {
        List<ChatWrapper> chatList = modeData.getChats();
        List<ChatWrapper> memberList = modeData.getMembers();
        Log.d("TimelineFragment", "onModeDataUpdated[ChatSearch]: key={}, title={}, member={}, loadMore={}",
                modeData.getKey(), chatList.size(), memberList.size(), modeData.isLoadMore());

        // For appended pages, only the new range is notified. Example: 20 chats shown and 10 more
        // arrive, so items 20 to 29 are reported as inserted.
        if (modeData.isLoadMore()) {
            if (!chatList.isEmpty()) {
                int newItemStart = searchChatsAdapter.getItemCount();
                searchChatsAdapter.addItems(chatList);
                searchChatsAdapter.notifyItemRangeInserted(newItemStart, chatList.size());
            }
            if (!memberList.isEmpty()) {
                int newItemStart = searchMembersAdapter.getItemCount();
                searchMembersAdapter.addItems(memberList);
                searchMembersAdapter.notifyItemRangeInserted(newItemStart, memberList.size());
            }
        } else {
            // The search key is passed with the items, letting the adapters work with the current
            // term.
            searchChatsAdapter.setItems(chatList, modeData.getKey(), true);
            searchChatsAdapter.notifyDataSetChanged();
            searchMembersAdapter.setItems(memberList, modeData.getKey(), true);
            searchMembersAdapter.notifyDataSetChanged();
        }

        // Each results page ends the loading state of both load-more rows, whichever list it
        // filled.
        loadMoreChats.setLoading(false);
        loadMoreMembers.setLoading(false);

        // The contains checks below test this list, so a section already in the concat adapter is
        // not added twice.
        final List<?> items = concatAdapter.getAdapters();
        concatAdapter.removeAdapter(chatListAdapter);
        concatAdapter.removeAdapter(loadingItem);

        // The chat section goes at fixed indexes 1 to 3, which relies on the ChatAdapter holding
        // index 0. onDataUpdated removes the meet section before any search update.
        if (searchChatsAdapter.getItemCount() > 0) {
            if (!items.contains(searchChatsHeader)) {
                concatAdapter.addAdapter(1, searchChatsHeader);
            }
            if (!items.contains(searchChatsAdapter)) {
                concatAdapter.addAdapter(2, searchChatsAdapter);
            }

            // The load-more row stays only while the presenter reports more chat results.
            if (!modeData.hasMoreChats()) {
                concatAdapter.removeAdapter(loadMoreChats);
            } else if (!items.contains(loadMoreChats)) {
                concatAdapter.addAdapter(3, loadMoreChats);
            }
        } else {
            concatAdapter.removeAdapter(searchChatsHeader);
            concatAdapter.removeAdapter(searchChatsAdapter);
            concatAdapter.removeAdapter(loadMoreChats);
        }

        // The member section is appended at the end, so it always follows the chat section.
        if (searchMembersAdapter.getItemCount() > 0) {
            if (!items.contains(searchMembersHeader)) {
                concatAdapter.addAdapter(searchMembersHeader);
            }
            if (!items.contains(searchMembersAdapter)) {
                concatAdapter.addAdapter(searchMembersAdapter);
            }

            if (!modeData.hasMoreMembers()) {
                concatAdapter.removeAdapter(loadMoreMembers);
            } else if (!items.contains(loadMoreMembers)) {
                concatAdapter.addAdapter(loadMoreMembers);
            }
        } else {
            concatAdapter.removeAdapter(searchMembersHeader);
            concatAdapter.removeAdapter(searchMembersAdapter);
            concatAdapter.removeAdapter(loadMoreMembers);
        }
    }

    /**
     * Group state: the group sections are replaced. On a partial reload, each group that is
     * already shown keeps its old page token so its paging continues.
     */
    private void onGroupDataUpdated(@NonNull GroupModeData modeData) {
        Log.d("TimelineFragment", "onModeDataUpdated, key={}, size={}", modeData.getKey(), modeData.getGroups().size());

        // On a full reload the new page tokens are used unchanged.
        if (!modeData.isFullReload()) {
            // Update the pageToken in the new data if we are not reloading all data
            for (String binderId : modeData.getGroups().keySet()) {
                GroupItemData newGroupData = modeData.getGroups().get(binderId);
                if (newGroupData == null) {
                    continue;
                }

                // Groups not yet shown have no old token and keep whatever the new data carries.
                GroupItem groupItem = groupAdapters.get(binderId);
                if (groupItem == null) {
                    continue;
                }

                GroupItemData oldGroupData = groupItem.getData();
                newGroupData.setPageToken(oldGroupData.getPageToken());
            }
        }

        // Remove the old data
        for (GroupItem adapter : groupAdapters.values()) {
            // Every old group section is removed before the new ones are added, so their order
            // follows the new data's map order.
            concatAdapter.removeAdapter(adapter);
        }
        groupAdapters.clear();

        // Add the new data
        for (String binderId : modeData.getGroups().keySet()) {
            // Null entries are skipped, so they get no section and no map entry.
            GroupItemData data = modeData.getGroups().get(binderId);
            if (data == null) {
                continue;
            }

            // Each group gets its own section with the mode key and the shared chat listeners.
            GroupItem groupItem = new GroupItem(data, modeData.getKey(), chatClickListener, chatActionListener);
            concatAdapter.addAdapter(groupItem);
            groupAdapters.put(binderId, groupItem);
        }
    }

    private void openChatSettings(UserBinder currentGroup) {
        new OpenChatSetting(getContext(), null, true).execute(currentGroup);
    }

    /**
     * Inflated once and cached. The host gets the same view on every call. The click opens the
     * mode menu with the context passed to the first call, and changeFilter needs headerTitle from
     * this method.
     */
    public View getHeaderView(@NonNull Context context) {
        if (headerView == null) {
            Context themedContext = context;
            if (isEmbeddable()) {
                // Resolve current theme even in the fragment is used as embeddable mode
                final int themeRes = OrgBranding.getInstance().getThemeRes(context);
                themedContext = new ContextThemeWrapper(context, themeRes);
            }

            // Inflated with no parent, so the host decides where the header is attached.
            headerView = LayoutInflater.from(themedContext).inflate(R.layout.timeline_header, null, false);
            headerTitle = headerView.findViewById(R.id.header_title);
            headerArrow = headerView.findViewById(R.id.header_arrow);
            headerView.setOnClickListener(button -> showFilterMenu(context, button));
        }
        return headerView;
    }

    public int getRecyclerId() {
        return R.id.timeline_list;
    }

    @Override
    public void onLiveMeetRequested(String feed) {
        Bundle data = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), data);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        // Shown on the current activity from AppContext rather than the host activity.
        MXAlertDialog.showMessage(AppContext.getCurrentActivity(), message, null);
    }

    /**
     * Removing the loading row also re-enables the scroll-to-end trigger in onViewCreated, which
     * waits until the row is gone.
     */
    @Override
    public void hideLoading() {
        if (concatAdapter.getAdapters().contains(loadingItem)) {
            concatAdapter.removeAdapter(loadingItem);
        }
    }

    /**
     * Main entry for presenter state. It refreshes the filter badge, then shows or hides the meet
     * section and updates the sections for the state type. After that it sets the footer for empty
     * results and reports readiness to the listener.
     */
    @Override
    public void onDataUpdated(TimelineState modeData, boolean dataReady) {
        // Guards calls made before onCreate has created the ChatAdapter.
        if (presenter != null) {
            presenter.setFilterCount(countActiveFilters(modeData.getFilter()));
            presenter.notifyDataSetChanged();
        }

        // Meets are hidden during search so the search sections can use the fixed indexes in
        // onChatSearchDataUpdated.
        if (modeData.isSearch()) {
            concatAdapter.removeAdapter(meetAdapter);
        } else {
            if (!concatAdapter.getAdapters().contains(meetAdapter)) {
                // In office-hour mode the concat adapter starts empty, so the meet section takes
                // index 0. Otherwise index 0 is the ChatAdapter and meets go at 1.
                if (MEPClient.isOfficeHourOnline()) {
                    concatAdapter.addAdapter(0, meetAdapter);
                } else {
                    concatAdapter.addAdapter(1, meetAdapter);
                }
            }
        }

        if (modeData instanceof ModeData) {
            if (modeData.isSearch()) {
                // Search results
                onChatSearchDataUpdated((ModeData) modeData);
                // A load-more page only adds rows, so the footer and listener steps below are
                // skipped.
                if (((ModeData) modeData).isLoadMore()) {
                    // Incremental data, return directly
                    return;
                }
            } else {
                onChatDataUpdated((ModeData) modeData);
            }
        } else if (modeData instanceof GroupModeData) {
            onGroupDataUpdated((GroupModeData) modeData);
        }

        // Update footer
        if (!modeData.isEmpty()) {
            // Any result hides the footer.
            hideFooter();
        } else {
            // Footer choice for empty results. In mode 100: filtered gives clear-filter, a plain
            // search gives a hint with no button, and otherwise "no chats". In other modes:
            // filtered or search gives clear-filter, otherwise show-all. Example: mode 200 with
            // default filter and no query gives "no chats" with a show-all button.
            if (timelinePresenter.getMode() == 100) {
                if (modeData.isFiltered()) {
                    updateFooter(R.string.no_results, R.string.adjust_filter_hint, Boolean.TRUE, Boolean.FALSE);
                } else if (modeData.isSearch()) {
                    updateFooter(R.string.no_results, R.string.no_results_search_hint, null, Boolean.FALSE);
                } else {
                    updateFooter(R.string.no_chats, R.string.no_chats_hint, null, Boolean.FALSE);
                }
            } else {
                if (modeData.isFiltered() || modeData.isSearch()) {
                    updateFooter(R.string.no_results, R.string.adjust_filter_hint, Boolean.TRUE, Boolean.FALSE);
                } else {
                    updateFooter(R.string.no_chats, R.string.adjust_filter_hint, Boolean.FALSE, Boolean.FALSE);
                }
            }
        }

        // A null listener skips the ready or pending report.
        if (timelineListener != null) {
            if (dataReady) {
                Log.d("TimelineFragment", "onModeDataUpdated: data ready");
                timelineListener.onDataReady();
            } else {
                timelineListener.onDataPending();
            }
        }
    }

    /**
     * Builds the context-dependent adapters. In embeddable mode they use the branded theme so they
     * match the host.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TimelineFragment", "onCreate");

        Context context = requireContext();
        if (isEmbeddable()) {
            // Resolve current theme even in the fragment is used as embeddable mode
            final int themeRes = OrgBranding.getInstance().getThemeRes(context);
            context = new ContextThemeWrapper(context, themeRes);
        }

        presenter = new ChatAdapter(context, this, filterClickListener);
        meetAdapter = new ParticipantPresenter(context, meetListener);

        // In office-hour mode the ChatAdapter is not added, and the meet section is added later by
        // onDataUpdated.
        if (MEPClient.isOfficeHourOnline()) {
            concatAdapter = new ConcatAdapter(new RecyclerView.Adapter<?>[]{});
        } else {
            concatAdapter = new ConcatAdapter(new RecyclerView.Adapter<?>[]{presenter, meetAdapter});
        }
    }

    /**
     * Embeddable mode inflates the layout with a cloned inflater carrying the branded theme;
     * otherwise the host's inflater is used as given.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themedInflater;
        View view;
        if (isEmbeddable()) {
            // Resolve current theme even in the fragment is used as embeddable mode
            final int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d("TimelineFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            ContextThemeWrapper wrapper = new ContextThemeWrapper(requireContext(), themeRes);
            themedInflater = inflater.cloneInContext(wrapper);
            view = themedInflater.inflate(R.layout.fragment_timeline, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_timeline, container, false);
        }
        return view;
    }

    /**
     * The presenter is released with the fragment, not with the view, so it outlives view
     * recreation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timelinePresenter.onDestroy();
    }

    /**
     * Pending searches and reloads are cancelled before detaching so none reach a view that no
     * longer exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("TimelineFragment", "onDestroyView");

        handler.removeCallbacksAndMessages(null);
        timelinePresenter.detachView();
    }

    /**
     * This and the next three methods each update one input of visibilityTracker and pass the
     * merged result to the presenter. The getHostActivity check skips calls that arrive before the
     * fragment is attached.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("TimelineFragment", "onHiddenChanged: " + hidden);
        if (getHostActivity() != null) {
            visibilityTracker.setLocked(hidden);
            timelinePresenter.setVisible(visibilityTracker.isShown());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("TimelineFragment", "onPause");
        // Pausing clears the active input; onResume sets it again.
        visibilityTracker.setActive(false);
        timelinePresenter.setVisible(visibilityTracker.isShown());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TimelineFragment", "onResume");
        // Resuming drops any search focus left over from before the pause.
        presenter.clearSearchFocus();

        visibilityTracker.setActive(true);
        timelinePresenter.setVisible(visibilityTracker.isShown());
    }

    /**
     * Sets up the landing helper and FAB, then binds the concat adapter and the paging listener.
     * The presenter is attached last, so its first callbacks find the views in place.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("TimelineFragment", "onViewCreated");

        // A callback stored earlier by setLandingCallback is applied before setup runs.
        landingHelper = new LandingHelper(requireActivity(), view);
        if (landingCallback != null) {
            landingHelper.setCallback(landingCallback);
        }
        landingHelper.setup();
        floatingButton = view.findViewById(R.id.fab);
        landingHelper.bindFab(floatingButton);
        // The FAB is visible only when LandingHelper reports the screen was opened from the app.
        if (landingHelper.isLaunchedFromApp()) {
            Log.d("TimelineFragment", "onViewCreated: called from app");
            floatingButton.show();
        } else {
            floatingButton.hide();
        }

        progressBar = view.findViewById(R.id.progress_bar);

        recyclerView = view.findViewById(R.id.timeline_list);
        // The layout manager is captured so the scroll listener can test the last visible
        // position.
        final LinearLayoutManager a = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(a);
        recyclerView.setAdapter(concatAdapter);
        // Pages the plain chat list: when scrolling stops at the end, a loading row is added and
        // loadNext is called. Mode 100, the default filter and an empty query are all required,
        // and the loading row doubles as the guard against asking twice.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Runs for every scroll state change, before the paging checks, so any scroll
                // drops search focus.
                presenter.clearSearchFocus();

                // Only mode 100 pages this way; group modes do not use loadNext.
                if (timelinePresenter.getMode() != 100) {
                    return;
                }

                if (!timelinePresenter.getFilter().isDefault()) {
                    return;
                }

                // Only a stopped scroll can start a page load; dragging and settling return here.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }

                if (!timelinePresenter.getFilter().isDefault()) {
                    return;
                }

                // Search results page through their own load-more rows, so an active query blocks
                // this path.
                if (!presenter.getQuery().isEmpty()) {
                    return;
                }

                // The end of the list has reached.
                if ((a.findLastVisibleItemPosition() != a.getItemCount() - 1)) {
                    // Example: 40 items, last visible position 39, so a load starts. At position
                    // 38 nothing happens.
                    return;
                }

                // The loading row is removed by hideLoading or by the next chat or search update,
                // so only one loadNext can be pending at a time.
                if (!concatAdapter.getAdapters().contains(loadingItem)) {
                    concatAdapter.addAdapter(loadingItem);
                    timelinePresenter.loadNext();
                }
            }
        });
        // Attaching after the adapter is in place means the presenter's first update has a list to
        // fill.
        timelinePresenter.attachView(this);
    }

    /**
     * Sets the visible input of the tracker. Before the fragment is attached the hint is passed to
     * super and logged only.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("TimelineFragment", "setUserVisibleHint: " + isVisibleToUser);

        if (getHostActivity() != null) {
            visibilityTracker.setVisible(isVisibleToUser);
            timelinePresenter.setVisible(visibilityTracker.isShown());
        }
    }

    @Override
    public void showSnackbarRes(int strId) {
        View container = null;
        if (getHostActivity() != null) {
            container = getHostActivity().findViewById(R.id.snackbar_anchor);
        }
        // The host's snackbar anchor is used when present; otherwise the snackbar attaches to the
        // list.
        SnackbarUtils.showSnackbarFromResId(container == null ? recyclerView : container, strId, Snackbar.LENGTH_LONG);
    }

    /**
     * Safe to call before or after onViewCreated: the callback is stored and applied now if the
     * helper exists, or else during onViewCreated.
     */
    public void setLandingCallback(LandingHelper.LandingCallback landingCallback) {
        this.landingCallback = landingCallback;
        if (landingHelper != null) {
            landingHelper.setCallback(landingCallback);
        }
    }

    /**
     * Replaces the default chatListener. A custom listener takes over opening chats and joining
     * meets; null turns both taps into no-ops.
     */
    public void setTimelineListener(TimelineListener listener) {
        this.timelineListener = listener;
    }

    /**
     * A null group is ignored; the chat of this binder is shown selected.
     */
    public void setSelectedProject(UserBinder currentGroup) {
        Log.d("TimelineFragment", "setSelectedProject: ");
        if (currentGroup != null) {
            chatListAdapter.setSelected(currentGroup);
        }
    }

    /**
     * onChatClicked and onChatJoinClicked come from chat and meet taps. onDataPending and
     * onDataReady follow each non-load-more update, based on the dataReady flag.
     */
    public interface TimelineListener {
        void onChatClicked(UserBinder binder);
        void onChatJoinClicked(UserBinder binder);

        void onDataPending();
        void onDataReady();
    }
}
