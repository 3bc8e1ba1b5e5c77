/*
 * Loads the user's action items in three groups (your turn, pending and completed) from paged
 * repositories and hands them to an ActionsCallback. Unfiltered groups come from repositories
 * built at construction. loadActions builds filtered repositories from integer codes, and while
 * isFiltered is set its results go to that call's own callback. Each page received replaces a
 * group's raw item list and is turned into ActionEntity rows by type-specific checks. The loaders
 * keep requesting pages until a page yields more than 50 rows or none remain, and unfiltered
 * results need loadBinderActions to have set the callback first.
 */
package app.action

import app.binder.files.PagedListCache
import app.chat2.TransactionItemViews
import app.model2.UserBinder
import app.interactor.ResultCallback
import app.interactor.SearchInteractor
import app.model2.Board
import app.model2.Entity
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.action.AccountEvent
import app.action.ActionsInteractor.ActionsCallback
import com.belrazo.util.Log
import signing.FieldValueResolver
import steps.ui.TransactionStepViews
import app.text.StringUtils

class OverviewActionsInteractorImpl : ActionsInteractor {
    /**
     * Assigned only in loadBinderActions. Unless a filter is active with its own callback,
     * dispatchToCallback throws UninitializedPropertyAccessException if that method has not run
     * first.
     */
    private lateinit var callback: ActionsCallback

    /** The callback passed to the last loadActions; it gets the results while isFiltered is set. */
    private var filterCallback: ActionsCallback? = null

    /**
     * Only resume assigns it, always to true. Until then, a completed page that ends a paging loop
     * is sent through onTurnActionsLoaded rather than onCompletedActionsLoaded.
     */
    private var hasCompletedOnly = false
    /**
     * The hasMore flags hold the hasMore of the latest page received or returned for each group,
     * and dispatchToCallback passes them out.
     */
    private var hasMoreCompleted = false
    /**
     * True from loadActions until refreshTurnActions or resume. It selects the filtered
     * repositories for paging and filterCallback for results.
     */
    private var isFiltered = false
    private var hasMorePending = false
    private var hasMoreYourTurn = false
    /**
     * These filtered repositories may never be built, so isInitialized must be checked before use,
     * as pause and filterByYourTurn do.
     */
    private lateinit var filterRepo: PagedListCache
    private lateinit var pendingFilterRepo: PagedListCache
    private lateinit var completedFilterRepo: PagedListCache
    /**
     * Unfiltered repositories are created once per instance and reused by every reload and every
     * load-more request.
     */
    private val pendingActionsRepo: PagedListCache = UserBinder.createPendingActionsRepo()
    private val yourTurnActionsRepo: PagedListCache = UserBinder.createYourTurnActionsRepo()
    private val completedActionsRepo: PagedListCache = UserBinder.createCompletedActionsRepo()
    /**
     * Raw items of the most recent page per group. Every update method clears its list before
     * adding, so nothing accumulates across pages, and completedItems also decides the third
     * argument of onTurnActionsLoaded.
     */
    private val yourTurnItems: MutableList<SearchInteractor.SearchItem> = ArrayList()
    private val pendingItems: MutableList<SearchInteractor.SearchItem> = ArrayList()
    private val completedItems: MutableList<SearchInteractor.SearchItem> = ArrayList()
    /**
     * ActionEntity rows derived from the matching item list. Items that fail the type checks are
     * left out, and so are your-turn and pending items whose binder's last workflow has status 30,
     * so a list can be shorter than its items.
     */
    private val yourTurnEntities: MutableList<ActionEntity> = ArrayList()
    private val pendingEntities: MutableList<ActionEntity> = ArrayList()
    private val completedEntities: MutableList<ActionEntity> = ArrayList()

    override fun stop() {}


    override fun sortActions(sortType: AccountEvent) {}


    override fun sortTurnActions(sortType: AccountEvent) {}


    /**
     * Drops any active filter and reloads all three unfiltered groups, ending in an
     * onTurnActionsLoaded call.
     */
    override fun refreshTurnActions() {
        isFiltered = false
        retrieveData(false)
    }

