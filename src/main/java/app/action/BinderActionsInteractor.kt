package app.action

import steps.ui.TransactionStepViews
import app.chat2.TransactionItemViews
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BoardCreator
import app.interactor.BinderTodoListInteractor
import app.interactor.BoardFlowApi
import app.interactor.BoardInteractor
import app.interactor.ResultCallback
import app.interactor.TodoListInteractor
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.SignDocument
import app.model2.TaskEntity
import app.model2.Todo
import app.model2.Transaction
import signing.FieldValueResolver
import app.action.AccountEvent
import com.belrazo.util.Log
import kotlin.math.ceil
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * When canPaging is false, notifyView sends the full your-turn and pending lists, with no page
 * limit and no more-pages flags.
 */
class BinderActionsInteractor(private val canPaging: Boolean = true) : ActionsInteractor,
    BoardFlowApi.FlowChangeListener,
    TodoListInteractor.TodoListListener, BoardInteractor.SignDocumentListener,
    BoardFlowApi.FlowDeleteListener {
    /**
     * These four lateinit properties are assigned only in loadBinderActions; reading any of them
     * earlier, as stop, resume or notifyView do, throws UninitializedPropertyAccessException.
     */
    lateinit var interactor: BoardFlowApi
    private lateinit var todoInteractor: TodoListInteractor
    lateinit var fileFolderInteractor: BoardInteractor
    lateinit var callback: ActionsInteractor.ActionsCallback
    private var binder: Board? = null
    private var isForceLoad = false
    /**
     * False until the first refreshTurnActions or resume after loadBinderActions or stop; while
     * false, those calls join the board instead of rebuilding the lists.
     */
    private var isBinderLoaded = false
    /**
     * Source lists, filled by retrieve and by the listener callbacks; the three ActionEntity lists
     * below are derived from them and rebuilt in full on every refresh.
     */
    private val todoList: MutableList<TaskEntity> = ArrayList()
    private val fileList: MutableList<SignDocument> = ArrayList()
    private val transactionList: MutableList<Transaction> = ArrayList()
    /**
     * The comparator reads this when it compares, so a change takes effect only on the next
     * rebuildLists.
     */
    private var sortType = AccountEvent.CREATION_TIME
    /**
     * One-based count of 50-item pages currently shown; filterByYourTurn raises these and
     * notifyView clamps them to the page totals.
     */
    private var yourTurnIndex = 1
    private var pendingIndex = 1
    private var maxTurnPage = 1
    private var maxPendingPage = 1
    private val yourTurnList: MutableList<ActionEntity> = ArrayList()
    private val pendingList: MutableList<ActionEntity> = ArrayList()
    private val completedList: MutableList<ActionEntity> = ArrayList()
    override fun loadActions(filters: IntArray?, isPending: Boolean, callback: ActionsInteractor.ActionsCallback) {}

    /**
     * Stores the order only; the lists keep their current order until a later event triggers
     * rebuildLists, unlike sortTurnActions.
     */
    override fun sortActions(sortType: AccountEvent) {
        this.sortType = sortType
    }

    override fun sortTurnActions(sortType: AccountEvent) {
        this.sortType = sortType
        refresh()
    }

    /**
     * Shows one more page rather than filtering: true extends the your-turn list by 50 items,
     * false extends the pending list. It re-sends the existing lists without rebuilding them.
     */
    override fun filterByYourTurn(isYourTurn: Boolean) {
        if (isYourTurn) {
            yourTurnIndex++
        } else {
            pendingIndex++
        }
        notifyView()
    }

    private fun notifyView() {
        // Only resume sets isForceLoad. From then on every refresh sends the completed list as
        // well as the turn and pending lists.
        if (isForceLoad) {
            callback.onCompletedActionsLoaded(completedList, false)
        }
        if (canPaging) {
            // Pages hold 50 items each
            maxTurnPage = ceil(yourTurnList.size * 1.0 / 50).toInt()
            if (maxTurnPage == 0) {
                maxTurnPage = 1
            }
            maxPendingPage = ceil(pendingList.size * 1.0 / 50).toInt()
            if (maxPendingPage == 0) {
                maxPendingPage = 1
            }
            // Clamping keeps an index that was advanced past the end, or left high after items
            // moved out, from pointing beyond the last page.
            if (yourTurnIndex > maxTurnPage) {
                yourTurnIndex = maxTurnPage
            }
            if (pendingIndex > maxPendingPage) {
                pendingIndex = maxPendingPage
            }
            // With 120 items and yourTurnIndex 2, 100 < 120, so the first 100 items are sent; at
            // index 3, 150 >= 120 and the whole list is sent.
            val turnList = if (yourTurnIndex * 50 >= yourTurnList.size) {
                yourTurnList
            } else {
                yourTurnList.subList(0, yourTurnIndex * 50)
            }
            // The initializer still reads the field, because a local val is not in scope in its
            // own initializer; after this line the name means the page, so the log uses
            // this.pendingList for the full size.
            val pendingList = if (pendingIndex * 50 >= pendingList.size) {
                pendingList
            } else {
                pendingList.subList(0, pendingIndex * 50)
            }
            Log.d(
                TAG,
                "yourTurnIndex=$yourTurnIndex,maxYourTurn=$maxTurnPage,yourTurn size=${this.yourTurnList.size},pendingIndex=$pendingIndex,maxPending=$maxPendingPage,pending size=${this.pendingList.size}"
            )
            // The last two arguments tell the view whether more pending and more your-turn pages
            // remain; each becomes false once its index reaches the page count.
            callback.onTurnActionsLoaded(
                turnList,
                pendingList,
                completedList.isNotEmpty(),
                pendingIndex < maxPendingPage,
                yourTurnIndex < maxTurnPage
            )
        } else {
            callback.onTurnActionsLoaded(yourTurnList, pendingList, completedList.isNotEmpty())
        }
    }

    /**
     * Re-derives the lists from cached source data only; it fetches nothing, which is retrieve's
     * job.
     */
    private fun refresh() {
        rebuildLists()
    }

    // Orders by name or due date depending on sortType; ties and the default order put the newest first,
    // items without a due date come after those with one.
    private val comparator = Comparator<ActionEntity> { lhs, rhs ->
        val lhsCreateTime = when (val lhsEntity = lhs.entity) {
            is SignDocument -> {
                lhsEntity.createdTime
            }
            is Todo -> {
                lhsEntity.createdTime
            }
            is Transaction -> {
                lhsEntity.createdTime
            }
            else -> {
                0L
            }
        }
        // Names are read only for alphabetical order; otherwise both sides get an empty string and
        // the name comparison is never used.
        val lhsName = when (val lhsEntity = lhs.entity) {
            is SignDocument -> {
                if (sortType == AccountEvent.ALPHABETICALLY) {
                    lhsEntity.name
                } else {
                    ""
                }
            }
            is Todo -> {
                if (sortType == AccountEvent.ALPHABETICALLY) {
                    lhsEntity.name
                } else {
                    ""
                }
            }
            is Transaction -> {
                if (sortType == AccountEvent.ALPHABETICALLY) {
                    lhsEntity.title
                } else {
                    ""
                }
            }
            else -> {
                ""
            }
        }

        val lhsDueTime = when (val lhsEntity = lhs.entity) {
            is Todo -> {
                if (sortType == AccountEvent.DUE_DATE) {
                    lhsEntity.dueTime
                } else {
                    0L
                }
            }
            is Transaction -> {
                if (sortType == AccountEvent.DUE_DATE) {
                    lhsEntity.dueDate
                } else {
                    0L
                }
            }
            else -> {
                0L
            }
        }
        val rhsCreateTime = when (val rhsEntity = rhs.entity) {
            is SignDocument -> {
                rhsEntity.createdTime
            }
            is Todo -> {
                rhsEntity.createdTime
            }
            is Transaction -> {
                rhsEntity.createdTime
            }
            else -> {
                0L
            }
        }
        val rhsName = when (val rhsEntity = rhs.entity) {
            is SignDocument -> {
                if (sortType == AccountEvent.ALPHABETICALLY) {
                    rhsEntity.name
                } else {
                    ""
                }
            }
            is Todo -> {
                if (sortType == AccountEvent.ALPHABETICALLY) {
                    rhsEntity.name
                } else {
                    ""
                }
            }
            is Transaction -> {
                if (sortType == AccountEvent.ALPHABETICALLY) {
                    rhsEntity.title
                } else {
                    ""
                }
            }
            else -> {
                ""
            }
        }

        val rhsDueTime = when (val rhsEntity = rhs.entity) {
            is Todo -> {
                if (sortType == AccountEvent.DUE_DATE) {
                    rhsEntity.dueTime
                } else {
                    0L
                }
            }
            is Transaction -> {
                if (sortType == AccountEvent.DUE_DATE) {
                    rhsEntity.dueDate
                } else {
                    0L
                }
            }
            else -> {
                0L
            }
        }
        // Case-insensitive name order puts "apple" before "Banana"; equal names fall back to
        // newest creation time first.
        if (sortType == AccountEvent.ALPHABETICALLY) {
            val c = lhsName.compareTo(rhsName, true)
            if (c != 0) {
                return@Comparator c
            }
            return@Comparator if (lhsCreateTime <= rhsCreateTime) {
                if (lhsCreateTime < rhsCreateTime) {
                    1
                } else {
                    0
                }
            } else {
                -1
            }
        }
        if (sortType == AccountEvent.DUE_DATE) {
            // Both dated: earlier due time first, and equal due times put the newest-created
            // first. Only lhs dated: this branch falls through to the final -1, so lhs goes first.
            if (lhsDueTime > 0) {
                if (rhsDueTime > 0) {
                    if (lhsDueTime <= rhsDueTime) {
                        if (lhsDueTime >= rhsDueTime) {
                            return@Comparator if (lhsCreateTime <= rhsCreateTime) {
                                if (lhsCreateTime < rhsCreateTime) {
                                    1
                                } else {
                                    0
                                }
                            } else {
                                -1
                            }
                        } else {
                            return@Comparator -1
                        }
                    } else {
                        return@Comparator 1
                    }
                }
            } else {
                // Only rhs dated, so lhs goes after it; neither dated, so the newest-created goes
                // first.
                if (rhsDueTime > 0) {
                    return@Comparator 1
                }
                return@Comparator if (lhsCreateTime <= rhsCreateTime) {
                    if (lhsCreateTime < rhsCreateTime) {
                        1
                    } else {
                        0
                    }
                } else {
                    -1
                }
            }
        } else {
            // Any other sortType, such as CREATION_TIME, orders newest first: lhs created at 200
            // and rhs at 100 returns -1, putting lhs ahead.
            return@Comparator if (lhsCreateTime <= rhsCreateTime) {
                if (lhsCreateTime < rhsCreateTime) {
                    1
                } else {
                    0
                }
            } else {
                -1
            }
        }
        -1
    }

    private fun rebuildLists() {
        // All three derived lists are cleared and refilled each time, so no entry carries over
        // between rebuilds; only the page indices persist.
        yourTurnList.clear()
        pendingList.clear()
        completedList.clear()
        for (todo in todoList) {
            val entity = ActionEntity(todo.binderId, 0L, "todo", todo)
            if (todo.isCompleted) {
                completedList.add(entity)
            } else if (TransactionStepViews.isAssigneeMe(todo.assignee)) {
                entity.checked = true
                yourTurnList.add(entity)
            } else {
                pendingList.add(entity)
            }
        }
        for (doc in fileList) {
            val entity = ActionEntity(doc.binderId, 0L, "signature", doc)
            // Documents with signStatus 10 are left out of all three lists.
            if (doc.signStatus == 10) {
                continue
            } else if (doc.isSigning || doc.isCompleted) {
                completedList.add(entity)
            } else {
                if (FieldValueResolver.isMyTurn(doc.nextPendingSignee)) {
                    entity.checked = true
                    yourTurnList.add(entity)
                } else {
                    pendingList.add(entity)
                }
            }
        }
        for (transaction in transactionList) {
            val entity = ActionEntity(transaction.binderId, 0L, "transaction", transaction)
            if (transaction.isCompleted) {
                completedList.add(entity)
            } else if (TransactionItemViews.isFirstStepCompleted(transaction)) {
                entity.checked = true
                yourTurnList.add(entity)
            } else {
                pendingList.add(entity)
            }
        }
        // Each list is sorted separately with the current sortType before the view is notified.
        yourTurnList.sortWith(comparator)
        pendingList.sortWith(comparator)
        completedList.sortWith(comparator)
        notifyView()
    }

    private fun retrieve() {
        // Each call launches a new coroutine in a new main-thread scope; the three fetches run one
        // after another, not in parallel.
        MainScope().launch {
            flow {
                Log.d(TAG, "retrieve data")
                val transactions = getTransactions()
                // A null result, which the fetch helpers return on error, leaves the previously
                // cached list in place instead of clearing it.
                if (transactions != null) {
                    transactionList.clear()
                    transactionList.addAll(transactions)
                }
                val todos = getTodos()
                if (todos != null) {
                    todoList.clear()
                    todoList.addAll(todos)
                }
                val files = getFiles()
                if (files != null) {
                    fileList.clear()
                    fileList.addAll(files)
                }
                // The flow emits once, so the collector rebuilds once, after all three fetches
                // finish.
                emit(true)
            }.collect {
                rebuildLists()
            }
        }
    }

    /**
     * Turns the callback-based load into a suspending call: success resumes with the delivered
     * list, which may itself be null, and any error resumes with null.
     */
    private suspend fun getTransactions() =
        suspendCancellableCoroutine<List<Transaction>?> { consumer ->
            interactor.loadTransactions(object : ResultCallback<List<Transaction>> {
                override fun onSuccess(response: List<Transaction>?) {
                    consumer.resume(response, null)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    consumer.resume(null, null)
                }
            })
        }

    private suspend fun getTodos() = suspendCancellableCoroutine<List<TaskEntity>?> { consumer ->
        todoInteractor.subscribe(object : ResultCallback<List<Todo>> {
            override fun onSuccess(response: List<Todo>?) {
                consumer.resume(response, null)
            }

            override fun onError2(errorCode: Int, message: String?) {
                consumer.resume(null, null)
            }
        })
    }

    /**
     * Same pattern for signature documents, loaded through fetchBinders.
     */
    private suspend fun getFiles() = suspendCancellableCoroutine<List<SignDocument>?> { consumer ->
        fileFolderInteractor.fetchBinders(object : ResultCallback<List<SignDocument>> {
            override fun onSuccess(response: List<SignDocument>?) {
                consumer.resume(response, null)
            }

            override fun onError2(errorCode: Int, message: String?) {
                consumer.resume(null, null)
            }
        })
    }

    /**
     * These flow and collaborator events only log; none of them changes the action lists.
     */
    override fun onFlowChanged(status: BoardFlowApi.FlowHolder?) {
        Log.d(TAG, "onUserEnterBinder")
    }

    override fun onCollaboratorsAdded(members: List<BoardCollaborator>?) {
        Log.d(TAG, "onBinderMembersCreated")
    }

    /**
     * The received list is ignored; the rebuild re-classifies whatever transactionList already
     * holds.
     */
    override fun onTransactionsUpdated(transactions: List<Transaction>?) {
        refresh()
    }

    /**
     * Appends without checking for existing entries, so a transaction reported twice appears
     * twice.
     */
    override fun onTransactionsAdded(transactions: List<Transaction>?) {
        if (transactions != null) {
            transactionList.addAll(transactions)
        }
        refresh()
    }

    /**
     * removeAll matches by equals, so an entry is removed only if a delivered object compares
     * equal to the cached one.
     */
    override fun onTransactionsDeleted(transactions: List<Transaction>?) {
        if (transactions != null) {
            transactionList.removeAll(transactions)
        }
        refresh()
    }

    override fun onLoadStarted() {
        Log.d(TAG, "onBinderUpToDate")
    }

    override fun onRefreshed() {
        Log.d(TAG, "onBinderUpdated")
    }

    override fun onCollaboratorsUpdated(members: List<BoardCollaborator>?) {
        Log.d(TAG, "onBinderMembersUpdated")
    }

    override fun onCollaboratorsRemoved(members: List<BoardCollaborator>?) {
        Log.d(TAG, "onBinderMembersDeleted")
    }

    override fun onPaused() {
        Log.d(TAG, "onBinderRoutingStatusUpdated")
    }

    override fun onStarted() {
        Log.d(TAG, "onBinderSessionsUpdated")
    }

    override fun onSynced() {
        Log.d(TAG, "onBinderRSVPUpdated")
    }

    override fun onCollaboratorUpdated(member: BoardCollaborator?, timestamp: Long) {
        Log.d(TAG, "onBinderMemberTyping")
    }

    override fun onCancelled() {
        Log.d(TAG, "onBinderDeleted")
    }

    override fun onCompleted() {
        Log.d(TAG, "onBinderThumbnailUpdated")
    }

    override fun onError(code: Int, message: String?) {
        Log.d(TAG, "onBinderLoadError")
    }

    override fun onCountChanged(type: Int) {

    }

    override fun onTodosAdded(todoList: List<TaskEntity>?) {
        if (todoList != null) {
            this.todoList.addAll(todoList)
        }
        refresh()
    }

    override fun onTodosUpdated(todoList: List<TaskEntity>?) {
        refresh()
    }

    override fun onTodosDeleted(todoList: List<TaskEntity>?) {
        if (todoList != null) {
            this.todoList.removeAll(todoList)
        }
        refresh()
    }

    override fun onRequestFailed(code: Int, message: String?) {
        Log.d(TAG, "onBinderUpToDateFailed")
    }

    /**
     * Any online-state change, up to date or not, triggers a full re-fetch of all three sources.
     */
    override fun onOnlineChanged(upToDate: Boolean) {
        retrieve()
    }

    /**
     * Replaces all interactors with new instances and registers this object as their listener. It
     * loads no actions itself, so the lists stay empty until a listener callback or retrieve
     * supplies data. Resetting isBinderLoaded makes the next refreshTurnActions or resume join the
     * board.
     */
    override fun loadBinderActions(binder: Board?, callback: ActionsInteractor.ActionsCallback) {
        this.binder = binder
        isBinderLoaded = false
        this.callback = callback
        interactor = BoardCreator()
        interactor.addFlowChangeListener(this)
        interactor.addFlowDeleteListener(this)
        todoInteractor = BinderTodoListInteractor()
        todoInteractor.init(binder, this)
        fileFolderInteractor = BinderFileFolderInteractorImpl()
        fileFolderInteractor.subscribeEvents(binder, null, this)
    }

    override fun onFailure(code: Int, message: String?) {
        Log.d(TAG, "onBinderLoadFailed")
    }

    /**
     * The first call after loading joins the board by id and then marks it loaded, even when
     * binder is null; later calls rebuild from cached data.
     */
    override fun refreshTurnActions() {
        if (isBinderLoaded) {
            refresh()
        } else {
            val binder = binder
            if (binder != null) {
                interactor.joinBoardById(binder.binderId, null)
            }
            isBinderLoaded = true
        }
    }

    /**
     * Clears isBinderLoaded so the next resume or refreshTurnActions joins the board again instead
     * of only rebuilding.
     */
    override fun stop() {
        isBinderLoaded = false
        interactor.release()
        todoInteractor.cleanup()
        fileFolderInteractor.clearCache()
    }

    /**
     * Works like refreshTurnActions, but also turns on isForceLoad so completed actions are sent
     * with every later notification.
     */
    override fun resume() {
        isForceLoad = true
        if (isBinderLoaded) {
            refresh()
        } else {
            val binderId = binder?.binderId
            if (binderId != null) {
                interactor.joinBoardById(binderId, null)
            }
            isBinderLoaded = true
        }
    }

    override fun pause() {
    }

    override fun onEventsUpdated(files: MutableList<SignDocument>?) {
        refresh()
    }

    /**
     * New signature documents are appended to the cache before rebuilding; the removal below
     * likewise matches by equals.
     */
    override fun onEventsAdded(files: MutableList<SignDocument>?) {
        if (files != null) {
            fileList.addAll(files)
        }
        refresh()
    }

    override fun onEventsRemoved(files: MutableList<SignDocument>?) {
        if (files != null) {
            fileList.removeAll(files)
        }
        refresh()
    }

    companion object {
        private const val TAG = "BinderActionsInteractorImpl"
    }
}
