package com.belrazo.mepsdk.timeline;

import app.agenda.ui.RsvpStatusCallback;
import calls.CallListener;
import app.call.CallManager;
import app.callback.BooleanCallback;
import collection.SortedMultiMap;
import app.interactor.AppContext;
import app.timeline.TimelineFilterData;
import timeline.TimelineContract;
import timeline.TimelineView;
import org.greenrobot.eventbus.Subscribe;
import app.interactor.BinderListInteractor;
import app.interactor.ChatLifecycle;
import app.interactor.ResultCallback;
import app.interactor.SearchInteractor;
import app.media2.RelativeDateFormatter;
import app.meet3.MeetParticipant;
import app.model2.UserBinder;
import app.util.BinderUtils;
import app.res.R;
import unread.UnreadCounter;
import app.core.UserModel;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

class TimelinePresenter implements TimelineContract {

    private static final String TAG = "TimelinePresenter";

    private ModeHandler modeHandler;
    private long lastRefreshMillis = 0L;

    private final ChatLifecycle binder;
    private final UserBinderManager userBinderManager;
    private final ChatProvider listHolder;
    private final BinderListInteractor meetApi;

    // Ids of grouped meets by session key, sorted by start time.
    private final SortedMultiMap<String, TreeSet<String>> sortedIdsByKey = new SortedMultiMap<>();

    // Stores a map of all meets (regardless of a meet's display state).
    private final HashMap<String, MeetItem> meetsById = new HashMap<>();

    // Sets can't contain items with same time.
    private final Comparator<String> idComparator = (o1, o2) -> compareMeetIds(o1, o2);

    private int mode = -1;
    private TimelineView view = null;

    /**
     * Listen for changes to binder list and update meets.
     */
    private final BinderListInteractor.BinderSyncListener meetListener = new BinderListInteractor.BinderSyncListener() {
        @Override
        public void onBindersRefreshed(List<UserBinder> binders) {
            Log.d(TAG, "onMeetsCreated: " + binders);
            for (UserBinder binder : binders) {
                addMeet(binder);
            }
            updateMeetList();
        }

        @Override
        public void onBindersChanged(List<UserBinder> binders) {
            Log.d(TAG, "onMeetsDeleted: " + binders);
            for (UserBinder binder : binders) {
                removeMeet(binder);
            }
            updateMeetList();
        }

        @Override
        public void onBindersDeleted(List<UserBinder> binders) {
            Log.d(TAG, "onMeetsUpdated: " + binders);
            for (UserBinder binder : binders) {
                // Replace old meet wrappers with updated ones.
                removeMeet(binder);
                addMeet(binder);
            }
            updateMeetList();
        }
    };

    TimelinePresenter(
            ChatLifecycle binder,
            UserBinderManager userBinderManager,
            SearchInteractor searchInteractor,
            BinderListInteractor meetApi
    ) {
        this.binder = binder;
        this.userBinderManager = userBinderManager;
        this.listHolder = new ChatProvider(userBinderManager);
        this.meetApi = meetApi;
        this.meetApi.setSyncListener(meetListener);
        this.meetApi.setOrderListener(RsvpStatusCallback.INSTANCE);
    }

    private void addMeet(UserBinder meet) {
        MeetItem i = MeetItem.of(meet);
        MeetItem old;
        if ((old = meetsById.put(meet.getId(), i)) != null) {
            Log.w(TAG, "addMeetWrapper, two meets has same item id, new={}, old={}", i, old);
        }

        if (i.isGrouped()) {
            String key = i.getSessionKey();
            TreeSet<String> sorted = sortedIdsByKey.get(key);
            if (sorted == null) {
                sorted = new TreeSet<>(idComparator);
                sortedIdsByKey.put(key, sorted);
            }
            sorted.add(meet.getId());
        }
    }

    private static long hideInviteDelay(MeetItem it, long now) {
        long delay = it.getEndTime() - now;
        Log.d(TAG, "update meets, invite meet({}) will be hidden in {}ms", it, delay);
        return delay <= 0 ? Long.MAX_VALUE : delay;
    }

    private static long hideOngoingDelay(MeetItem it, long now) {
        long delay = it.getEndTime() - now;
        Log.d(TAG, "update meets, ongoing meet({}) will be hidden in {}ms", it, delay);
        return delay <= 0 ? Long.MAX_VALUE : delay;
    }
    //----------------------------------------------------------------------------------------------
    //
    // Logic that identifies which meets are currently displayed and their order
    //
    //----------------------------------------------------------------------------------------------

