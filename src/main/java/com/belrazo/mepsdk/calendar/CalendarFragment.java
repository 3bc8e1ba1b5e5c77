/*
 * Shows the user's meetings two ways at once: a strip of calendar days, and an agenda list with
 * sticky date headers. The two views are kept in step through a presenter that calls back into the
 * MeetingListView methods. Full groups rebuild the list and its header decoration, pages are
 * inserted in place, and lists of new, changed or removed meetings update both the day flags and
 * the adapter. Meetings later than the presenter's last sync time are left out. Which view the
 * user touched last decides which one drives the other. Item buttons go to a host callback when
 * one is set, and otherwise to Zoom URLs or the presenter.
 */
package com.belrazo.mepsdk.calendar;

import app.page.BaseFragment;

import app.res.R;
import app.network.SdkClient;

import app.agenda.ui.AgendaAdapter;
import app.agenda.ui.CalendarPresenterImplNew;
import app.agenda.ui.ClickableViewHolder;
import app.agenda.ui.EventTimeBinder;
import app.agenda.ui.MeetingListPresenter;
import app.agenda.ui.MeetingListView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.util.Log;

import app.media2.AppDateUtils;
import app.media2.BinderLauncher;
import app.media2.BinderUtil;

import app.contact.DatedFlag;
import contact.AgendaItem;

import app.model2.BoardCollaborator;
import app.model2.FileResource;
import app.model2.UserBinder;

import app.interactor.AppContext;
import app.binder2.MepCoreManager;
import app.core.UserModel;
import app.livechat.MEPClientDelegate;
import app.meet3.MeetParticipant;
import app.util.MeetUtil;

import sticky.StickyDecoration;
import stickyheader.HeaderProvider;

