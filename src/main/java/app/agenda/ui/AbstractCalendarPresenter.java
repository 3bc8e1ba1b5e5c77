/*
 * Builds a date-grouped calendar list of meets and turns user actions on those meets into
 * live-meet and call operations. initialize creates the binder interactor and registers this
 * object as its sync listener and on the EventBus; attachView then fetches all binders. Subclasses
 * load the window reqStartTime..reqEndTime through loadMeetsFromServer, and populateList turns a
 * meet list into day keys and agenda rows for the view. setAutoRefresh moves that shared window
 * back 60 days per call. loadMore starts a periodic timer that refresh and cleanup cancel; cleanup
 * also releases the interactor and unregisters from the EventBus, so it belongs after initialize.
 */
package app.agenda.ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.call.CallManager;
import app.callback.BooleanCallback;
import app.request.ChatSearchRequest;
import contact.AgendaItem;
import app.contact.DatedFlag;
import app.interactor.AppContext;
import app.interactor.BinderListInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.media2.AppDateUtils;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.meet3.MeetParticipant;
import app.model.Payload;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.notify.MeetNotifier;
import calls.CallListener;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractCalendarPresenter implements MeetingListPresenter, BinderListInteractor.BinderSyncListener {
    protected static final String TAG = "x";
    protected MeetingListView view;
    protected BinderListInteractor meetController;
    /**
     * Both bounds start at 0, so until a subclass sets reqStartTime, the first setAutoRefresh
     * computes a window that ends at epoch 0.
     */
    protected long reqStartTime = 0;
    protected long reqEndTime = 0;
    /**
     * Created with the presenter, so it binds to the Looper of the constructing thread; the
     * no-argument Handler constructor throws if that thread has no Looper.
     */
    private Handler handler = new Handler();
    /**
     * Null means no periodic refresh is running; loadMore creates it once, and refresh and cleanup
     * cancel it and set it back to null.
     */
    private Timer refreshTimer;
    private Comparator<UserBinder> meetComparator = (user3, t1) -> compareMeets(user3, t1);
    private Comparator<DatedFlag> dateComparator = (user3, t1) -> compareDates(user3, t1);

    /**
     * Stays null until setDate; showDate calls date.getTime(), so getTitle or populateList with an
     * attached view need setDate to have run first.
     */
    protected Date currentDate;

    /**
     * Runs on the Timer's background thread, so it posts the view update to the handler instead of
     * calling the view directly.
     */
    private void onRefreshTick() {
        handler.post(() -> notifyViewRefresh());
    }

    /**
     * Subtracts the days even though the argument is positive: shiftDays(t, 60) returns the
     * instant 60 calendar days before t. The arithmetic uses the default time zone, so across a
     * DST change the gap may not be exactly 60 × 24 hours.
     */
    protected long shiftDays(long timeMillis, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTimeInMillis();
    }

    private void notifyViewRefresh() {
        if (view != null) {
            view.hideLoading();
        }
    }

    /**
     * Midnight in the local time zone at the start of the current day, with seconds and
     * milliseconds cleared.
     */
    protected long getStartOfToday() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns whether the meet controller has more data to load;
     * {@code true} when there is no controller.
     */
    @Override
    public boolean hasMore() {
        if (meetController != null) {
            return meetController.hasPendingChanges();
        }
        return true;
    }

    @Override
    public void setDate(Date date) {
        // showDate assigns currentDate again and only shows the formatted text when a view is
        // attached.
        currentDate = date;
        showDate(date);
    }

    @Override
    public Date getDate() {
        return currentDate;
    }

    @Override
    public void refresh() {
        // Only stops the periodic timer; purge drops its cancelled tasks. A later loadMore creates
        // a new timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void getTitle() {
        showDate(currentDate);
    }

    /**
     * Orders meets ascending by BinderUtil.getMeetSortTime and uses only the sign of the
     * difference; for example, times 1000 and 400 give 600 > 0, so the result is 1.
     */
    private static int compareMeets(UserBinder user3, UserBinder t1) {
        long user3Time = BinderUtil.getMeetSortTime(user3);
        long t1Time = BinderUtil.getMeetSortTime(t1);
        if (user3Time == t1Time) {
            return 0;
        }
        return (user3Time - t1Time) > 0 ? 1 : -1;
    }

    /**
     * Same ascending rule as compareMeets, applied to each flag's Date; getDate must be non-null
     * for both arguments.
     */
    private static int compareDates(DatedFlag user3, DatedFlag t1) {
        long t0Time = user3.getDate().getTime();
        long t1Time = t1.getDate().getTime();
        if (t0Time == t1Time) {
            return 0;
        }
        return (t0Time - t1Time) > 0 ? 1 : -1;
    }

    /**
     * Moves the requested time range 60 days back and loads the previous meets.
     */
    @Override
    public void setAutoRefresh(boolean isRefresh) {
        // The old start becomes the new end, so a window [S, E] becomes [S minus 60 days, S]; for
        // example, start day 100 gives end day 100 and start day 40.
        reqEndTime = reqStartTime;
        reqStartTime = shiftDays(reqEndTime, 60);
        Log.d(TAG,
                "loadPreviousMeets mReqStartTime = {}, mReqEndTime = {}",
                DateTimeUtils.formatDateTimeRelative(reqStartTime),
                DateTimeUtils.formatDateTimeRelative(reqEndTime));
        // The server is asked only while the window end is after the current user's created time.
        // Otherwise populateList gets null, so only filler day keys appear (when isRefresh), and
        // loading is hidden here because no load call is made.
        if (reqEndTime > MyProfileInteractorImpl.getInstance().getCurrentUser().getCreatedTime()) {
            loadMeetsFromServer(isRefresh);
        } else {
            populateList(null, isRefresh);
            if (view != null) {
                view.hideLoading();
            }
        }
    }

    private void showDate(Date date) {
        currentDate = date;
        if (view != null) {
            // Formats with the application context and the flag value 308; date must be non-null.
            String s = DateUtils.formatDateTime(AppContext.getAppContext(), date.getTime(), 308);
            view.showMessage(s);

        }
    }

    /**
     * keyList is the set of formatted day keys used for de-duplication. mutableKeyList holds one
     * DatedFlag per key, true for days with meets and false for filler days. groupDataList holds
     * one AgendaItem per kept meet.
     */
    protected void populateList(List<UserBinder> meetList, boolean isRefresh) {
        List<String> keyList = new ArrayList<>();
        List<DatedFlag> mutableKeyList = new ArrayList<>();
        List<AgendaItem> groupDataList = new ArrayList<>();

        if (meetList != null) {
            // Sorts the caller's list in place, so it must be mutable and its order changes for
            // the caller.
            Collections.sort(meetList, meetComparator);
            for (UserBinder t : meetList) {
                if (t == null) {
                    continue;
                }
                // The calendar flag is set before the time filter, so meets skipped below are
                // flagged too.
                t.setCalendarItem(true);
                long timestamp = BinderUtil.getMeetSortTime(t);
                // Skips meets after the last millisecond of the day 60 days from now; because the
                // list is sorted, every later meet is skipped as well.
                if (timestamp > getLastSyncTime()) {
                    continue;
                }
                String key = AppDateUtils.formatDate(timestamp);

                // The key is parsed back into a Date, so every meet with the same key shares one
                // grouping date.
                Date datedBinder = AppDateUtils.parseDate(key);

                if (!keyList.contains(key)) {
                    keyList.add(key);
                    mutableKeyList.add(new DatedFlag(datedBinder, true));
                }

                AgendaItem datedBinderObject = new AgendaItem(datedBinder, key, t);
                groupDataList.add(datedBinderObject);

            }
        }

        // On refresh, every day from now through 60 days ahead (61 iterations, since the end is
        // now plus 61 days and the bound is exclusive) gets a key when no meet already produced
        // one.
        if (isRefresh) {
            GregorianCalendar calendar = new GregorianCalendar();
            Date startDate = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 61); //2 months
            Date endDate = calendar.getTime();

            Date currentMonth = startDate;
            while (currentMonth.before(endDate)) {
                calendar.setTime(currentMonth);

                String keyGroup = AppDateUtils.formatDate(currentMonth.getTime());
                if (!keyList.contains(keyGroup)) {
                    keyList.add(keyGroup);

                    // Reference equality holds only on the first iteration, because each later
                    // Calendar.getTime returns a new Date. It adds a row with a null binder for
                    // today only when today has no meet and meetList is non-empty.
                    if (currentMonth == startDate && meetList != null && meetList.size() > 0) {
                        AgendaItem datedBinderObject = new AgendaItem(currentMonth, keyGroup, null);
                        groupDataList.add(datedBinderObject);
                    }

                    mutableKeyList.add(new DatedFlag(currentMonth, false));
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                currentMonth = calendar.getTime();
            }
            // Filler days were appended after the meet days, so this sort restores date order; the
            // non-refresh branch keeps the order of the sorted meet list.
            Collections.sort(mutableKeyList, dateComparator);
            if (view != null) {
                view.showBoardItems(mutableKeyList, 0);
                view.showMeetingGroups(groupDataList, 0);
                showDate(currentDate);
            }
        } else {
            if (view != null) {
                view.showBoardPage(mutableKeyList, 0);
                view.showGroupPage(groupDataList, 0);
                view.showDate(currentDate);
                showDate(currentDate);
            }
        }
    }

    /**
     * Refreshes the list before asking LiveMeetManager to start the scheduled meet; the outcome
     * reaches the view through the listener below.
     */
    private void startMeet(UserBinder m, boolean bAudio) {
        if (view != null)
            view.refreshList();

        // Start the meet
        LiveMeetManager.getInstance().startScheduledMeet(m, null, bAudio, new LiveMeetManager.MeetStartListener() {

            @Override
            public void onStarted(String meetId) {
                if (view != null) {
                    MeetParticipant participant = new MeetParticipant(m);
                    // The second flag is true only when the participant has mute-on-entry and the
                    // binder reports the meet as already started.
                    if (participant.hasMuteOnEntry() && m.isMeetStarted())
                        LiveMeetManager.getInstance().updateMeetFlags(true, true);
                    else
                        LiveMeetManager.getInstance().updateMeetFlags(true, false);
                    view.showTitle(meetId);
                    view.hideProgress();
                }

            }

            @Override
            public void onStartFailed(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    // Only error code 404 switches the view to its empty state; every failure
                    // hides progress.
                    if (errCode == 404) {
                        view.showEmpty();
                    }
                }
            }
        });
    }

    @Override
    public void deleteMeeting(UserBinder t) {
        if (view != null) {
            view.showProgress();
        }
        UserBinder meet = t;
        MeetParticipant participant = new MeetParticipant(meet);
        final UserBinder m = t;
        LiveMeetManager.getInstance().joinAudioCall(participant, new BooleanCallback<CallListener>() {
            @Override
            public void onSuccess(CallListener callParticipant) {
                Log.i(TAG, "joinAudioCall: completed");
                // Keep the calling connection
                CallManager.getInstance().setCurrentCall(callParticipant);
                if (view != null) {
                    view.hideProgress();
                    view.onMeetingCreated(m);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void joinMeeting(UserBinder t) {
        // While any live meet runs, nothing new is joined: the same session key brings that meet
        // forward, and any other key is only logged.
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(t.getMeetSessionKey()))
                MeetNotifier.getInstance().showMeet();
            else
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d("CalendarPresenterImpl", "joinMeet meetId" + t.getMeetSessionKey());
        // An empty session key returns before progress is shown, so no progress indicator is left
        // open.
        if (TextUtils.isEmpty(t.getMeetSessionKey()))
            return;

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().joinMeet(t.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {

            @Override
            public void onJoinFailed(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoined(String meetId) {
                // Unlike startMeet, a join always sets the flags to (true, false), with no
                // mute-on-entry check.
                LiveMeetManager.getInstance().updateMeetFlags(true, false);
                if (view != null) {
                    view.showTitle(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }

        }, (app.meet.MeetServiceOptions.MeetOptions) null);
    }

    @Override
    public void initialize(Void unused) {
        meetController = createMeetController();
        meetController.setSyncListener(this);
        meetController.setOrderListener(RsvpStatusCallback.INSTANCE);
        EventBus.getDefault().register(this);
    }

    /**
     * Package-private factory; a subclass in this package can override it to supply another
     * interactor.
     */
    BinderListInteractor createMeetController() {
        return new UserMeetsInteractor();
    }

    @Override
    public long getLastSyncTime() {
        // Returns the end of the day 60 days from now: any time today maps to day+60 at
        // 23:59:59.999 local time. populateList drops meets after this instant.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 60);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    @Override
    public void loadMore() {
        // The null check keeps repeated calls from stacking timers; the first tick fires only
        // after the full period.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // refresh the view every 5 minutes
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    onRefreshTick();
                }
            }, 300000, 300000);
        }
    }

    /**
     * Called by setAutoRefresh once the window has been shifted; isRefresh is passed through
     * unchanged.
     */
    abstract protected void loadMeetsFromServer(boolean isRefresh);

    @Override
    public void onBindersDeleted(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsUpdated");
        if (view != null)
            view.showAppendedMeetings(binders);
    }

    @Override
    public void onBindersRefreshed(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsCreated");
        // Requires a non-null list; each binder gets its calendar flag even when no view is
        // attached.
        for (UserBinder t : binders) {
            t.setCalendarItem(true);
        }
        if (view != null)
            view.showMeetingList(binders);
    }

    @Override
    public void onBindersChanged(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsDeleted");
        if (view != null)
            view.showRemovedMeetings(binders);
    }

    @Override
    public void startMeeting(UserBinder binder) {
        if (meetController != null) {
            if (view != null) {
                view.showProgress();
            }
            meetController.updateBinder(binder, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void v) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError2(int errCode, String msg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }


            });
        }
    }

    @Override
    public void setMeetingSelected(UserBinder b, boolean audioEnable) {
        // Non-meet or null binders are only logged. A meet in progress is joined; otherwise a new
        // start is refused while another live meet runs.
        if (b != null && b.isMeet()) {
            if (BinderUtil.isMeetInProgress(b)) {
                joinMeeting(b);

            } else {
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w(TAG, "startScheduledMeet(), meet already started!");
                    return;
                }

                // log the other member of the meet
                BoardCollaborator pr = BinderUtil.findMeetPeerContact(b);
                Log.i(TAG, "startScheduledMeet: peer={}", pr);
                startMeet(b, audioEnable);
            }

        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }


    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        switch (payload.getCode()) {
            case 146:
            case 147: {
                if (view != null) {
                    view.showAppendedMeetings(null);
                }
            }
            break;
            case 211: {
                UserBinder b = (UserBinder) payload.getData();
                if (view != null) {
                    view.onMeetingRemoved(b);
                }
            }
            break;
            default:
        }
    }

    @Override
    public void attachView(MeetingListView view) {
        this.view = view;
        if (this.view != null)
            this.view.showProgress();
        if (meetController != null)
            meetController.fetchAllBinders(null);
    }

    @Override
    public void detachView() {
        // Every callback checks view for null, so results that arrive after detaching are dropped;
        // the refresh timer keeps running until refresh or cleanup.
        view = null;
    }

    @Override
    public void cleanup() {
        if (meetController != null) {
            meetController.release();
            meetController = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void moveMeeting(final UserBinder b, final ChatSearchRequest request) {
        if (meetController != null) {
            if (view != null) {
                view.showProgress();
            }
            meetController.hideBinder(b, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        // The group selection goes to the view only after hideBinder
                        // succeeds.
                        view.onGroupSelected(request);
                    }
                }

                @Override
                public void onError2(int errCode, String msg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }
}