    private static int compareMeets(MeetItem lhs, MeetItem rhs) {
        if (lhs.getSection() < rhs.getSection()) {
            return -1;
        }
        if (lhs.getSection() > rhs.getSection()) {
            return 1;
        }

        int result = 0;
        if (lhs.getSection() == 0) {
            result = Long.compare(rhs.getReminderTime(), lhs.getReminderTime());
        } else if (lhs.getSection() == 1) {
            long l = rhs.isOngoing() ? rhs.getOngoingStartTime() : rhs.getStartTime();
            long r = lhs.isOngoing() ? lhs.getOngoingStartTime() : lhs.getStartTime();
            result = Long.compare(l, r);
        } else if (lhs.isPinned() && !rhs.isPinned()) {
            return 1;
        } else if (!lhs.isPinned() && rhs.isPinned()) {
            return -1;
        }
        if (result != 0) {
            return result;
        }

        result = Long.compare(rhs.getCreateTime(), lhs.getCreateTime());
        if (result != 0) {
            return result;
        }

        return -1;
    }

    private void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    private void removeMeet(UserBinder meet) {
        for (TreeSet<String> set : sortedIdsByKey.values()) {
            set.remove(meet.getId());
        }
        meetsById.remove(meet.getId());
    }

    private int compareMeetIds(String lhs, String rhs) {
        MeetItem lhsItem = meetsById.get(lhs);
        MeetItem rhsItem = meetsById.get(rhs);
        if (lhsItem == null) { return 1; }
        if (rhsItem == null) { return -1; }
        int result = Long.compare(lhsItem.getStartTime(), rhsItem.getStartTime());
        if (result != 0) { return result; }
        // Ensures we don't overwrite an item
        return -1;
    }
    //----------------------------------------------------------------------------------------------
    //
    // List of available meets changed
    //
    //----------------------------------------------------------------------------------------------

    private void onScheduledRefresh() {
        if (view != null) {
            updateMeetList();
        }
    }

    private final Comparator<MeetItem> meetComparator = (lhs, rhs) -> compareMeets(lhs, rhs);

    // Final list of meets currently displayed.
    private final TreeSet<MeetItem> displayedMeets = new TreeSet<>(meetComparator);

    // Decides whether a meet is shown and sets its display mode; lowers nextRefreshIn[0]
    // to the time until the meet's display state next changes.
    private static boolean shouldDisplayMeet(MeetItem i, long now, long[] nextRefreshIn) {
        if (i.isEnded()) {
            Log.d(TAG, "update meets, ignore meet({}), ended", i);
            return false;
        }

        if (i.isDeclined()) {
            Log.d(TAG, "update meets, ignore meet({}), declined", i);
            return false;
        }

        if (i.isOngoing()) {
            if (i.isDismissed()) {
                Log.d(TAG, "update meets, ignore meet({}), dismissed", i);
                return false;
            }

            if (i.isPersonal() || LiveMeetManager.isCurrentMeet(i.getSessionKey())) {
                Log.d(TAG, "update meets, show ongoing meet({})", i);
                i.setDisplayMode(1);
                return true;
            }

            if (i.isInvite()) {
                nextRefreshIn[0] = Math.min(nextRefreshIn[0], hideInviteDelay(i, now));
                i.setDisplayMode(2);
                return true;
            }

            if (i.hasReminder() && i.getReminderTime() <= now) {
                Log.d(TAG, "update meets, show ongoing JBH meet({})", i);
                i.setDisplayMode(1);
                return true;
            }

            if (i.hasReminder()) {
                nextRefreshIn[0] = Math.min(nextRefreshIn[0], showDelay(i, now));
            }

            Log.d(TAG, "update meets, ignore meet({}), JBH without reached reminder", i);
            return false;
        }

        if (i.getEndTime() <= now) {
            Log.d(TAG, "update meets, ignore meet({}), schedule time expired", i);
            return false;
        }

        if (i.isInvite()) {
            nextRefreshIn[0] = Math.min(nextRefreshIn[0], hideInviteDelay(i, now));
            i.setDisplayMode(2);
            return true;
        }

        if (i.getStartTime() <= now) {
            if (i.isDismissed()) {
                Log.d(TAG, "update meets, ignore meet({}), dismissed", i);
                return false;
            }

            if (!i.hasReminder()) {
                Log.d(TAG, "update meets, ignore meet({}), schedule time up without reminder", i);
                return false;
            }

            nextRefreshIn[0] = Math.min(nextRefreshIn[0], hideOngoingDelay(i, now));
            i.setDisplayMode(1);
            return true;
        }

        if (!i.hasReminder()) {
            nextRefreshIn[0] = Math.min(nextRefreshIn[0], ongoingDelay(i, now));
            return false;
        }

        if (i.getReminderTime() < now) {
            nextRefreshIn[0] = Math.min(nextRefreshIn[0], reminderDelay(i, now));
            i.setDisplayMode(0);
            return true;
        }

        nextRefreshIn[0] = Math.min(nextRefreshIn[0], showDelay(i, now));
        return false;
    }

