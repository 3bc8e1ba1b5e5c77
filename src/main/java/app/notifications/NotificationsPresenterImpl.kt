package app.notifications

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.interactor.BoardCreator
import app.interactor.ResultCallback
import app.interactor.UserListInteractor
import app.interactor.UserTeamsInteractor
import app.binder.files.BinderLoader
import app.binder2.MepCoreManager
import app.binder2.ObjectListener
import app.binder2.UserNotificationManager
import app.chat3.ChatController
import app.core.InteractorFactory
import app.core.ValueCache
import app.media2.ActionQueue
import app.media2.UniqueAction
import app.model2.Entity
import app.model2.FeedEntry
import app.model2.SignDocument
import app.model2.Team
import app.model2.Todo
import app.model2.Transaction
import app.model2.UserBinder
import app.model2.UserNotification
import app.model2.UserRelation
import app.interactor.AppContext
import app.res.R
import app.roles.ProjectActivity
import app.util.MeetUtil
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.callback.BooleanCallback
import app.dialog.AlertDialogBuilder

/**
 * The same instance serves as presenter, notification listener and team-change listener, so the
 * notification manager and the team interactor both call back into it.
 */
class NotificationsPresenterImpl: NotificationsPresenter, ObjectListener<UserNotification>, UserListInteractor.UserListListener {
    /**
     * Every UI call goes through a safe call on this field, so callbacks that finish after
     * detachView are silently dropped.
     */
    var view: NotificationsView? = null
        private set
    /**
     * Assigned in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mUserNotificationManager: UserNotificationManager
    private lateinit var userTeamsInteractor: UserListInteractor
    /**
     * Replaced wholesale when the team subscription succeeds, then adjusted by onTeamsAdded and
     * onTeamsRemoved; findTeam reads it for every notification whose locKey is not "GMGM".
     */
    val teams: MutableList<Team> = ArrayList()
    /**
     * Holds at most one in-flight BinderLoader; openEntity releases any previous one before
     * starting another.
     */
    private var pendingRequest: BinderLoader? = null
    /**
     * Stays null until attach; onLoaded and onCreated launch through a safe call, so without a
     * scope nothing reaches the view.
     */
    private var scope: CoroutineScope? = null

    /**
     * Idempotent: after the first call the field is null, so later calls do nothing.
     */
    private fun cancelPendingRequest() {
        pendingRequest?.release()
        pendingRequest = null
    }

    /**
     * Turns the callback API into a suspend call that never throws: on error it resumes with an
     * empty list, so the result can hold fewer binders than ids were requested. Cancelling the
     * calling coroutine cancels the wait.
     */
    private suspend fun fetchBinders(ids: List<String>): List<UserBinder> {
        return suspendCancellableCoroutine { continuation ->
            val binders = ArrayList<UserBinder>()
            MepCoreManager.getInstance().messageManager.fetchBinders(
                ids,
                object : ResultCallback<Collection<out UserBinder>> {
                    override fun onSuccess(response: Collection<out UserBinder>?) {
                        response?.also {
                            binders.addAll(it)
                        }
                        // The null second argument means no cancellation handler is attached to
                        // the resumed value.
                        continuation.resume(binders, null)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        continuation.resume(binders, null)
                    }
                }
            )
        }
    }

    /**
     * Asks a fresh UserTeamsInteractor for the managed teams, not the shared one, and returns the
     * first whose teamId equals clientGroupId. It resumes with null on no match or on error.
     */
    private suspend fun fetchTeam(clientGroupId: String): Team? {
        return suspendCancellableCoroutine { continuation ->
            UserTeamsInteractor().retrieveManagedTeams(
                object : ResultCallback<Collection<out Team>> {
                    override fun onSuccess(response: Collection<out Team>?) {
                        val target = response?.find {
                            it.teamId == clientGroupId
                        }
                        continuation.resume(target, null)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        continuation.resume(null, null)
                    }

                }
            )
        }
    }

