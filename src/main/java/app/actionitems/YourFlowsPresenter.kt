/*
 * Keeps a list of flows built from the conversation store, filtered to board-type-100 flows in the
 * chosen archive mode, sorted newest first and pushed to a FlowsView. It also runs paged keyword
 * searches that combine local title matches with remote results. start must run before attachView,
 * stop or destroy, because those use the lateinit manager. attachView registers the store
 * listener, and stop or destroy unregister it. The value set by setArchived controls both which
 * store flows pass the filter and which data source the search uses.
 */
package app.actionitems

import app.binder2.ConversationManager
import app.binder2.MepCoreManager
import app.binder2.ObjectListener
import app.interactor.GlobalSearchInteractorImpl
import app.interactor.ResultCallback
import app.interactor.SearchInteractor.Criteria
import app.interactor.SearchInteractor.SearchItem
import app.interactor.SearchInteractor.SearchResultPage
import app.media2.BinderUtil
import app.model2.UserBinder
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import java.util.Locale
import java.util.UUID

class YourFlowsPresenter : PresenterContract {

    private var view: FlowsView? = null
    private val searchService = GlobalSearchInteractorImpl()

    /**
     * Collects mapped search results across pages. Only a fresh search clears it, not a paging
     * call or a follow-up page.
     */
    private val loadedFlows = mutableListOf<UserBinder>()
    /**
     * Holds the store-driven flows, limited to those that pass both isSelectable and
     * matchesArchiveMode at the time they arrived.
     */
    private val allFlows = mutableListOf<UserBinder>()

    /**
     * Changing this value does not refilter flows already in allFlows. It applies to later store
     * events and searches.
     */
    private var archived = false

    /**
     * Identifies the current search criteria so that a fresh search can cancel the previous
     * request.
     */
    private var criteriaId = ""

    private lateinit var criteria: Criteria

    /**
     * Sent as pageNumber and advanced by each response's totalCount.
     */
    private var offset: Int = 0

    private lateinit var manager: ConversationManager

    /**
     * Set just before the recursive follow-up call so that the call keeps loadedFlows, offset and
     * criteria instead of starting over.
     */
    private var nextPageRequested = false

    /**
     * Every handler ignores a null collection. A reset always publishes; the other handlers
     * publish only when allFlows actually changed.
     */
    private val listener = object : ObjectListener<UserBinder> {
        override fun onFlowsAdded(conversations: MutableCollection<UserBinder>?) {
            if (conversations == null) {
                return
            }
            val newFlows =
                conversations.filter { isSelectable(it) && matchesArchiveMode(it) }
            if (allFlows.addAll(newFlows)) {
                sortAndPublish()
            }
        }

        // The result is always published, so a reset where no incoming flow passes the filters
        // leaves the view with an empty list.
        override fun onFlowsReset(conversations: MutableCollection<UserBinder>?) {
            if (conversations == null) {
                return
            }
            allFlows.clear()
            val newFlows =
                conversations.filter { isSelectable(it) && matchesArchiveMode(it) }
            allFlows.addAll(newFlows)
            sortAndPublish()
        }

        override fun onFlowsChanged(conversations: MutableCollection<UserBinder>?) {
            if (conversations == null) {
                return
            }
            // Changed flows are removed and then added again if they still pass the filters. A
            // flow that no longer qualifies therefore drops out, and one that still qualifies is
            // sorted again.
            val removal = allFlows.removeAll(conversations)

            val newFlows =
                conversations.filter { isSelectable(it) && matchesArchiveMode(it) }
            val addAll = allFlows.addAll(newFlows)
            if (addAll || removal) {
                sortAndPublish()
            }
        }

        override fun onFlowsRemoved(conversations: MutableCollection<UserBinder>?) {
            if (conversations == null) {
                return
            }
            if (allFlows.removeAll(conversations)) {
                sortAndPublish()
            }
        }
    }

    /**
     * Sets isSelected on every flow for the sort and clears it afterwards, so every flow ends with
     * isSelected false. It passes the view the allFlows list itself.
     */
    private fun sortAndPublish() {
        allFlows.forEach {
            it.isSelected = true
        }
        if (allFlows.size > 1) {
            allFlows.sortWith(DescendingTimeComparator())
        }
        allFlows.forEach {
            it.isSelected = false
        }
        view?.showFlows(allFlows)
    }

    class DescendingTimeComparator : Comparator<UserBinder> {
        /**
         * The arguments are swapped so that later times sort first. With effective times 5 and 9,
         * the flow with 9 comes first.
         */
        override fun compare(o1: UserBinder, o2: UserBinder) =
            compareValues(BinderUtil.getMeetEffectiveTime(o2), BinderUtil.getMeetEffectiveTime(o1))
    }

    private fun isSelectable(flow: UserBinder): Boolean {
        return flow.isBoardType100
    }

    private fun matchesArchiveMode(flow: UserBinder): Boolean {
        return if (archived) flow.isArchive else !flow.isArchive
    }