    private static long reminderDelay(MeetItem i, long now) {
        long msUntilStart = i.getStartTime() - now;
        long delay;
        if (msUntilStart > TimeUnit.HOURS.toMillis(1)) {
            delay = msUntilStart % TimeUnit.HOURS.toMillis(1);
        } else if (msUntilStart > TimeUnit.MINUTES.toMillis(1)) {
            delay = msUntilStart % TimeUnit.MINUTES.toMillis(1);
        } else {
            delay = msUntilStart;
        }
        Log.d(TAG, "update meets, remind meet({}) will be refresh in {}ms", i, delay);
        return delay <= 0 ? Long.MAX_VALUE : delay;
    }

    private static long showDelay(MeetItem i, long now) {
        long delay = i.getReminderTime() - now;
        Log.d(TAG, "update meets, ignore meet({}), will be shown in {}ms", i, delay);
        return delay <= 0 ? Long.MAX_VALUE : delay;
    }

    private static long ongoingDelay(MeetItem i, long now) {
        long delay = i.getStartTime() - now;
        Log.d(TAG, "update meets, ignore meet({}), will be shown ongoing in {}ms", i, delay);
        return delay <= 0 ? Long.MAX_VALUE : delay;
    }

    private void updateMeetList() {
        Log.d(TAG, "update meets, count={}", meetsById.size());

        displayedMeets.clear();

        long now = System.currentTimeMillis();

        // Find the next timespan at which we need to update the displayed list.
        long[] nextRefresh = new long[]{Long.MAX_VALUE};

        for (MeetItem i : meetsById.values()) {
            if (i.isGrouped()) {
                continue;
            }

            if (shouldDisplayMeet(i, now, nextRefresh)) {
                displayedMeets.add(i);
            }
        }

        for (TreeSet<String> ids : sortedIdsByKey.values()) {
            for (String meetId : ids) {
                MeetItem item = meetsById.get(meetId);

                if (item == null) {
                    continue;
                }

                if (shouldDisplayMeet(item, now, nextRefresh)) {
                    displayedMeets.add(item);
                    break;
                }
            }
        }

        Log.d(TAG, "update meets, meets({})  displaying...", displayedMeets);
        if (view != null) {
            view.onMeetsLoaded(new ArrayList<>(displayedMeets));
        }

        if (0 < nextRefresh[0] && nextRefresh[0] < Long.MAX_VALUE) {
            Log.d(TAG, "update meets, final refresh in {}ms", nextRefresh[0]);
            AppExecutors.mainHandler().removeCallbacks(refreshTask);
            AppExecutors.mainHandler().postDelayed(refreshTask, nextRefresh[0]);
        }
    }

    private final Runnable refreshTask = this::onScheduledRefresh;