    /**
     * A call with isPending true replaces filterRepo and pendingFilterRepo, and one with isPending
     * false replaces completedFilterRepo, with repositories built from the chosen codes.
     */
    override fun loadActions(filters: IntArray?, isPending: Boolean, callback: ActionsCallback) {
        // Assigned before any page is requested so that results from the new repositories reach
        // this callback.
        filterCallback = callback
        isFiltered = true

        val filtersBuff = StringBuilder()
        val pendingFiltersBuff = StringBuilder()
        var isCreateByMe = false
        var isCreateByOthers = false
        var isAssignedToMe = false
        var isAssignedToOthers = false

        // A null array or unknown codes add nothing. Codes 8 to 11 only set the creator and
        // assignee flags, and a repeated code appends its tags again.
        if(null != filters) {
            for (filter in filters) {
                when (filter) {
                    1 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "acknowledge_my_turn",
                            "acknowledge_pending",
                            "acknowledge_completed")
                    }
                    2 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "approval_my_turn",
                            "approval_pending",
                            "approval_completed")
                    }
                    3 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "esign_my_turn",
                            "esign_pending",
                            "esign_completed")
                    }
                    4 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "file_request_my_turn",
                            "file_request_pending",
                            "file_request_completed")
                    }
                    5 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "meet_request_my_turn",
                            "meet_request_pending",
                            "meet_request_completed")
                    }
                    6 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending, "todo_my_turn",
                            "todo_pending", "todo_completed")
                    }
                    7 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "transaction_my_turn", "transaction_pending", "transaction_completed")
                    }
                    8 -> {
                        isCreateByMe = true
                    }
                    9 -> {
                        isCreateByOthers = true
                    }
                    10 -> {
                        isAssignedToMe = true
                    }
                    11 -> {
                        isAssignedToOthers = true
                    }
                    12 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "form_request_my_turn",
                            "form_request_pending",
                            "form_request_completed")
                    }
                    13 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "docusign_my_turn",
                            "docusign_pending",
                            "docusign_completed")
                    }
                    // Code 14 adds both the integration and the docusign tags, so choosing it
                    // together with code 13 puts the docusign tags in twice.
                    14 -> {
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "integration_my_turn",
                            "integration_pending",
                            "integration_completed")
                        appendFilter(filtersBuff, pendingFiltersBuff, isPending,
                            "docusign_my_turn",
                            "docusign_pending",
                            "docusign_completed")
                    }
                }
            }
        }

        // The modifier captures the four flags as they stand now; applyFilters runs on each
        // criteria object later passed to it.
        val criteria = buildFilter(isCreateByMe, isCreateByOthers, isAssignedToMe, isAssignedToOthers)
        val filter = filtersBuff.toString()

        // No type filter selected: fall back to all action types
        if (StringUtils.isEmpty(filter)) {
            // The default lists have no trailing comma and contain no docusign tags, which
            // therefore appear only through codes 13 or 14. When isPending is true appendFilter
            // fills both buffers together, so an empty filtersBuff means pendingFiltersBuff is
            // empty too.
            if (isPending) {
                filtersBuff.append("acknowledge_my_turn")
                    .append(",")
                filtersBuff.append("esign_my_turn")
                    .append(",")
                filtersBuff.append("approval_my_turn")
                    .append(",")
                filtersBuff.append("file_request_my_turn")
                    .append(",")
                filtersBuff.append("form_request_my_turn")
                    .append(",")
                filtersBuff.append("todo_my_turn")
                    .append(",")
                filtersBuff.append("transaction_my_turn")
                    .append(",")
                filtersBuff.append("integration_my_turn")

                pendingFiltersBuff.append("acknowledge_pending")
                    .append(",")
                pendingFiltersBuff.append("esign_pending")
                    .append(",")
                pendingFiltersBuff.append("approval_pending")
                    .append(",")
                pendingFiltersBuff.append("file_request_pending")
                    .append(",")
                pendingFiltersBuff.append("form_request_pending")
                    .append(",")
                pendingFiltersBuff.append("todo_pending")
                    .append(",")
                pendingFiltersBuff.append("transaction_pending")
                    .append(",")
                pendingFiltersBuff.append("integration_pending")
            } else {
                filtersBuff.append("acknowledge_completed")
                    .append(",")
                filtersBuff.append("approval_completed")
                    .append(",")
                filtersBuff.append("esign_completed")
                    .append(",")
                filtersBuff.append("file_request_completed")
                    .append(",")
                filtersBuff.append("form_request_completed")
                    .append(",")
                filtersBuff.append("todo_completed")
                    .append(",")
                filtersBuff.append("transaction_completed")
                    .append(",")
                filtersBuff.append("integration_completed")
            }
        }
        // filterRepo and pendingFilterRepo are assigned only on this branch. Calling
        // filterByYourTurn while filtered without an earlier load with isPending true pages the
        // unfiltered repositories.
        if (isPending) {
            // The retrieve calls' return values are discarded here. The lists fill only through
            // their page callbacks, which dispatch to filterCallback.
            filterRepo =
                UserBinder.createFilterRepo(filtersBuff.toString(), criteria, "createYourTurnFilterActionsRepo")
            pendingFilterRepo = UserBinder.createFilterRepo(pendingFiltersBuff.toString(), criteria, "createPendingFilterActionsRepo")
            retrieveYourTurnActions(filterRepo)
            retrievePendingActions(pendingFilterRepo)
        } else {
            // Only the completed group is refetched; the your-turn and pending groups keep the
            // repositories and lists they had.
            completedFilterRepo = UserBinder.createCompletedFilterRepo(filtersBuff.toString(), criteria, "createPendingFilterActionsRepo")
            retrieveCompletedActions(completedFilterRepo)
        }
    }

    /**
     * Requests the next completed page, from the filtered repository only when a filter is active
     * and that repository has been built.
     */
    override fun pause() {
        if (isFiltered && ::completedFilterRepo.isInitialized) {
            loadMoreCompletedActions(completedFilterRepo)
        } else {
            loadMoreCompletedActions(completedActionsRepo)
        }
    }

    /**
     * Sets completed-only mode, so later completed paging loops dispatch through
     * onCompletedActionsLoaded. It then reloads only the unfiltered completed group.
     */
    override fun resume() {
        hasCompletedOnly = true
        isFiltered = false
        retrieveData(true)
    }

    /**
     * Only stores the callback and starts no loading, so results come from a later refresh, resume
     * or load-more call.
     */
    override fun loadBinderActions(binder: Board?, callback: ActionsCallback) {
        this.callback = callback
    }

    /**
     * true pages your-turn items and false pages pending items; either way the results end in an
     * onTurnActionsLoaded call.
     */
    override fun filterByYourTurn(isYourTurn: Boolean) {
        if (isYourTurn) {
            if (isFiltered && ::filterRepo.isInitialized) {
                loadMoreYourTurn(filterRepo)
            } else {
                loadMoreYourTurn(yourTurnActionsRepo)
            }
        } else {
            if (isFiltered && ::pendingFilterRepo.isInitialized) {
                loadMorePending(pendingFilterRepo)
            } else {
                loadMorePending(pendingActionsRepo)
            }
        }
    }

    /**
     * Replaces the your-turn lists with one page. Items whose binder's last workflow has status 30
     * are skipped, the rest go through createYourTurnEntity, and every kept row is marked checked.
     */
    private fun updateYourTurnEntities(result: List<SearchInteractor.SearchItem>) {
        yourTurnItems.clear()
        yourTurnEntities.clear()
        yourTurnItems.addAll(result)
        for (item in yourTurnItems) {
            val entityBase = item.entity
            // A Board is built from each item's binderId only to read lastWorkflow.
            val board = Board(entityBase.binderId)
            val workflow = board.lastWorkflow
            if(null != workflow && workflow.status == 30) {
                continue
            }
            val entity = createYourTurnEntity(entityBase, item)
            if (entity != null) {
                entity.checked = true
                yourTurnEntities.add(entity)
            }
        }
    }

    /**
     * Works like updateYourTurnEntities but uses createPendingEntity, and the rows keep checked
     * false.
     */
    private fun updatePendingEntities(result: List<SearchInteractor.SearchItem>) {
        pendingItems.clear()
        pendingEntities.clear()
        pendingItems.addAll(result)
        for (item in result) {
            val entityBase = item.entity
            val board = Board(entityBase.binderId)
            val workflow =board.lastWorkflow
            if(null != workflow && workflow.status == 30) {
                continue
            }
            val entity = createPendingEntity(entityBase, item)
            if (entity != null) {
                pendingEntities.add(entity)
            }
        }
    }

    private fun updateCompletedEntities(result: List<SearchInteractor.SearchItem>) {
        completedItems.clear()
        completedEntities.clear()
        completedItems.addAll(result)
        for (item in completedItems) {
            val entityBase = item.entity
            if (entityBase is Todo) {
                val entity: ActionEntity =
                    ActionEntity(item.boardId, item.feedSequence, "todo", entityBase)
                completedEntities.add(entity)
            } else if (entityBase is SignDocument) {
                val entity: ActionEntity =
                    ActionEntity(item.boardId, item.feedSequence, "signature", entityBase)
                completedEntities.add(entity)
            } else if (entityBase is Transaction) {
                val entity: ActionEntity =
                    ActionEntity(item.boardId, item.feedSequence, "transaction", entityBase)
                completedEntities.add(entity)
            }
        }
    }

    private fun createYourTurnEntity(entityBase: Entity?, item: SearchInteractor.SearchItem): ActionEntity? {
        var entity: ActionEntity? = null
        if (entityBase is Todo) {
            val todo = entityBase
            if (TransactionStepViews.isAssigneeMe(todo.assignee) && !todo.isCompleted) {
                entity =
                    ActionEntity(item.boardId, item.feedSequence, "todo", entityBase)
            }
        } else if (entityBase is SignDocument) {
            val sign: SignDocument = entityBase
            if (FieldValueResolver.isMyTurn(sign.nextPendingSignee) && !sign.isSigning) {
                entity =
                    ActionEntity(item.boardId, item.feedSequence, "signature", entityBase)
            }
        } else if (entityBase is Transaction) {
            val transaction: Transaction = entityBase
            if (!transaction.isCompleted && TransactionItemViews.isFirstStepCompleted(transaction)) {
                entity =
                    ActionEntity(item.boardId, item.feedSequence, "transaction", entityBase)
            }
        }
        return entity
    }

    private fun createPendingEntity(entityBase: Entity?, item: SearchInteractor.SearchItem): ActionEntity? {
        var entity: ActionEntity? = null
        if (entityBase is Todo) {
            val todo = entityBase
            if (!todo.isCompleted && !TransactionStepViews.isAssigneeMe(todo.assignee)) {
                entity =
                    ActionEntity(item.boardId, item.feedSequence, "todo", entityBase)
            }
        } else if (entityBase is SignDocument) {
            val sign: SignDocument =entityBase
            if (!sign.isSigning && !FieldValueResolver.isMyTurn(sign.nextPendingSignee)) {
                entity =
                    ActionEntity(item.boardId, item.feedSequence, "signature", entityBase)
            }
        } else if (entityBase is Transaction) {
            val transaction: Transaction = entityBase
            if (!transaction.isCompleted && !TransactionItemViews.isFirstStepCompleted(transaction)) {
                entity =
                    ActionEntity(item.boardId, item.feedSequence, "transaction", entityBase)
            }
        }
        return entity
    }

    /**
     * getPage both takes a callback and returns a page. The returned first page sets
     * hasMoreYourTurn and its items go back to the caller. On a non-null page the callback refills
     * the lists and then either dispatches or keeps paging; null pages and errors change nothing
     * and dispatch nothing.
     */
    private fun retrieveYourTurnActions(repository: PagedListCache): List<SearchInteractor.SearchItem> {
        Log.d("OverviewActionsInteractorImpl", "retrieveYourTurnActions ...")
        val firstPage = repository.getPage(object : ResultCallback<PagedListCache.Page?> {
            override fun onSuccess(result: PagedListCache.Page?) {
                if(null != result) {

                    Log.d("OverviewActionsInteractorImpl",
                        "retrieveYourTurnActions ...hasMore=" + result.hasMore + ", size=" + result.items.size)
                    hasMoreYourTurn=result.hasMore
                    updateYourTurnEntities(result.items)
                    // keep paging until more than 50 entities are collected or no pages are left
                    if (yourTurnEntities.size > 50 || !result.hasMore) {
                        // Because the list holds only the latest page, the test counts that page's
                        // rows. A page giving 20 rows with hasMore true requests another page,
                        // while one giving 60 rows dispatches.
                        dispatchToCallback(false)
                    } else {
                        loadMoreYourTurn(repository)
                    }
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {}
        })
        hasMoreYourTurn = firstPage.hasMore
        return firstPage.items
    }

    /**
     * Pending counterpart of retrieveYourTurnActions, with the same first-page return, the same
     * 50-row stop test and the same handling of null pages and errors.
     */
    private fun retrievePendingActions(repository: PagedListCache): List<SearchInteractor.SearchItem> {
        val firstPage = repository.getPage(object : ResultCallback<PagedListCache.Page?> {
            override fun onSuccess(result: PagedListCache.Page?) {
                if(null != result) {
                    Log.d("OverviewActionsInteractorImpl",
                        "retrievePendingActions ... hasMore=" + result.hasMore + " size=" + result.items.size)
                    hasMorePending=result.hasMore
                    updatePendingEntities(result.items)
                    if (pendingEntities.size > 50 || !result.hasMore) {
                        dispatchToCallback(false)
                    } else {
                        loadMorePending(repository)
                    }
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {}
        })
        hasMorePending = firstPage.hasMore
        return firstPage.items
    }

    /**
     * Completed counterpart. At the end of its loop it dispatches as completed only once resume
     * has set hasCompletedOnly.
     */
    private fun retrieveCompletedActions(repository: PagedListCache): List<SearchInteractor.SearchItem> {
        val firstPage = repository.getPage(object : ResultCallback<PagedListCache.Page?> {
            override fun onSuccess(result: PagedListCache.Page?) {
                if(null != result) {
                    hasMoreCompleted=result.hasMore
                    updateCompletedEntities(result.items)
                    if (completedEntities.size > 50 || !result.hasMore) {
                        dispatchToCallback(hasCompletedOnly)
                    } else {
                        loadMoreCompletedActions(repository)
                    }
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {}
        })
        hasMoreCompleted = firstPage.hasMore
        return firstPage.items
    }

    /**
     * false reloads all three unfiltered groups from the pages getPage returns and dispatches once
     * as turn actions; true reloads only the completed group and dispatches as completed. The page
     * callbacks may later update the lists and dispatch again.
     */
    private fun retrieveData(isOnlyCompleted: Boolean) {
        if (!isOnlyCompleted) {
            Log.d("OverviewActionsInteractorImpl", "retrieveData ...")
            updateYourTurnEntities(retrieveYourTurnActions(yourTurnActionsRepo))
            updatePendingEntities(retrievePendingActions(pendingActionsRepo))
            updateCompletedEntities(retrieveCompletedActions(completedActionsRepo))
            // Completed rows are not sent here; only whether completedItems is non-empty reaches
            // the callback.
            dispatchToCallback(false)
        } else {
            Log.d("OverviewActionsInteractorImpl", "retrieve completed data ...")
            updateCompletedEntities(retrieveCompletedActions(completedActionsRepo))
            dispatchToCallback(true)
        }
    }

    /**
     * Chooses filterCallback while isFiltered is set and it is non-null, otherwise callback. The
     * lists passed are this instance's own fields, which later page updates clear and refill.
     */
    private fun dispatchToCallback(isComplete: Boolean) {
        val target = filterCallback?.takeIf { isFiltered } ?: callback
        if (isComplete) {
            target.onCompletedActionsLoaded(completedEntities, hasMoreCompleted)
        } else {
            // The third argument is true when the latest completed page had any items or a filter
            // is active.
            target.onTurnActionsLoaded(yourTurnEntities, pendingEntities, completedItems.isNotEmpty() || isFiltered,
                hasMorePending, hasMoreYourTurn)
        }
    }

    /**
     * Requests the next page of a completed repository and repeats, one page at a time, until a
     * page yields more than 50 rows or hasMore is false.
     */
    private fun loadMoreCompletedActions(repository: PagedListCache) {
        repository.requestLoadMore(object : ResultCallback<PagedListCache.Page?> {
            override fun onSuccess(result: PagedListCache.Page?) {
                if(null != result) {
                    Log.d("OverviewActionsInteractorImpl",
                        "loadMoreCompletedActions ... hasMore=" + result.hasMore + "  size=" + result.items.size)
                    hasMoreCompleted = result.hasMore
                    updateCompletedEntities(result.items)
                    if (completedEntities.size > 50 || !result.hasMore) {
                        dispatchToCallback(hasCompletedOnly)
                    } else {
                        loadMoreCompletedActions(repository)
                    }
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * Your-turn paging loop: each page replaces the your-turn lists, and another request follows
     * while the page yields 50 or fewer rows and more pages remain.
     */
    private fun loadMoreYourTurn(repository: PagedListCache) {
        Log.d("OverviewActionsInteractorImpl", "yourTurnLoadMore...")
        repository.requestLoadMore(object : ResultCallback<PagedListCache.Page?> {
            override fun onSuccess(result: PagedListCache.Page?) {
                if(null != result) {
                    Log.d("OverviewActionsInteractorImpl", "yourTurnLoadMore ...hasMore=" + result.hasMore + ", size=" + result.items?.size)
                    hasMoreYourTurn=result.hasMore
                    updateYourTurnEntities(result.items)
                    if (yourTurnEntities.size > 50 || !result.hasMore) {
                        dispatchToCallback(false)
                    } else {
                        loadMoreYourTurn(repository)
                    }
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * Pending paging loop, with the same stop test as the your-turn loop.
     */
    private fun loadMorePending(repository: PagedListCache) {
        repository.requestLoadMore(object : ResultCallback<PagedListCache.Page?> {
            override fun onSuccess(result: PagedListCache.Page?) {
                if(null != result) {
                    Log.d("OverviewActionsInteractorImpl",
                        "loadMorePending ... hasMore=" + result.hasMore + " size=" + result.items.size)
                    updatePendingEntities(result.items)
                    hasMorePending=result.hasMore
                    if (pendingEntities.size > 50 || !result.hasMore) {
                        dispatchToCallback(false)
                    } else {
                        loadMorePending(repository)
                    }
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * isPending true writes the my_turn tag to filtersBuff and the pending tag to
     * pendingFiltersBuff; false writes only the completed tag to filtersBuff. Each tag gets a
     * trailing comma.
     */
    private fun appendFilter(filtersBuff: StringBuilder, pendingFiltersBuff: StringBuilder, isPending: Boolean,
        myTurn: String?, pending: String?, completed: String?) {
        if (isPending) {
            filtersBuff.append(myTurn)
                .append(",")
            pendingFiltersBuff.append(pending)
                .append(",")
        } else {
            filtersBuff.append(completed)
                .append(",")
        }
    }

    private fun buildFilter(
        isCreateByMe: Boolean,
        isCreateByOthers: Boolean,
        isAssignedToMe: Boolean,
        isAssignedToOthers: Boolean
    ): UserBinder.CriteriaModifier {
        // The returned modifier holds the four flags and passes each criteria object it receives
        // to applyFilters.
        return UserBinder.CriteriaModifier{ criteria -> applyFilters(
            isCreateByMe,
            isCreateByOthers,
            isAssignedToMe,
            isAssignedToOthers,
            criteria) }
    }

    companion object {
        /**
         * Adds each selected restriction to criteria in place and returns the same object; with no
         * flag set the criteria come back unchanged.
         */
        private fun applyFilters(isCreateByMe: Boolean, isCreateByOthers: Boolean, isAssignedToMe: Boolean, isAssignedToOthers: Boolean, criteria: SearchInteractor.AggregatedCriteria): SearchInteractor.AggregatedCriteria {
            if (isCreateByMe) {
                criteria.createdByMe()
            }
            if (isCreateByOthers) {
                criteria.createdByOthers()
            }
            if (isAssignedToMe) {
                criteria.assignedToMe()
            }
            if (isAssignedToOthers) {
                criteria.assignedToOthers()
            }
            return criteria
        }
    }
}