    /**
     * For each search item whose boardId appears in allFlows, builds a new UserBinder carrying
     * only the item's userBoardId and the current user as owner. Output order follows the search
     * items, and the break adds at most one entry per item. A null or empty input gives an empty
     * list.
     */
    private fun mapToFlows(searchItems: List<SearchItem>?): List<UserBinder> {
        val currentFlows = allFlows
        val loaded = mutableListOf<UserBinder>()
        if (searchItems != null && searchItems.isNotEmpty()) {
            for (item in searchItems) {
                for (current in currentFlows) {
                    if (item.boardId == current.boardId) {
                        val flow = UserBinder().apply {
                            userBoardId = item.userBoardId
                            owner = ServiceLocator.getInstance().currentUser
                        }
                        loaded.add(flow)
                        break
                    }
                }
            }
        }
        return loaded
    }

    /**
     * Case-insensitive substring match on the display title. An empty keyword matches every flow.
     */
    private fun filterByKeywords(keywords: String): List<UserBinder> {
        return allFlows.filter {
            val name = BinderUtil.getDisplayTitle(it).lowercase()
            name.contains(
                keywords.lowercase(
                    Locale.ROOT
                )
            )
        }.toCollection(mutableListOf())
    }

    override fun start(data: Void?) {
        manager = MepCoreManager.getInstance().conversationManager
    }

    override fun stop() {
        view = null
        manager.removeStoreListener(listener)
    }

    override fun destroy() {
        view = null
        manager.removeStoreListener(listener)
    }

    override fun setArchived(archived: Boolean) {
        this.archived = archived
    }

    override fun search(keyWords: String, paging: Boolean) {
        if (searchService == null) {
            return
        }
        // Only a fresh search, one that is neither paging nor a follow-up page, drops earlier
        // results.
        if (!nextPageRequested && !paging) {
            loadedFlows.clear()
        }
        val filteredList = filterByKeywords(keyWords)
        // A fresh search restarts at offset 0, cancels the previous request and builds new
        // criteria with the member category.
        if (!paging && !nextPageRequested) {
            offset = 0
            searchService.cancelRequest(criteriaId)
            criteriaId = UUID.randomUUID().toString()
            criteria = Criteria(criteriaId).category("member")
        }
        // Cleared right away so the flag covers only the single follow-up call that set it.
        nextPageRequested = false
        if (archived) {
            criteria.dataSource("archived_boards")
        }
        // The page size of 20 matches the threshold of 20 loaded flows that ends the page loop
        // below.
        criteria.keyword(keyWords)
            .pageNumber(offset)
            .pageSize(20)
        searchService.search(criteria, object : ResultCallback<SearchResultPage> {
            override fun onSuccess(response: SearchResultPage?) {
                if (response != null) {
                    offset += response.totalCount
                    val rawSearchItems = mutableListOf<SearchItem>()
                    response.items().forEach {
                        val conversation = MepCoreManager.getInstance().conversationManager.getConversation(it.boardId)
                        // Keeps only results whose conversation exists locally and is board type
                        // 100.
                        if (conversation != null && isSelectable(conversation)) {
                            rawSearchItems.add(it)
                        }
                    }
                    val items = rawSearchItems.toMutableList()
                    Log.d(TAG, "items is empty={},response.count={}", items.isEmpty(), response.totalCount)
                    // Drops results already among the local title matches so they are not shown
                    // twice.
                    items.removeAll { item -> filteredList.map { flow -> flow.boardId }.toSet().contains(item.boardId) }
                    val currentFlows: List<UserBinder> = mapToFlows(items)
                    loadedFlows.addAll(currentFlows)
                    // Stops when at least 20 flows are loaded and this page added any, or when the
                    // server reports no results. Otherwise it fetches the next page. For example,
                    // with 12 flows loaded and a totalCount of 20, it calls search again at offset
                    // 20.
                    if ((loadedFlows.isNotEmpty() && loadedFlows.size >= 20 && items.isNotEmpty()) ||
                        response.totalCount <= 0
                    ) {
                        view?.showFlowsPage(filteredList as MutableList<UserBinder>, loadedFlows)
                    } else {
                        // fetch next page
                        nextPageRequested = true
                        // The follow-up call passes on the caller's original paging value.
                        search(keyWords, paging)
                    }
                }
            }

            // Only reports the error. offset, loadedFlows and nextPageRequested are left as they
            // were.
            override fun onError2(errorCode: Int, message: String) {
                view?.showError()
            }
        })
    }

    override fun attachView(view: FlowsView?) {
        this.view = view
        // From here on, store events update allFlows and are published to this view.
        manager.addStoreListener(listener)
    }

    /**
     * Works on a copy, so loadedFlows itself is unchanged. Entries are matched to the local title
     * matches by boardId, and the view gets the matches plus the remaining search results.
     */
    override fun removeFlowsMatching(keyWords: String) {
        val toBeRemoved = filterByKeywords(keyWords)
        val copy = loadedFlows.toMutableList()
        val iterator = copy.iterator()
        while (iterator.hasNext()) {
            val current = iterator.next()
            toBeRemoved.forEach {
                if (current.boardId == it.boardId) {
                    iterator.remove()
                }
            }
        }
        view?.showFlowsPage(toBeRemoved as MutableList<UserBinder>, copy)
    }

    companion object {
        private const val TAG = "YourFlowsPresenter"
    }
}