import parcel.ParcelUtils;
import app.request.ChatSearchRequest;
import app.workflow.Callback;
import theme.ColorUtils;
import app.dialog.AlertDialogBuilder;
import feed.FeedContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarFragment extends BaseFragment implements MeetingListView, View.OnClickListener, CalendarView.ViewHolderInterface, CalendarView.Listener {
    private static final String TAG = "CalendarFragment";

    private PopupWindow popupWindow;
    private CalendarView calendarView;
    private StickyDecoration stickyDecoration;
    /**
     * Each is cleared when new data arrives and set by the first global layout after that. The
     * layout listeners keep firing on every layout, but the deferred scroll runs only once per
     * data set.
     */
    private boolean calendarPositionPending = false;
    private boolean headerPositionPending = false;
    /**
     * Both start false, and every touch path sets them as an opposite pair, so at most one is
     * true. A selection on one side then moves the other side without the other side's own
     * selection echoing back.
     */
    private boolean itemSelectEnabled = false;
    private boolean headerSelectEnabled = false;
    /**
     * Kept so that the previous listener can be removed before a new one is added. Without that,
     * each data set would stack another listener on the tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener listLayoutListener;
    private ViewTreeObserver.OnGlobalLayoutListener calendarLayoutListener;

    private MeetingListPresenter presenter;
    private AgendaAdapter adapter;

    private RecyclerView recyclerView;
    private RecyclerView.AdapterDataObserver dataObserver;
    private View emptyView;
    /**
     * Lazily computed caches. Zero means not computed yet, so a call made before the fragment is
     * added or laid out will retry on the next call.
     */
    private int columnCount = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    /**
     * The first visible list position last passed to onHeaderSelected. It is reset to -1 for each
     * new group set, so the next idle scroll reports even the same index again.
     */
    private int lastHeaderPosition = -1;
    private SwipeRefreshLayout swipeRefreshLayout;

    private MepCoreManager meetSessionManager;

    /**
     * When the connection comes back and the presenter reports no more to load, the presenter's
     * selection is cleared. A drop in connection does nothing.
     */
    private final MepCoreManager.ConnectedListener networkStateListener = new MepCoreManager.ConnectedListener() {

        @Override
        public void onConnectedChanged(boolean connected) {
            Log.d(TAG, "onNetworkStateChanged connected={}", connected);
            if (connected && presenter != null && !presenter.hasMore()) {
                Log.d(TAG, "onNetworkStateChanged loadFirstPage isMeetStateUpToDate()={}", presenter.hasMore());
                presenter.clearSelection();
            }
        }
    };

    /**
     * Runs on every adapter change through dataObserver. The empty view is shown only when the
     * adapter has no events and the notification manager also reports an active or pending meet.
     * In every other case it is gone.
     */
    private void updateEmptyView() {
        if (emptyView != null && adapter != null) {
            boolean isEmpty = adapter.hasNoEvents();
            emptyView.setVisibility(isEmpty &&
                    (MepCoreManager.getInstance().getNotificationManager().hasActiveMeet() ||
                            MepCoreManager.getInstance().getNotificationManager().hasPendingMeet()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onLazyCreateView(Bundle savedInstanceState) {
        super.onLazyCreateView(savedInstanceState);
        // The layout has to be set before initViews, because initViews looks up every view by id
        // in it.
        setContentLayout(R.layout.fragment_calendar);
        Log.d(TAG, "onCreateViewLazy()");
        initViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    /**
     * Called from the idle scroll listener with the first visible position. It acts only when the
     * list was touched last. The date of that group's item then moves the calendar's selection and
     * is stored on the presenter.
     */
    public void onHeaderSelected(int position) {
        if (presenter != null && headerSelectEnabled) {
            Log.d(TAG, "onHeaderSelect position = " + position);
            if (adapter != null) {
                AgendaItem grpParent = adapter.getItem(position);
                if (grpParent != null) {
                    Date date = grpParent.getDate();
                    scrollCalendarTo(date);
                    presenter.setDate(date);
                }
            }
        }
    }

    @Override
    public void onGroupSelected(ChatSearchRequest groupRequest) {

    }

    /**
     * The position indexes the calendar's own day list and must be in range. Flags without a date
     * are ignored, and the list scrolls to the first group for the date and the presenter gets the
     * same date.
     */
    @Override
    public void onItemSelected(int position) {
        if (presenter != null && itemSelectEnabled) {
            Log.d(TAG, "onItemSelect position = " + position);
            DatedFlag flag = calendarView.getDataList().get(position);
            if (flag != null) {
                Date date = flag.getDate();
                if (date != null) {
                    scrollListTo(date);
                    presenter.setDate(date);
                }
            }
        }
    }

    @Override
    public void showMeetingList(List<UserBinder> list) {
        Log.d(TAG, "notifyItemsAdded: mCalendarView={}, this={}", calendarView, this);
        for (UserBinder meetVO : list) {
            long time = BinderUtil.getMeetSortTime(meetVO);
            // Meetings past the last sync time are skipped. The meetings after them are still
            // shown, and the refresh steps below the loop still run.
            if (time > presenter.getLastSyncTime()) {
                continue;
            }
            String dateKey = AppDateUtils.formatDate(time);
            Date date = AppDateUtils.parseDate(dateKey);
            // Mark the matching day in the calendar, or add it when it is not there yet
            if (calendarView != null) {
                boolean found = false;
                List<DatedFlag> datedFlags = calendarView.getDataList();
                if (datedFlags != null) {
                    // The days are matched by comparing formatted keys, not Date instances. This
                    // is a linear scan for each meeting. An existing day is pinned, and a day is
                    // added only when none matches.
                    for (int i = 0; i < datedFlags.size(); i++) {
                        DatedFlag calFlag = datedFlags.get(i);
                        if (calFlag.getDate() != null && TextUtils.equals(AppDateUtils.formatDate(calFlag.getDate().getTime()), AppDateUtils.formatDate(date.getTime()))) {
                            found = true;
                            calFlag.setPinned(true);
                            break;
                        }
                    }
                }
                if (!found) {
                    calendarView.addDay(new DatedFlag(date, true), false);
                }
            }
            if (adapter != null) {
                adapter.addItem(new AgendaItem(date, dateKey, meetVO), false);
            }
        }

        // The views are refreshed once after the loop instead of once per meeting.
        if (calendarView != null) {
            calendarView.notifyDaysAdded();
        }

        if (adapter != null) {
            // This runs before sortItems, so a today header added here is sorted into place with
            // the rest.
            adapter.addTodayHeaderIfNeeded();
            adapter.sortItems();
        }

        // The sticky headers are built from adapter items, so they must be rebuilt after the items
        // change.
        if (stickyDecoration != null) {
            stickyDecoration.invalidateHeaders();
        }
    }

    @Override
    public void showAppendedMeetings(List<UserBinder> list) {
        if (list != null) {
            String dateKey;
            for (UserBinder meetVO : list) {
                long time = BinderUtil.getMeetSortTime(meetVO);
                dateKey = AppDateUtils.formatDate(time);
                Date date = AppDateUtils.parseDate(dateKey);

                String longDesc = null;
                if (adapter != null) {
                    longDesc = adapter.rescheduleItem(meetVO, false);
                }

                if (longDesc != null && longDesc.length() > 0) {
                    if (calendarView != null) {
                        calendarView.updateDay(longDesc, false);
                    }
                }
                // This uses the same cutoff as the membership check below, but inverted. Only
                // meetings that stay in the list pin or add a calendar day.
                if (calendarView != null && time <= presenter.getLastSyncTime()) {
                    boolean found = false;
                    List<DatedFlag> datedFlags = calendarView.getDataList();
                    if (datedFlags != null) {
                        for (int i = 0; i < datedFlags.size(); i++) {
                            DatedFlag calFlag = datedFlags.get(i);
                            if (calFlag.getDate() != null && TextUtils.equals(AppDateUtils.formatDate(calFlag.getDate().getTime()), AppDateUtils.formatDate(date.getTime()))) {
                                found = true;
                                calFlag.setPinned(true);
                                break;
                            }
                        }
                    }
                    if (!found) {
                        calendarView.addDay(new DatedFlag(date, true), false);
                    }
                }

                if (time > presenter.getLastSyncTime()) {
                    adapter.removeEvent(meetVO, false);
                } else {
                    // The containsItem check keeps a meeting that is already listed from being
                    // added a second time.
                    if (!adapter.containsItem(meetVO)) {
                        adapter.addItem(new AgendaItem(date, dateKey, meetVO), false);
                    }
                }
            }
        }
        if (calendarView != null) {
            calendarView.notifyDaysChanged();
        }

        if (adapter != null) {
            adapter.addTodayHeaderIfNeeded();
            adapter.sortItems();
        }

        if (stickyDecoration != null) {
            stickyDecoration.invalidateHeaders();
        }
    }

    @Override
    public void showRemovedMeetings(List<UserBinder> list) {
        for (UserBinder meetVO : list) {
            long time = BinderUtil.getMeetSortTime(meetVO);
            // Same cutoff as in showMeetingList. Meetings past the last sync time are skipped,
            // and the re-sort, scroll and header refresh still run.
            if (time > presenter.getLastSyncTime()) {
                continue;
            }
            String longDesc = null;
            if (adapter != null) {
                longDesc = adapter.removeEvent(meetVO, false);
            }

            if (longDesc != null && longDesc.length() > 0) {
                if (calendarView != null) {
                    calendarView.updateDay(longDesc, false);
                }
            }
        }

        if (adapter != null) {
            adapter.addTodayHeaderIfNeeded();
            adapter.sortItems();
            // After the removals, the list jumps back to the presenter's date. getCurrentDate
            // falls back to today when there is no presenter.
            scrollListTo(getCurrentDate());
        }

        if (calendarView != null) {
            calendarView.notifyDaysChanged();
        }

        if (stickyDecoration != null) {
            stickyDecoration.invalidateHeaders();
        }
    }

    @Override
    public void showMeetingGroups(List<AgendaItem> dateGroups, int pos) {
        lastHeaderPosition = -1;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (stickyDecoration != null) {
            recyclerView.removeItemDecoration(stickyDecoration);
        }
        stickyDecoration = StickyDecoration.Builder
                .create(new HeaderProvider() {
                    @Override
                    public String getHeaderTitle(int pos) {
                        // Positions outside the adapter's range give no header title.
                        if (adapter.getItemCount() > pos && pos >= 0) {
                            return adapter.getItem(pos).getTitle();
                        }
                        return null;
                    }

                    @Override
                    public View getHeaderView(int pos) {
                        if (adapter.getItemCount() > pos && pos >= 0) {
                            // The width is read at call time, so the header is bound to the list's
                            // current width.
                            int width = recyclerView.getWidth();
                            View header = getHostActivity().getLayoutInflater().inflate(R.layout.item_calendar_header, null, false);
                            EventTimeBinder binderHolder = new EventTimeBinder(getHostActivity());
                            binderHolder.bindItem(header, adapter.getItem(pos), width);
                            return header;
                        }
                        return null;
                    }
                })
                .setHeaderHeight(UiUtils.dpToPx(getHostActivity(), 30))
                .setHeaderColor(ColorUtils.getThemeColor(requireContext(), R.attr.sticky_header_background, Color.TRANSPARENT))
                .build();
        recyclerView.addItemDecoration(stickyDecoration);

        adapter.setItems(dateGroups);
        adapter.sortItems();

        recyclerView.setTag(pos);
        headerPositionPending = false;
        if (listLayoutListener != null) {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(listLayoutListener);
        }
        listLayoutListener = () -> scrollListToSelected();
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listLayoutListener);
    }

    @Override
    public void showDate(Date date) {
        scrollCalendarTo(date);
        scrollListTo(date);
    }

    @Override
    public void showTitle(String title) {
        final Bundle bundle = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), bundle);
    }

    @Override
    public void showEmpty() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setTitle(R.string.calendar_alert_title)
                .setMessage(R.string.calendar_alert_message)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false);
        builder.show();
    }

    @Override
    public void refreshList() {
        LoadingDialog.show(getHostActivity());
    }

    /** Also closes the loading dialog that refreshList opened (a meet's Start until it has started). */
    @Override
    public void hideProgress() {
        super.hideProgress();
        LoadingDialog.dismiss();
    }

    @Override
    public void showMessage(String message) {
        if (getHostActivity() instanceof MainActivity) {
            ((MainActivity) getHostActivity()).showMessage(message, CalendarFragment.class);
        }
    }

    @Override
    public void showLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void hideLoading() {
        if (adapter != null) {
            adapter.addTodayHeaderIfNeeded();
            adapter.notifyDataSetChanged();
        }

        if (stickyDecoration != null) {
            stickyDecoration.invalidateHeaders();
        }
    }

    @Override
    public void onMeetingCreated(UserBinder binder) {
        if (binder != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("call_peer_user", new UserModel(binder.getBoard()));
            Navigator.navigateToAudioCall(getContext(), new MeetParticipant(binder), bundle);
        }
    }

    @Override
    public void onMeetingRemoved(UserBinder binder) {
        openMeetDetail(binder);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "onCreate() : savedInstanceState:" + bundle);

        // The presenter exists before any view does. It gets this fragment as its view only at the
        // end of initViews, so callbacks can reach views that exist.
        presenter = new CalendarPresenterImplNew();
        presenter.initialize(null);

        meetSessionManager = MepCoreManager.getInstance();
        // Registered here and removed in onDestroy, so the listener lives for the whole fragment
        // and not for a single view.
        meetSessionManager.addConnectionListener(networkStateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        if (presenter != null) {
            // Each resume asks the presenter to load more, and each pause asks it to refresh.
            presenter.loadMore();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible, the presenter is asked for the title and the
        // list is rebound through hideLoading.
        if (isVisibleToUser) {
            if (presenter != null) {
                presenter.getTitle();
            }
            hideLoading();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        // The view is detached from the presenter before the views are destroyed, and the popup
        // reference is dropped.
        if (presenter != null) {
            presenter.detachView();
        }
        popupWindow = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (presenter != null) {
            presenter.cleanup();
        }
        // Dismissed again here, in case a loading dialog that refreshList opened is still showing
        // when the fragment goes away.
        LoadingDialog.dismiss();

		// meetSessionManager is set in onCreate, so it is not null here and the removal matches
		// that registration.
		meetSessionManager.removeConnectionListener(networkStateListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.item_container == id) {
            // A meet opens its details, a type 500 board opens the scheduled workspace screen, and
            // a type 100 board opens its chat. Any other type does nothing.
            UserBinder binder = (UserBinder) v.getTag();
            if (binder.isMeet()) {
                openMeetDetail((UserBinder) v.getTag());
            } else if (binder.isBoardType500()) {
                startActivity(ScheduledWorkspaceDetailsActivity.createIntent(getHostActivity(), binder));
            } else if (binder.isBoardType100()) {
                OpenChat openChat = new OpenChat(getHostActivity(), null);
                openChat.openChat(binder);
            }
        } else if (R.id.primary_button == id) {
            handleItemAction((EventItemHolder.EventTag) v.getTag());
        } else if (R.id.tv_more_info == id || R.id.btn_info == id) {
            copyMeetText((EventItemHolder.EventTag) v.getTag());
        } else if (R.id.menu_move == id) {
            UserBinder binder = (UserBinder) v.getTag();
            ChatSearchRequest request = new ChatSearchRequest();
            // The request targets the board's collaborator, by email when one is set and otherwise
            // by user id. With no collaborator, the request is passed on with neither field set.
            BoardCollaborator boardCollaborator = binder.getBoardBinder().getCollaborator();
            if (boardCollaborator != null) {
                if (!TextUtils.isEmpty(boardCollaborator.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(boardCollaborator.getEmail());
                    request.setEmails(emails);
                } else {
                    List<String> userIds = new ArrayList<>();
                    userIds.add(boardCollaborator.getUserId());
                    request.setUserIds(userIds);
                }
            }
            if (presenter != null) {
                presenter.moveMeeting(binder, request);
            }
        }
    }

    @Override
    public ClickableViewHolder createDayViewHolder(ViewGroup parent, int viewType) {
        // Cell sizes come from the calendar's measured width. A tap on a day goes to onItemClick
        // with its position.
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_calendar_day, parent, false);
        return new CalendarDayHolder(getHostActivity(), view, getCellWidth(), getCellHeight(), (itemView, pos) -> onItemClick(itemView, pos));
    }

    @Override
    public void showBoardItems(List<DatedFlag> items, int pos) {
        // The day list is set through post, so the work runs later on the main thread.
        // setCalendarDays needs the calendar's width for getColumnCount, and that width is 0
        // before layout.
        Log.d(TAG, "setCalendarListItems listDays = " + items.size() + " / position = " + pos);
        calendarView.setTag(pos);
        calendarView.post(() -> setCalendarDays(items));
    }

    @Override
    public void onTouch(View v, MotionEvent event) {
        headerSelectEnabled = false;
        itemSelectEnabled = true;
    }

    @Override
    public void showGroupPage(List<AgendaItem> dateGroups, int pos) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (adapter != null) {
            adapter.insertItems(dateGroups, pos);
            adapter.notifyDataSetChanged();
        }
        if (stickyDecoration != null) {
            stickyDecoration.invalidateHeaders();
        }
    }

    @Override
    public void showBoardPage(List<DatedFlag> items, int pos) {
        if (calendarView != null) {
            calendarView.insertDays(items, pos);
        }
    }

    private int getCellHeight() {
        // While the fragment is not added, this returns 0 and leaves the cache empty, so a later
        // call computes the height.
        if (cellHeight == 0) {
            if (isAdded()) {
                cellHeight = getResources().getDimensionPixelSize(R.dimen.calendar_day_height);
            }
        }
        return cellHeight;
    }

    /**
     * Divides the calendar width by the column count. For example, 1000 px with a minimum day
     * width of 140 px gives 7 columns, and 1000 / 7 = 142 px per cell. With no columns yet, the
     * cell takes the whole width. If the width is still 0, the result is 0 and is computed again
     * next time.
     */
    private int getCellWidth() {
        if (cellWidth == 0) {
            if (isAdded()) {
                int width = calendarView.getWidth();
                if (getColumnCount() != 0) {
                    cellWidth = width / getColumnCount();
                } else {
                    cellWidth = width;
                }
            }
        }
        return cellWidth;
    }

    private int getColumnCount() {
        if (columnCount == 0) {
            if (isAdded()) {
                int width = calendarView.getWidth();
                // Integer division rounds down, so any space left over after whole columns does
                // not add a column.
                columnCount = width / getResources().getDimensionPixelSize(R.dimen.calendar_day_min_width);
            }
        }
        return columnCount;
    }


    /**
     * Falls back to today when there is no presenter yet. Scheduling and scrolling after removals
     * both use this date.
     */
    public Date getCurrentDate() {
        if (presenter != null) {
            return presenter.getDate();
        } else {
            return new Date();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (133 == requestCode && Activity.RESULT_OK == resultCode) {
            Bundle bundle = data.getExtras();
            boolean isJoinMeeting = data.getBooleanExtra("join_meer_flag", false);
            if (presenter != null) {
                UserBinderVO binder = ParcelUtils.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                if (binder != null) {
                    if (isJoinMeeting) {
                        joinMeet(binder.toUserBinder());
                    } else {
                        boolean isRestart = data.getBooleanExtra("start_meet_is_restart_flag", false);
                        presenter.setMeetingSelected(binder.toUserBinder(), isRestart);
                    }
                }
            }
        }
    }

    /**
     * Wires up the calendar, the schedule button, the list with its adapter and listeners, the
     * empty-view observer and the swipe refresh. The presenter is attached last, so any callback
     * it makes finds every view set up.
     */
    private void initViews() {
        calendarView = (CalendarView) findView(R.id.calendar_days);
        Log.d(TAG, "initViews: mCalendarView={}, this={}", calendarView, this);
        calendarView.setViewHolderInterface(this);
        calendarView.setListener(this);
        emptyView = findView(R.id.rlEmpty);
        // a new meet is scheduled on the day the calendar shows
        findView(R.id.schedule_meet).setOnClickListener(v -> Navigator.navigateToMeetScheduler(getHostActivity(), getCurrentDate().getTime()));

        recyclerView = (RecyclerView) findView(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Returning false lets touches go on to the rows and to scrolling. The listener only marks
        // the list as the driving side.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) {
                headerSelectEnabled = true;
                itemSelectEnabled = false;
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        adapter = new AgendaAdapter(getHostActivity(), this);
        recyclerView.setAdapter(adapter);
        // When scrolling stops, the first visible position is passed to onHeaderSelected, but only
        // if it differs from the last one reported. That moves the calendar to the group now at
        // the top.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                        int itemPosition = linearManager.findFirstVisibleItemPosition();
                        if (itemPosition != lastHeaderPosition) {
                            lastHeaderPosition = itemPosition;
                            onHeaderSelected(lastHeaderPosition);
                        }
                    }
                }
            }
        });

        // Insertions, removals and full changes all recheck whether the empty view should show.
        dataObserver = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);

        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.upgrade_swiperefresh);
        // A pull to refresh goes through refreshData. showMeetingGroups and showGroupPage stop the
        // spinner when data arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> CalendarFragment.this.refreshData());

        swipeRefreshLayout.setColorSchemeColors(ColorUtils.getThemeColor(requireContext(), R.attr.refresh_indicator_color, Color.BLACK));

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private void scrollToCalendarPosition() {
        // The global layout listener calls this on every layout pass. Only the first call after
        // setCalendarDays scrolls, because the flag stays set until the next data set.
        if (!calendarPositionPending) {
            scrollCalendarTo(presenter.getDate());
            calendarPositionPending = true;
        }
    }

    private void setCalendarDays(List<DatedFlag> listDays) {
        // Append placeholder days after the real ones
        for (int i = 0; i < getColumnCount() - 1; i++) {
            listDays.add(new DatedFlag(true));
        }

        calendarView.setDatas(listDays);
        calendarPositionPending = false;
        if (calendarLayoutListener != null) {
            calendarView.getViewTreeObserver().removeOnGlobalLayoutListener(calendarLayoutListener);
        }
        calendarLayoutListener = () -> scrollToCalendarPosition();
        calendarView.getViewTreeObserver().addOnGlobalLayoutListener(calendarLayoutListener);
    }

    /**
     * Same once-only guard for the list. headerPositionPending is cleared in showMeetingGroups and
     * set only here.
     */
    private void scrollListToSelected() {
        if (!headerPositionPending) {
            scrollListTo(presenter.getDate());
            headerPositionPending = true;
        }
    }

    /**
     * The tag's type picks the action: 0 start, 1 join, 2 exit the floating window, 3 start
     * through the presenter, 4 restart. Any other type does nothing. For start, join and restart,
     * a host meet-button callback takes over entirely when one is set.
     */
    private void handleItemAction(EventItemHolder.EventTag eventTag) {
        if (eventTag == null) {
            return;
        }
        final UserBinder binder = eventTag.event;
        switch (eventTag.type) {
            // start
            case 0: {
                Callback<FeedContract> callback = ((MEPClientDelegate) SdkClient.getDelegate()).getMeetButtonCallback();
                if (callback != null) {
                    Log.i(TAG, "Click start button: notify callback");
                    MeetParticipant participant = new MeetParticipant(binder);
                    callback.onResult(null, participant);
                    return;
                }

                // When this returns true, the start waits for the dialog's callback,
                // onStartConfirmed. Otherwise the meet starts at once as a non-restart.
                boolean early = MeetUtil.showEarlyStartDialog(binder, getHostActivity(), (obj, which) -> {
                    onStartConfirmed(eventTag, obj, which);
                });

                if (!early) {
                    startMeet(binder, false);
                }

                break;
            }
            // join
            case 1: {
                Callback<FeedContract> callback = ((MEPClientDelegate) SdkClient.getDelegate()).getMeetButtonCallback();
                if (callback != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    MeetParticipant participant = new MeetParticipant(binder);
                    callback.onResult(null, participant);
                    return;
                }

                // 1 is a Zoom meeting
                if (binder.getVendorServiceType() == 1) {
                    Log.d(TAG, "joinMeet: join zoom meeting");
                    UiUtils.launchZoomUrl(requireContext(), binder.getVendorJoinMeetUrl(), true);
                } else {
                    joinMeet(binder);
                }
                break;
            }
            case 2: {
                UiUtils.exitFloatingWindow();
                break;
            }
            case 3: {
                // Unlike cases 0, 1 and 4, this path does not check for the host callback.
                if (presenter != null) {
                    presenter.startMeeting(binder);
                }
                break;
            }
            // restart
            case 4: {
                Callback<FeedContract> callback = ((MEPClientDelegate) SdkClient.getDelegate()).getMeetButtonCallback();
                if (callback != null) {
                    Log.i(TAG, "Click start button: notify callback");
                    MeetParticipant participant = new MeetParticipant(binder);
                    callback.onResult(null, participant);
                    return;
                }

                startMeet(binder, true);
                break;
            }
        }
    }

    private void onStartConfirmed(EventItemHolder.EventTag tag, DialogInterface dlg, int which) {
        // Starts the tagged meet as a non-restart.
        startMeet(tag.event, false);
    }

    /**
     * A Zoom meet first sends its join URL as an invitation to the original workspace, then
     * launches its start URL. Any other meet is selected on the presenter with the restart flag.
     */
    private void startMeet(UserBinder binder, boolean itemRestartFlag) {
        // 1 is a Zoom meeting
        if (binder.getVendorServiceType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(),
                    binder.getMeetOriginalBoardId(),
                    binder.getVendorJoinMeetUrl(),
                    null);
            UiUtils.launchZoomUrl(requireContext(), binder.getVendorStartMeetUrl(), false);
        } else {
            startMeetWithOptions(binder, itemRestartFlag);
        }
    }

    private void startOrJoinCall(final UserBinder binder) {
        // A call cannot begin while the device is in a system phone call. The user gets a message,
        // and the presenter is not called.
        if (DialogUtils.isInSystemCall(AppContext.getAppContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.cannot_start_call_during_phone_call), null);
            return;
        }

        presenter.deleteMeeting(binder);
    }

    /**
     * The checks run in order. A meet already in progress blocks the join with a status alert.
     * After the invite dialog, the binder launcher can take over. Otherwise the meet goes either
     * to the call path or to the presenter's join, depending on its call flag.
     */
    private void joinMeet(UserBinder binder) {
        if (binder != null) {
            if (LiveMeetManager.isMeetInProgress()) {
                MeetUtil.showMeetStatusAlert(true);
                return;
            }
            MeetUtil.showInviteDialog(binder);

            if (BinderLauncher.launchBinderIfAllowed(binder, getContext())) {
                return;
            }

            if (binder.isMxCallFlagEnabled()) {
                startOrJoinCall(binder);
            } else {
                if (presenter != null) {
                    presenter.joinMeeting(binder);
                }
            }
        }
    }

    private void scrollCalendarTo(Date date) {
        if (presenter != null && calendarView != null) {
            calendarView.selectDate(date);
        }
    }

    /**
     * findPosition can return a position outside the adapter, and such results are ignored. An
     * offset of 0 puts the matching group at the top of the list.
     */
    private void scrollListTo(Date date) {
        if (adapter != null && presenter != null) {
            int position = adapter.findPosition(date);
            if (position >= 0 && position < adapter.getItemCount()) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            }
        }
    }

    /**
     * The flags are set before selectPosition, so the calendar side counts as the driving side
     * when onItemSelected checks itemSelectEnabled.
     */
    private void onItemClick(View v, int pos) {
        if (calendarView != null) {
            headerSelectEnabled = false;
            itemSelectEnabled = true;
            calendarView.selectPosition(pos);
        }
    }

    /**
     * Opens the URL of the meet's recording file. Nothing happens when the tag, the meet, the file
     * or the URL is missing.
     */
    private void copyMeetText(EventItemHolder.EventTag eventTag) {
        if (eventTag != null) {
            UserBinder binder = eventTag.event;
            if (binder != null) {
                FileResource file = binder.getMeetRecordBinder();
                if (file != null) {
                    String descstr = file.getUrl();
                    if (!TextUtils.isEmpty(descstr)) {
                        UiUtils.openFile(AppContext.getAppContext(), descstr);
                    }
                }
            }
        }
    }

    /**
     * The presenter's date is set back to the first calendar day, and auto refresh is turned off.
     * When the calendar has no days, only auto refresh changes.
     */
    private void refreshData() {
        if (presenter != null) {
            if (calendarView != null && calendarView.getDataList() != null && !calendarView.getDataList().isEmpty()) {
                presenter.setDate(calendarView.getDataList().get(0).getDate());
            }
            presenter.setAutoRefresh(false);
        }
    }

    /**
     * A host meet-item callback takes over when one is set. Otherwise the details screen opens for
     * a result, and the adapter decides whether the item counts as a restart.
     */
    public void openMeetDetail(UserBinder binder) {
        Callback<FeedContract> callback = ((MEPClientDelegate) SdkClient.getDelegate()).getMeetItemCallback();
        if (callback != null) {
            Log.i(TAG, "Click meet item: notify callback");
            MeetParticipant p = new MeetParticipant(binder);
            callback.onResult(null, p);
            return;
        }

        MeetUtil.openMeetDetailsForResult(getHostActivity(), this, binder, adapter.isRestartItem(binder));
    }

    private void startMeetWithOptions(UserBinder meetVO, boolean isRestart) {
        if (presenter != null) {
            presenter.setMeetingSelected(meetVO, isRestart);
        }
    }
}