    private void refreshMeetData() {
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastRefreshMillis) < DateUtils.DAY_IN_MILLIS) {
            Log.d(TAG, "refreshMeetData cancelled, last refreshed at {}",
                    RelativeDateFormatter.formatRelativeDate(lastRefreshMillis));
            return;
        }

        Log.d(TAG, "retrieveMeetList...");
        meetApi.fetchBindersByTeam(
                now - 24 * 60 * 60 * 1000,
                now + 30L * 24 * 60 * 60 * 1000,
                new ResultCallback<Collection<UserBinder>>() {
                    @Override
                    public void onSuccess(Collection<UserBinder> result) {
                        Log.d(TAG, "retrieveMeetList, count={}", result.size());
                        displayedMeets.clear();
                        sortedIdsByKey.clear();
                        meetsById.clear();
                        lastRefreshMillis = now;
                        for (UserBinder meet : result) {
                            addMeet(meet);
                        }
                        updateMeetList();
                    }

                    @Override
                    public void onError2(int code, String error) {
                        Log.d(TAG, "retrieveMeetList failed, code={}, msg={}", code, error);
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    //
    // Action methods
    //
    //----------------------------------------------------------------------------------------------

    @Override
    public void loadPrevious() {
        listHolder.getPager().loadPrevious();
    }

    @Override
    public void declineMeet(MeetItem meetWrapper) {
        showProgress();

        UserBinder meet = meetWrapper.getMeet();
        UserBinder sendMeet = meet.isRecurringMeet() ? meet.copyForRecurrence() : meet;

        meetApi.restoreBinder(sendMeet, new ResultCallback<Void>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Decline meet[id={}] failed!",
                        meetWrapper.getMeet().getBoardId());
            }

            @Override
            public void onSuccess(Void result) {
                hideProgress();
                updateMeetList();
                if (view != null) {
                    view.showSnackbarRes(R.string.meet_declined);
                }
                Log.i(TAG, "Decline meet[id={}] successfully!",
                        meetWrapper.getMeet().getBoardId());
            }
        });
    }

    @Override
    public void markAsRead(ChatWrapper chat) {
        showProgress();

        UserBinder binder = chat.getBinder();

        if (binder.getAccessedTime() == 0 && BinderUtils.needsDefaultNotificationSettings(binder)) {
            Log.i(TAG, "clearUnread: already joined, but default notification " +
                    "settings not applied. Apply now.");
            this.binder.applyDefaultNotificationSettings(binder, null);
        }

        this.binder.markBinderAsRead(binder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read successfully!",
                        binder.getBoardId());
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read failed!",
                        binder.getBoardId());
            }
        });

        UnreadCounter.getInstance().clear(binder.getBoardId());
    }

    @Override
    public void loadNext() {
        listHolder.getPager().loadNext();
    }

    @Override
    public void setMode(int newMode) {
        if (newMode == mode) {
            Log.w(TAG, "set mode from {} to {}", mode, newMode);
            return;
        }

        Log.d(TAG, "set mode from {} to {}", mode, newMode);
        mode = newMode;

        if (modeHandler != null) {
            modeHandler.release();
        }

        switch (newMode) {
            case 150:
                modeHandler = new ChatGroupingPresenter(view, listHolder);
                break;
            case 200:
                modeHandler = new TeamGroupingPresenter(view, listHolder);
                break;
            case 300:
                modeHandler = new ClientGroupingPresenter(view, listHolder);
                break;
            case 400:
                modeHandler = new ScheduledMode(view, listHolder,
                        AppContext.getResourceString(R.string.meets_mode_title));
                break;
            default:
                modeHandler = new SearchTimelinePresenter(view, listHolder);
                break;
        }

        listHolder.setModeHandler(modeHandler);
    }

    @Override
    public void startMeet(MeetItem item) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startMeet(), a meet in progress!");
            return;
        }
        showProgress();

        UserBinder meet = item.getMeet();

        LiveMeetManager.getInstance().startScheduledMeetSimple(meet, null,
                new LiveMeetManager.MeetStartListener() {
                    @Override
                    public void onStarted(String meetId) {
                        LiveMeetManager.getInstance().updateMeetFlags(true,
                                new MeetParticipant(meet).getSettings().isEnabled() && meet.isHostVideoOn());

                        if (view != null) {
                            view.onLiveMeetRequested(meetId);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onStartFailed(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    @Override
    public void forceRefresh() {
        userBinderManager.syncBinders(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void release() {
        AppExecutors.mainHandler().removeCallbacks(refreshTask);
        this.view = null;
        userBinderManager.unregister(this);
        this.binder.release();
        meetApi.release();
        this.displayedMeets.clear();
        this.sortedIdsByKey.clear();
        this.meetsById.clear();
        this.lastRefreshMillis = 0L;
    }

    @Override
    public void onDestroy() {
        MeetEventBus.unregister(this);
        release();
    }

    @Override
    public void setFilter(TimelineFilterData filter) {
        Log.d(TAG, "set filter {}", filter);
        if (modeHandler != null) {
            modeHandler.setFilter(filter);
        }
    }

    @Override
    public TimelineFilterData getFilter() {
        return modeHandler.getFilter();
    }

    @Override
    public void acceptMeet(MeetItem meetWrapper) {
        showProgress();

        UserBinder meet = meetWrapper.getMeet();
        UserBinder sendMeet = meet.isRecurringMeet() ? meet.copyForRecurrence() : meet;

        meetApi.leaveBinder(sendMeet, new ResultCallback<Void>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Accept meet[id={}] failed!",
                        meetWrapper.getMeet().getBoardId());
            }

            @Override
            public void onSuccess(Void result) {
                hideProgress();
                updateMeetList();
                if (view != null) {
                    view.showSnackbarRes(R.string.meet_accepted);
                }
                Log.i(TAG, "Accept meet[id={}] successfully!",
                        meetWrapper.getMeet().getBoardId());
            }
        });
    }

    @Override
    public void search(String key, boolean loadMore) {
        Log.d(TAG, "search: keyword={}, loadMore={}", key, loadMore);
        if (key.isEmpty()) {
            if (!listHolder.getItems().isEmpty()) {
                listHolder.clearItems();
            }
        } else {
            listHolder.getPager().search(key, modeHandler instanceof SearchTimelinePresenter);
        }
    }

    @Override
    public void joinMeet(final UserBinder meet) {
        if (DialogUtils.isInPhoneCall(AppContext.getAppContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showError(AppContext.getResourceString(R.string.phone_call_in_progress));
            }
            return;
        }
        showProgress();
        final MeetParticipant meetParticipant = new MeetParticipant(meet);
        LiveMeetManager.getInstance().joinAudioCall(meetParticipant, new BooleanCallback<CallListener>() {
            @Override
            public void onSuccess(CallListener call) {
                Log.i(TAG, "joinAudioCall: completed");

                CallManager.getInstance().setCurrentCall(call);

                hideProgress();
                Bundle bundle = new Bundle();
                bundle.putParcelable("call_peer_user", new UserModel(meet.getBoard()));

                if (view != null) {
                    view.onNavigateAudioCall(meetParticipant, bundle);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.AudioEvent audioEvent) {
        int what = audioEvent.getCode();
        if (what == 257 || what == 259) {
            updateMeetList();
        }
    }

    @Override
    public void startScheduledMeet(UserBinder meet) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + meet.getMeetSessionKey());
        if (TextUtils.isEmpty(meet.getMeetSessionKey())) {
            return;
        }
        showProgress();

        LiveMeetManager.getInstance().joinMeet(meet.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }

            @Override
            public void onJoined(String meetId) {
                LiveMeetManager.getInstance().updateMeetFlags(true, false);

                if (view != null) {
                    view.onLiveMeetRequested(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        }, null);
    }

    @Override
    public void hideMeet(MeetItem item) {
        showProgress();
        meetApi.hideBinder(item.getMeet(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
                updateMeetList();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void setVisible(boolean isVisible) {
        if (isVisible) { UnreadCounter.getInstance().refresh(); }
        if (isVisible) { refreshMeetData(); }
    }

    @Override
    public void attachView(TimelineView view) {
        this.view = view;
        Log.d(TAG, "retrieve UserBinder list...");
        userBinderManager.register(this);
        userBinderManager.setListHolder(listHolder);
        meetApi.fetchAllBinders(null);
        MeetEventBus.register(this);
        setMode(100);
    }

    @Override
    public void loadMoreChatResults() {
        listHolder.getPager().loadMoreTitleMatches();
    }

    @Override
    public void loadMoreMemberResults() {
        listHolder.getPager().loadMoreMemberMatches();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void remindLater(MeetItem item, long later) {
        showProgress();
        meetApi.moveBinder(item.getMeet(), later, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
                updateMeetList();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void shareChatNow(ChatWrapper chat) {
        android.app.Activity activity = AppContext.getCurrentActivity();
        UserBinder binder = chat.getBinder();
        if (activity == null || binder == null) {
            return;
        }
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_TEXT, binder.getDisplayName());
        activity.startActivity(android.content.Intent.createChooser(send, null));
    }
}