    private fun openEntity(entity: Entity, userNotification: UserNotification, isWorkflow: Boolean) {
        cancelPendingRequest()
        val (sequence, entityName) = when (entity) {
            is Todo -> userNotification.todoSequence to "todo"
            is SignDocument -> userNotification.boardSequence to "signature"
            is Transaction -> userNotification.transactionSequence to "transaction"
            else -> 0L to ""
        }
        // Both callback paths release the loader first, so pendingRequest is already null by the
        // time any follow-up opening starts.
        pendingRequest = BinderLoader(userNotification.boardId, entityName, sequence, object : ResultCallback<Entity> {
            override fun onSuccess(entityBase: Entity?) {
                cancelPendingRequest()
                // Workflow binders open at sequence 0; other binders open at the notification's
                // feed position.
                val feedSequence = if(isWorkflow) 0L else userNotification.feedSequence
                if (entityBase != null) {
                    // The loaded entityBase only decides which branch runs; the object handed to
                    // the open methods is the entity passed in.
                    when (entity) {
                        is Todo -> {
                            openTodo(entity, feedSequence)
                        }
                        is SignDocument -> openSignature(entity, feedSequence)
                        is Transaction -> openTransaction(entity, feedSequence, isWorkflow)
                    }
                    // Progress is hidden as soon as the open is requested; the actual navigation
                    // happens later, in openBinder's callback and the queued action.
                    view?.hideProgress()
                } else {
                    view?.hideProgress()
                    // When the object can't be found, a workflow binder is still opened as a
                    // whole, while any other binder offers the user a dismissal.
                    if (isWorkflow) {
                        loadBinder(userNotification.boardId)
                    } else {
                        view?.showDismissDialog(userNotification)
                    }
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                cancelPendingRequest()
                view?.hideProgress()
                // The flag is true only when the error code is exactly 3000.
                view?.confirmOpenObject(entity, userNotification, errorCode == 3000)
            }
        })
        // The request starts only after the field is assigned, so the callbacks can release it
        // through cancelPendingRequest.
        pendingRequest?.loadBinder()
    }

    /**
     * Opens the binder at sequence 0, then queues a one-off action that shows a non-cancelable
     * dialog once a ProjectActivity is in front.
     */
    private fun loadBinder(binderId: String) {
        AppContext.openBinder(binderId, 0L, object : BooleanCallback<Void> {
            override fun onError(errorCode: Int, errorMsg: String?) {
            }

            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance().add(object : UniqueAction() {
                    // canRun decides when the queue may run the action; run repeats the type check
                    // because its parameter is typed as any Activity.
                    override fun canRun(activity: Activity?): Boolean {
                        return activity is ProjectActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is ProjectActivity) {
                            AlertDialogBuilder(activity)
                                .setTitle(activity.getString(R.string.binder_title_added_to_binder))
                                .setMessage(R.string.binder_msg_added_to_binder)
                                .setCancelable(false)
                                .setPositiveButton(R.string.OK, null)
                                .show()
                        }
                    }
                })
            }
        })
    }

    /**
     * After the binder opens and a chat or project activity is in front, builds a BoardCreator for
     * the transaction and passes the resulting FeedEntry, possibly null, to the view.
     */
    fun openTransaction(transaction: Transaction, sequence: Long, isWorkflow: Boolean) {
        AppContext.openBinder(transaction.binderId, sequence, object : BooleanCallback<Void> {
            override fun onError(errorCode: Int, errorMsg: String?) {
            }

            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance()
                    .add(object : UniqueAction() {
                        override fun canRun(activity: Activity?): Boolean {
                            return activity is OpenChat.ChatActivity || activity is ProjectActivity
                        }

                        override fun run(activity: Activity) {
                            if (activity is OpenChat.ChatActivity || activity is ProjectActivity) {
                                val interactor = BoardCreator()
                                interactor.observer = null
                                transaction.binderId?.also {
                                    interactor.setName(it, null)
                                }
                                interactor.createBinder(
                                    transaction,
                                    object : ResultCallback<FeedEntry?> {
                                        override fun onSuccess(response: FeedEntry?) {
                                            view?.openBinderFlow(response)
                                        }

                                        override fun onError2(errorCode: Int, message: String?) {
                                        }
                                    })
                            }
                        }

                    })
            }

        })
    }

    /**
     * After the binder opens and a chat or project activity is in front, waits 500 ms, then asks
     * the ChatController cached for this binder to open the signature by its id.
     */
    fun openSignature(signature: SignDocument, sequence: Long) {
        AppContext.openBinder(signature.binderId, sequence, object : BooleanCallback<Void> {
            override fun onError(errorCode: Int, errorMsg: String?) {
            }

            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance()
                    .add(object : UniqueAction() {
                        override fun canRun(activity: Activity?): Boolean {
                            return activity is OpenChat.ChatActivity || activity is ProjectActivity
                        }

                        override fun run(activity: Activity) {
                            if (activity is OpenChat.ChatActivity || activity is ProjectActivity) {
                                // Posting to the main looper means openChat runs on the main
                                // thread, after run has returned.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    openChat(signature)
                                }, 500) // Delay 0.5 second
                            }
                        }

                        private fun openChat(signature: SignDocument) {
                            // The cache is keyed by binderId plus "ChatController"; the safe cast
                            // yields null if the entry is missing or has another type, and then
                            // only a warning is logged.
                            val chatController =
                                ValueCache.getInstance().get(signature.binderId, "ChatController") as? ChatController
                            if (chatController == null) {
                                Log.w(
                                    "NotificationsPresenter",
                                    "openSignature: invalid chat controller!"
                                )
                            }
                            chatController?.openSignature(signature.id)
                        }

                    })
            }

        })
    }

    fun openTodo(todo: Todo, sequence: Long) {
        AppContext.openBinder(todo.binderId, sequence, object : BooleanCallback<Void> {
            override fun onError(errorCode: Int, errorMsg: String?) {
            }

            override fun onSuccess(result: Void?) {
                ActionQueue.getInstance()
                    .add(object : UniqueAction() {
                        override fun canRun(activity: Activity?): Boolean {
                            return activity is OpenChat.ChatActivity || activity is ProjectActivity
                        }

                        override fun run(activity: Activity) {
                            if (activity is OpenChat.ChatActivity || activity is ProjectActivity) {
                                Handler(Looper.getMainLooper()).postDelayed({
                                    openChat(todo)
                                }, 500) // Delay 0.5 second
                            }
                        }

                        private fun openChat(todo: Todo) {
                            val chatController =
                                ValueCache.getInstance()
                                    .get(todo.binderId, "ChatController") as? ChatController
                            if (chatController == null) {
                                Log.w("NotificationsPresenter", "openTodo: invalid chat controller!")
                            }
                            chatController?.openTodo(todo.sequence.toString())
                        }

                    })
            }

        })
    }

    override fun getRelation(userId: String): UserRelation? {
        return MepCoreManager.getInstance().connectionManager.findUser(userId)
    }

    /**
     * Appends a batch to the view: filters the notifications, fetches their binders in one
     * request, then hides progress. The binder list may be shorter than the notification list when
     * the fetch fails.
     */
    override fun onLoaded(objects: Collection<UserNotification>) {
        scope?.launch {
            val notifications =
                objects.filter { isActionable(it) }
            // Ids are not deduplicated, so several notifications on one board put that board id in
            // the request more than once.
            val ids = notifications.map { it.boardId }.toList()
            val binders = fetchBinders(ids)
            view?.hideProgress()
            view?.addNotifications(notifications, binders)
        }
    }

    /**
     * Three outcomes once the binder is fetched: no binder shows the dismiss dialog, a given
     * entity goes through openEntity, and otherwise the binder opens at sequence 0 with no
     * callback. A fetch error asks the view to confirm, flagged by error code 3000.
     */
    override fun openObject(entity: Entity?, userNotification: UserNotification) {
        view?.showProgress()
        MepCoreManager.getInstance().messageManager.fetchBinder(
            userNotification.boardId,
            object : ResultCallback<UserBinder?> {
                override fun onSuccess(response: UserBinder?) {
                    when {
                        response == null -> {
                            view?.hideProgress()
                            view?.showDismissDialog(userNotification)
                        }
                        entity != null -> {
                            // The binder's isBoardType100 value becomes openEntity's isWorkflow
                            // argument.
                            openEntity(entity, userNotification, response.isBoardType100)
                        }
                        else -> {
                            view?.hideProgress()
                            AppContext.openBinder(userNotification.boardId, 0L, null)
                        }
                    }
                }

                override fun onError2(errorCode: Int, message: String?) {
                    view?.hideProgress()
                    view?.confirmOpenObject(entity, userNotification, errorCode == 3000)
                }
            })
    }

    /**
     * Updates are filtered the same way but no binders are fetched; if no view is attached, even
     * the filter is skipped.
     */
    override fun onUpdated(objects: Collection<UserNotification>) {
        view?.apply {
            val notifications = objects.filter { isActionable(it) }
            clearNotifications(notifications)
        }
    }

    override fun onViewStopped() {
        mUserNotificationManager.updateAccessTime()
    }

    /**
     * Success needs no action here; only a failure reaches the view, flagged by error code 3000.
     */
    override fun dismissNotification(userNotification: UserNotification) {
        mUserNotificationManager.dismissNotification(userNotification, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
            }

            override fun onError2(errorCode: Int, message: String?) {
                view?.confirmDismiss(userNotification, errorCode == 3000)
            }

        })
    }

    /**
     * Undoes the registrations made by attachView and initialize; the view reference is cleared
     * separately by detachView.
     */
    override fun cleanup() {
        mUserNotificationManager.removeNotificationListener(this)
        userTeamsInteractor.cleanup()
    }

    /**
     * For a "GMGM" notification, queries the managed teams from the server; for any other
     * notification, searches the local cache. Either way the result is null when no team matches
     * groupId.
     */
    override suspend fun findTeam(userNotification: UserNotification): Team? {
        return if (userNotification.locKey == "GMGM") {
            fetchTeam(userNotification.groupId)
        } else {
            teams.find {
                userNotification.groupId == it.teamId
            }
        }
    }

    override fun detachView() {
        view = null
    }

    /**
     * Loads the binder with the notification's session key and proceeds only if the current user
     * is among its members. A recurring meet opens its first loaded instance; every other failure
     * path shows the dismiss dialog.
     */
    override fun markRead(userNotification: UserNotification) {
        val binderInteractor = InteractorFactory.getInstance().createBinderInteractor()
        binderInteractor.loadBinderWithSession(
            userNotification.sessionKey,
            userNotification.boardId,
            null,
            object : ResultCallback<UserBinder?> {
                override fun onSuccess(response: UserBinder?) {
                    view?.hideProgress()
                    val targetMember = response?.members?.find {
                        it.isMyself
                    }
                    if (response == null || targetMember == null) {
                        view?.showDismissDialog(userNotification)
                    } else {
                        // An empty or null instance list is treated like an error and leads to the
                        // dismiss dialog.
                        if (response.isRecurringMeet) {
                            MeetUtil.loadMeetInstances(response, object : ResultCallback<Collection<UserBinder?>?> {
                                override fun onSuccess(response: Collection<UserBinder?>?) {
                                    val binder = response?.firstOrNull()
                                    if (binder != null) {
                                        view?.openMeet(binder)
                                    } else {
                                        view?.showDismissDialog(userNotification)
                                    }
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    view?.showDismissDialog(userNotification)
                                }

                            })
                        } else {
                            view?.openMeet(response)
                        }
                    }
                }

                override fun onError2(errorCode: Int, message: String) {
                    view?.hideProgress()
                    view?.showDismissDialog(userNotification)
                }
            })
    }

    /**
     * Appends without checking for duplicates, so a team reported twice appears twice in the
     * cache.
     */
    override fun onTeamsAdded(teams: Collection<Team>?) {
        teams?.let {
            this.teams.addAll(teams)
        }
    }

    /**
     * Shows progress and subscribes to team changes; the notification listener is added in both
     * the success and the error callback. As a result, notifications start flowing only after the
     * team cache has been filled, or left as it was on error.
     */
    override fun attachView(view: NotificationsView?) {
        this.view = view
        view?.showProgress()
        userTeamsInteractor.subscribe(object : ResultCallback<Collection<Team>?> {
            override fun onSuccess(response: Collection<Team>?) {
                // Clearing before adding makes the cache mirror exactly the latest response.
                teams.clear()
                response?.also {
                    teams.addAll(it)
                }
                mUserNotificationManager.addNotificationListener(this@NotificationsPresenterImpl)
            }

            override fun onError2(errorCode: Int, message: String?) {
                mUserNotificationManager.addNotificationListener(this@NotificationsPresenterImpl)
            }
        })
    }

    override fun onCreated(objects: Collection<UserNotification>) {
        // Unlike onLoaded, this replaces the view's list and leaves the loading indicator alone.
        scope?.launch {
            val notifications =
                objects.filter { isActionable(it) }
            val ids = notifications.map { it.boardId }.toList()
            // A failed fetch still delivers the notifications, just with fewer or no binders.
            val binders = fetchBinders(ids)
            view?.setNotifications(notifications, binders)
        }
    }

    /**
     * Must run first: it sets both lateinit fields, taking the manager from the core's task
     * manager, and registers this object for team add and remove events.
     */
    override fun initialize(data: Void?) {
        mUserNotificationManager = MepCoreManager.getInstance().taskManager
        userTeamsInteractor = UserTeamsInteractor()
        userTeamsInteractor.setOnUserTeamsChangedListener(this)
    }

    /**
     * Only logs; the cache is filled through attachView's subscription and the add and remove
     * callbacks.
     */
    override fun onTeamsLoaded(teams: Collection<Team?>?) {
        Log.d("NotificationsPresenter", "onTeamsUpdated")
    }

    /**
     * Dismisses every notification stamped before the current wall-clock time; only a failure
     * reaches the view, through the clear-all dialog with the 3000 flag.
     */
    override fun clearAll() {
        mUserNotificationManager.dismissNotificationsBefore(
            System.currentTimeMillis(),
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                }

                override fun onError2(errorCode: Int, message: String?) {
                    view?.showClearAllDialog(errorCode == 3000)
                }

            })
    }

    /**
     * Coroutines started by onLoaded and onCreated live in this scope; cancelling it also abandons
     * any pending fetchBinders wait.
     */
    override fun attach(scope: CoroutineScope) {
        this.scope = scope
    }

    /**
     * Removal relies on Team equality to find the matching entries in the cache.
     */
    override fun onTeamsRemoved(teams: Collection<Team>?) {
        teams?.let {
            this.teams.removeAll(teams)
        }
    }

    /**
     * Deletions are forwarded unfiltered, so the view receives removals even for notifications it
     * never showed.
     */
    override fun onDeleted(objects: Collection<UserNotification>) {
        view?.removeNotifications(objects.toList())
    }

    companion object {
        /**
         * Service requests and notifications without a locKey are never actionable. Every listed
         * key, plus "GMGM", is always actionable, and any other key is not. "BTOM" also requires
         * that the item is neither a content library nor a workflow template folder and that
         * boardType is empty or "BOARD_TYPE_WORKFLOW". For example, "BTOM" with boardType
         * "BOARD_TYPE_WORKFLOW" and both flags false yields true.
         */
        fun isActionable(ntf: UserNotification): Boolean = when {
            ntf.isServiceRequest -> {
                false
            }
            else -> {
                ntf.locKey?.let { locKey ->
                    when (locKey) {
                        "MBM",
                        "SADM",
                        "TADM",
                        "SDAM",
                        "TDAM",
                        "SAM",
                        "GAMM",
                        "SHM",
                        "SBDM",
                        "TBDM",
                        "BORMM",
                        "BIRMM",
                        "UCAIM",
                        "UCASM",
                        "TASM",
                        "TRPM",
                        "TRADM",
                        "TRBDM",
                        "TRROM",
                        "TREM",
                        "TRAM",
                        "GIM",
                        "BARM",
                        "MTOM" -> true
                        "GMGM" -> true
                        "BTOM" -> !ntf.isContentLibrary && !ntf.isWorkflowTemplateFolder && (ntf.boardType.isEmpty() || ntf.boardType == "BOARD_TYPE_WORKFLOW")
                        else -> false
                    }
                } ?: false
            }
        }
    }
}
