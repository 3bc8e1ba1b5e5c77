/*
 * Backs a meeting-list screen with LiveData. It loads meets for one board's id over a month or
 * over today, counts a badge, watches the board's members and closure, and forwards meet actions
 * to a presenter. The sync listener set in init pushes binder batches into the created, changed
 * and updated lists. initBinder supplies binderId and creates the board flow that member, closure
 * and reply updates depend on. A five-minute timer reloads the monthly list, the badge and today's
 * list on the main thread. onCleared releases the interactors, timer, presenter and EventBus
 * registration.
 */
package app.meet.calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.agenda.ui.CalendarPresenterImplNew
import app.agenda.ui.MeetingListPresenter
import app.binder2.MepCoreManager
import app.interactor.BoardCreator
import app.interactor.BinderListInteractor
import app.interactor.BoardFlowApi
import app.interactor.ResultCallback
import app.interactor.UserMeetsInteractor
import app.media2.BinderUtil
import app.model.Payload
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.FeedEntry
import app.model2.UserBinder
import resource.Resource
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class MeetListViewModel : ViewModel(), BinderListInteractor.BinderSyncListener {

    /**
     * Created in init and released in onCleared. Every fetch below goes through it with a
     * null-safe call, so after onCleared they fetch nothing.
     */
    private var binderInteractor: BinderListInteractor? = null
    /**
     * Null until initBinder runs, and replaced on each later initBinder call after the previous
     * one is released.
     */
    private var boardFlowApi: BoardFlowApi? = null
    /**
     * Guards EventBus registration so repeated initBinder calls register this object only once,
     * since EventBus rejects a second register of the same subscriber.
     */
    private var eventsRegistered = false

    /**
     * Non-null only between startTimer and stopTimer; startTimer checks it so a second timer is
     * never scheduled.
     */
    private var timer: Timer? = null
    private var board: Board? = null
    private var binderId: String? = null
    private var binderCreatedTime: Long = 0

    /**
     * Moves timer ticks onto the main thread, because LiveData.value may only be set there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Live Data for Fragments
    val createdMeets = MutableLiveData<Resource<List<UserBinder>>>()
    /**
     * Fed by onBindersDeleted, and only when the batch contains a meet of the current board.
     */
    val updatedMeets = MutableLiveData<Resource<List<UserBinder>>>()
    /**
     * Receives every changed batch, with no board filter.
     */
    val changedMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val todaysMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val monthlyMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val highlightedMeets = MutableLiveData<Resource<List<UserBinder>>>()
    /**
     * Holds the number of today's meets that are still current or restartable, excluding
     * rsvpStatus 20; it is 0 on error.
     */
    val badgeCount = MutableLiveData<Int>()
    val replyFlow = MutableLiveData<Resource<FeedEntry>>()
    val memberList = MutableLiveData<List<BoardCollaborator>>()
    /**
     * Set to true when the board flow reports onCancelled and never reset to false here.
     */
    val boardClosedFlag = MutableLiveData<Boolean>()

    // Month used by refreshMonthlyMeetList; the current month when null
    var monthCalendar: Calendar? = null

    var selectedCalendar: Calendar? = null

    // Set when a meet starts or ends
    var meetStateChanged: Boolean = false

    /**
     * Initialized in init and cleaned up in onCleared; the meet action methods below all forward
     * to it.
     */
    val presenter: MeetingListPresenter? = CalendarPresenterImplNew()

    /**
     * The sync listener is set before fetchAllBinders, so the onBinders callbacks are already
     * wired when the initial fetch starts.
     */
    init {
        binderInteractor = UserMeetsInteractor().apply {
            setSyncListener(this@MeetListViewModel)
            fetchAllBinders(null)
        }
        presenter?.initialize(null)
    }

    /**
     * Releases what init, initBinder and startTimer created. Nulling the references turns later
     * fetch calls into no-ops.
     */
    override fun onCleared() {
        binderInteractor?.release(); binderInteractor = null
        boardFlowApi?.release(); boardFlowApi = null
        stopTimer()
        presenter?.cleanup()
        EventBus.getDefault().unregister(this); eventsRegistered = false
        meetStateChanged = false
        super.onCleared()
    }

    /**
     * Stores the board and its id for all board-scoped fetches, then opens a flow on that board.
     * The id must be non-null: binderId!! throws otherwise, after the new flow has already been
     * stored in boardFlowApi.
     */
    fun initBinder(binder: Board?) {
        Log.d(TAG, "init: ")
        board = binder
        binderId = binder?.id
        binderCreatedTime = binder?.createdTime ?: 0L

        // Register event listener
        boardFlowApi?.release()
        BoardCreator(Board(binderId)).also { boardFlowApi = it }.apply {
            setFlowChangeListener(object : BoardFlowApi.FlowChangeAdapterBase() {
                // Members are reloaded on every online-state change, whatever upToDate is.
                override fun onOnlineChanged(upToDate: Boolean) {
                    boardFlowApi?.loadMembers(null)
                }

                override fun onStarted() {
                    Log.d(TAG, "onBinderSessionsUpdated: ")
                }

                override fun onCancelled() {
                    boardClosedFlag.value = true
                }
                // The added, updated and removed callbacks each publish the list they receive
                // unchanged, so memberList holds whatever the flow passed last.
                override fun onCollaboratorsAdded(members: List<BoardCollaborator>) {
                    memberList.value = members
                }
                override fun onCollaboratorsUpdated(members: List<BoardCollaborator>) {
                    memberList.value = members
                }
                override fun onCollaboratorsRemoved(members: List<BoardCollaborator>) {
                    memberList.value = members
                }
            })

            load(binderId!!, null)
        }

        // Receive meet started / ended events
        if (!eventsRegistered) {
            EventBus.getDefault().register(this)
            eventsRegistered = true
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Only codes 146 and 147 set the flag, and other payloads are ignored. The flag is cleared
        // only in onCleared.
        when (event.code) {
            146,
            147 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_MEET_STARTED or ACTION_MEET_ENDED")
                meetStateChanged = true
            }
        }
    }

    //-------------------------------------------------------------------------
    // Calendar date helpers
    private fun endOfMonthMillis(calendar: Calendar): Long {
        // Works on a clone so the caller's calendar is left unchanged. For a 30-day month it
        // yields day 30 at 23:59:59.000 in the calendar's time zone.
        val end = calendar.clone() as Calendar
        end[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        end[Calendar.HOUR_OF_DAY] = 23
        end[Calendar.MINUTE] = 59
        end[Calendar.SECOND] = 59
        end.clear(Calendar.MILLISECOND)
        return end.timeInMillis
    }

    private fun startOfMonthMillis(calendar: Calendar): Long {
        // Also works on a clone. It yields day 1 at 00:00:00.000, so together with
        // endOfMonthMillis the pair covers the whole month inclusively.
        val start = calendar.clone() as Calendar
        start[Calendar.DAY_OF_MONTH] = calendar.getActualMinimum(Calendar.DAY_OF_MONTH)
        start[Calendar.HOUR_OF_DAY] = 0
        start.clear(Calendar.MINUTE)
        start.clear(Calendar.SECOND)
        start.clear(Calendar.MILLISECOND)
        return start.timeInMillis
    }

    //-------------------------------------------------------------------------
    // Binder Events
    private fun hasBinderWithId(meets: List<UserBinder>?): Boolean {
        // Returns true when any meet belongs to the current board by meetOriginalBoardId. A null
        // or empty list gives false. While binderId is null, only meets whose meetOriginalBoardId
        // is also null match.
        var shouldNotify = false
        if (null != meets) {
            for (meet in meets) {
                if (meet.meetOriginalBoardId == binderId) {
                    shouldNotify = true
                    break
                }
            }
        }
        return shouldNotify
    }

    /**
     * Publishes the whole refreshed batch to createdMeets, not just the matching meets, and only
     * if at least one meet matches.
     */
    override fun onBindersRefreshed(meets: List<UserBinder>?) {
        val should = hasBinderWithId(meets)
        Log.d(TAG, "onMeetsCreated: notify=${should}")
        if (should) {
            createdMeets.value = Resource(meets, Resource.ResourceStatus.COMPLETED)
        }
    }

    override fun onBindersChanged(meets: List<UserBinder>?) {
        changedMeets.value = Resource(meets, Resource.ResourceStatus.COMPLETED)
    }

    /**
     * Same filter as onBindersRefreshed, but the whole deleted batch goes to updatedMeets.
     */
    override fun onBindersDeleted(meets: List<UserBinder>?) {
        val should = hasBinderWithId(meets)
        Log.d(TAG, "onMeetsUpdated: notify=${should}")
        if (should) {
            updatedMeets.value = Resource(meets, Resource.ResourceStatus.COMPLETED)
        }
    }

    //-------------------------------------------------------------------------
    // Meeting timer
    fun startTimer() {
        Log.d(TAG, "startTimer: ")
        // Calling startTimer again while the timer is running does nothing.
        if (timer == null) {
            Log.d(TAG, "startTimer: create timer")
            timer = Timer().also {
                // The first run is immediate (delay 0), then one follows every five minutes.
                // Because the rate is fixed, runs missed after a stall are caught up in a burst.
                it.scheduleAtFixedRate(
                    object : TimerTask() {
                        override fun run() {
                            // A TimerTask runs on the timer's own thread. The three refreshes are
                            // therefore posted to the main thread, where they set LiveData and
                            // launch in viewModelScope.
                            mainHandler.post {
                                refreshMonthlyMeetList()
                                refreshMeetBadgeCount()
                                refreshTodaysMeetList()
                            }
                        }
                    },
                    0, TimeUnit.MINUTES.toMillis(5)
                )
            }
        }
    }

    fun stopTimer() {
        Log.d(TAG, "stopTimer: ")
        // cancel stops further runs and purge drops the cancelled tasks. Nulling the field lets a
        // later startTimer create a fresh Timer, since a cancelled Timer cannot be scheduled
        // again.
        timer?.apply {
            cancel()
            purge()
        }
        timer = null
    }

    //-------------------------------------------------------------------------
    // Binder Interaction
    fun acceptMeet(meet: UserBinder) {
        Log.d(TAG, "acceptMeet: ")
        presenter?.startMeeting(meet)
    }

    fun declineMeet(meet: UserBinder) {
        Log.d(TAG, "declineMeet: ")
        presenter?.moveMeeting(meet, null)
    }

    fun startMoxoMeet(meet: UserBinder, isRestart: Boolean) {
        Log.d(TAG, "startMoxoMeet: ")
        presenter?.setMeetingSelected(meet, isRestart)
    }

    fun joinMeet(meet: UserBinder) {
        Log.d(TAG, "joinMeet: ")
        presenter?.joinMeeting(meet)
    }

    fun joinAudioCall(meet: UserBinder) {
        Log.d(TAG, "joinAudioCall: ")
        presenter?.deleteMeeting(meet)
    }

    fun fetchReplyFlow(entity: UserBinder) {
        // REQUESTING is posted before the call. If initBinder has not run, boardFlowApi is null,
        // nothing is fetched and the value stays REQUESTING.
        replyFlow.value = Resource(Resource.ResourceStatus.REQUESTING)
        boardFlowApi?.fetchReply(entity, 60, object : ResultCallback<FeedEntry> {
            override fun onSuccess(response: FeedEntry?) {
                replyFlow.value = Resource(response, Resource.ResourceStatus.COMPLETED)
            }
            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "fetchReplyFlow: code=$errorCode, message=$message")
                // The error keeps its code and message, unlike the list fetches, which post a bare
                // FAILED.
                replyFlow.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
            }
        })
    }

    /**
     * Runs the same query as refreshMonthlyMeetList, but for the month of c, and publishes the
     * result to highlightedMeets; c itself is not modified.
     */
    fun refreshMonthlyHighlightedMeets(c: Calendar) {
        Log.d(TAG, "refreshMonthlyHighlightedMeets: ")
        highlightedMeets.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            binderInteractor?.fetchBindersByOwner(
                startOfMonthMillis(c),
                endOfMonthMillis(c),
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meets: Collection<UserBinder>?) {
                        highlightedMeets.value = Resource(meets?.toList(), Resource.ResourceStatus.COMPLETED)
                    }
                    override fun onError2(errorCode: Int, message: String?) {
                        highlightedMeets.value = Resource(Resource.ResourceStatus.FAILED)
                    }
                }
            )
        }
    }

    fun refreshMonthlyMeetList() {
        Log.d(TAG, "refreshMonthlyMeetList: ")
        monthlyMeets.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            // Read inside the coroutine, so it uses monthCalendar as it is when the coroutine
            // runs.
            val calendar = monthCalendar ?: Calendar.getInstance()
            binderInteractor?.fetchBindersByOwner(
                startOfMonthMillis(calendar),
                endOfMonthMillis(calendar),
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meets: Collection<UserBinder>?) {
                        // A null collection is published as COMPLETED with null data.
                        monthlyMeets.value = Resource(meets?.toList(), Resource.ResourceStatus.COMPLETED)
                    }
                    override fun onError2(errorCode: Int, message: String?) {
                        monthlyMeets.value = Resource(Resource.ResourceStatus.FAILED)
                    }
                }
            )
        }
    }

    fun refreshTodaysMeetList() {
        Log.d(TAG, "refreshTodaysMeetList: ")
        // Unlike the other refreshes, this one returns before posting any status when binderId is
        // null or empty, so todaysMeets keeps its previous value.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "refreshTodaysMeetList: no original binderId, ignore it!")
            return
        }
        viewModelScope.launch {
            // Today's range runs from 00:00:00.000 to 23:59:59.000 in the default time zone, built
            // from two clones of the same current instant.
            val calendar = Calendar.getInstance()
            val startOfToday = calendar.clone() as Calendar
            startOfToday[Calendar.HOUR_OF_DAY] = 0
            startOfToday.clear(Calendar.MINUTE)
            startOfToday.clear(Calendar.SECOND)
            startOfToday.clear(Calendar.MILLISECOND)
            val endOfToday = calendar.clone() as Calendar
            endOfToday[Calendar.HOUR_OF_DAY] = 23
            endOfToday[Calendar.MINUTE] = 59
            endOfToday[Calendar.SECOND] = 59
            endOfToday.clear(Calendar.MILLISECOND)
            binderInteractor?.fetchBindersByOwner(
                startOfToday.timeInMillis,
                endOfToday.timeInMillis,
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meets: Collection<UserBinder>?) {
                        todaysMeets.value = Resource(meets?.toList(), Resource.ResourceStatus.COMPLETED)
                    }
                    override fun onError2(errorCode: Int, message: String?) {
                        todaysMeets.value = Resource(Resource.ResourceStatus.FAILED)
                    }
                }
            )
        }
    }

    /** Counts the meets again once a list has loaded. */
    fun refresh() = refreshMeetBadgeCount()

    /**
     * Fetches today's meets for the board as refreshTodaysMeetList does, but posts only a count to
     * badgeCount and skips the binderId check.
     */
    fun refreshMeetBadgeCount() {
        Log.d(TAG, "refreshMeetBadgeCount: ")
        viewModelScope.launch {
            val calendar = Calendar.getInstance()
            val startOfToday = calendar.clone() as Calendar
            startOfToday[Calendar.HOUR_OF_DAY] = 0
            startOfToday.clear(Calendar.MINUTE)
            startOfToday.clear(Calendar.SECOND)
            startOfToday.clear(Calendar.MILLISECOND)
            val endOfToday = calendar.clone() as Calendar
            endOfToday[Calendar.HOUR_OF_DAY] = 23
            endOfToday[Calendar.MINUTE] = 59
            endOfToday[Calendar.SECOND] = 59
            endOfToday.clear(Calendar.MILLISECOND)
            binderInteractor?.fetchBindersByOwner(
                startOfToday.timeInMillis,
                endOfToday.timeInMillis,
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meets: Collection<UserBinder>?) {
                        // First of all, collect the meets that can be restarted
                        val canRejoin = meets?.filter { meet ->
                            val others = meets.filter { m -> meet.meetSessionKey == m.meetSessionKey }
                            BinderUtil.isMeetCanRestart(meet, others)
                        } ?: emptyList()

                        // Then, count meets that are not outdated or can be restarted, skipping RSVP status 20
                        val nonOutdated = ArrayList<UserBinder>().apply {
                            addAll(canRejoin)
                        }
                        // Example: of four meets, if one is outdated and not restartable and
                        // another has rsvpStatus 20, the badge is 2. contains relies on UserBinder
                        // equality.
                        badgeCount.value = meets?.filter { meet ->
                            (BinderUtil.isNotOutdated(meet)
                                    || nonOutdated.contains(meet))
                                && meet.rsvpStatus != 20
                        }?.size ?: 0
                    }
                    override fun onError2(errorCode: Int, message: String?) {
                        badgeCount.value = 0
                    }
                }
            )
        }
    }

    /**
     * False when initBinder has not set a board.
     */
    fun isChannelClosed(): Boolean = board?.let { BinderUtil.isChannelClosed(it) } ?: false

    /**
     * False when there is no board or its sessions are null.
     */
    fun hasSessions(): Boolean = board?.sessions?.isNotEmpty() ?: false

    /**
     * True if the notification manager allows either deleting or inviting members.
     */
    fun canManageMeets(): Boolean = MepCoreManager.getInstance().notificationManager.let {
        it.canDelete() || it.canInviteMembers()
    }

    companion object {
        const val TAG = "MeetListViewModel"
    }

}// MeetListViewModel
