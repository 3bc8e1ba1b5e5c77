package app.binder2

import app.interactor.ResultCallback
import app.model2.UserBinder
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import java.util.UUID
import protocol.Request

/**
 * Cache the archived [UserBinder]s
 */
class ArchivedBinderList(private val mUserBinderRepository: ObjectRepository<UserBinder>) {

    /**
     * Archived binders keyed by binderId. They are filled page by page from the server, then kept
     * current from repository events once the first page has loaded.
     */
    private val bindersById = mutableMapOf<String, UserBinder>()

    private val listeners = mutableSetOf<ObjectListener<UserBinder>>()
    /**
     * -1 means no page has been read yet. 0 means the server reported no further page. Any other
     * value is the start of the next page.
     */
    private var nextPageStart = -1L
    private val requestSender = ServiceLocator.getSdkClient()
    private var loadState = LOAD_STATE_NONE

    private val binderListener = object : ObjectListener<UserBinder> {
        override fun onLoaded(objects: MutableCollection<UserBinder>) {
            // nothing to do
        }

        override fun onCreated(objects: MutableCollection<UserBinder>) {
            // If a binder is in archive state, add it to cache if not there,
            // else ignore it
            val newArchived = mutableListOf<UserBinder>()
            objects.forEach {
                val alreadyInCache = bindersById.containsKey(it.boardId)
                // Only archived binders not yet cached count as created, so a binder already
                // stored from a page response is not reported twice.
                if (it.isArchive && !alreadyInCache) {
                    bindersById[it.boardId] = it
                    newArchived.add(it)
                }
            }

            Log.d(TAG, "onCreated, size=${newArchived.size}")

            // Notify the cache listeners if any
            if (newArchived.isNotEmpty()) {
                // Iterates over a copy so a listener may add or remove listeners inside its
                // callback.
                listeners.toList().forEach {
                    it.onCreated(newArchived)
                }
            }
        }

        override fun onUpdated(objects: MutableCollection<UserBinder>) {
            // If a binder is in archive state, check if it is already in list.
            // if already there, notify update, otherwise it is newly created for
            // the ArchivedBinderList, so notify create
            val newArchived = mutableListOf<UserBinder>()
            val updatedArchived = mutableListOf<UserBinder>()
            val deletedArchived = mutableListOf<UserBinder>()
            // Each binder is sorted by its archive flag against cache membership. Archived and
            // cached is an update, archived and new is a create, unarchived but cached is a
            // delete, and unarchived and uncached is ignored.
            objects.forEach {
                val alreadyInCache = bindersById.containsKey(it.boardId)
                if (it.isArchive) {
                    if (alreadyInCache) {
                        updatedArchived.add(it)
                    } else {
                        bindersById[it.boardId] = it
                        newArchived.add(it)
                    }
                } else {
                    // It is removed from Archive, remove it from cache
                    if (alreadyInCache) {
                        bindersById.remove(it.boardId)
                        deletedArchived.add(it)
                    }
                }
            }

            Log.d(TAG, "onUpdated, deleted=${deletedArchived.size}, updated=${updatedArchived.size}, created=${newArchived.size}")

            // Notify the cache listeners if any
            if (deletedArchived.isNotEmpty()) {
                listeners.toList().forEach {
                    it.onDeleted(deletedArchived)
                }
            }
            if (updatedArchived.isNotEmpty()) {
                listeners.toList().forEach {
                    it.onUpdated(updatedArchived)
                }
            }
            if (newArchived.isNotEmpty()) {
                listeners.toList().forEach {
                    it.onCreated(newArchived)
                }
            }
        }

        override fun onDeleted(objects: MutableCollection<UserBinder>) {
            // Remove the binder from cache if it is there, ignore otherwise
            val deletedArchived = mutableListOf<UserBinder>()
            objects.forEach {
                if (null != bindersById.remove(it.boardId)) {
                    deletedArchived.add(it)
                }
            }

            Log.d(TAG, "onDeleted, deleted=${deletedArchived.size}")

            // Notify the cache listeners if any
            if (deletedArchived.isNotEmpty()) {
                listeners.toList().forEach {
                    it.onDeleted(deletedArchived)
                }
            }
        }
    }

    private val connectionListener = object : MepCoreManager.ConnectedListener {
        override fun onConnectedChanged(connected: Boolean) {
            if (connected) {
                // Removes itself on the first connect, so this listener starts at most one
                // first-page load. The state check skips it if a load already began.
                MepCoreManager.getInstance().removeConnectedListener(this)
                if (loadState == LOAD_STATE_NONE) {
                    loadFirstPage()
                }
            }
        }
    }

    /**
     * Create a new instance of ArchivedBinderList
     */
    init {
        // Loading needs a connection, so without one the first page waits for the connect event.
        if (MepCoreManager.getInstance().isConnected) {
            loadFirstPage()
        } else {
            MepCoreManager.getInstance().addConnectedListener(connectionListener)
        }
    }

    /**
     * Reset the cache
     */
    fun reset() {
        // Stops repository events before clearing, so none refill the cache afterwards. Registered
        // listeners are kept.
        mUserBinderRepository.removeListener(binderListener)
        bindersById.clear()
        nextPageStart = -1L
        loadState = LOAD_STATE_NONE
        MepCoreManager.getInstance().removeConnectedListener(connectionListener)
    }

    /**
     * Check if there are more pages which haven't been loaded to local.
     */
    fun hasMorePages() = nextPageStart != 0L

    /**
     * The list of binders in cache. It might not represent all archived binders.
     * If you want to check it, try [hasMorePages]
     */
    fun getBinderList(): Collection<UserBinder> {
        // Returns a copy, so later cache changes don't show in it.
        return bindersById.values.toList()
    }

    /**
     * Load more binders starting from [nextPageStart]
     */
    fun loadNextPage(callback: ResultCallback<Void>?) {
        if (nextPageStart == -1L) {
            // No page read yet, so the first page is loaded instead.
            loadPage(0L, PAGE_SIZE, callback)
        } else if (hasMorePages()) {
            loadPage(nextPageStart, PAGE_SIZE_MORE, callback)
        } else {
            // With no more pages the callback succeeds at once without a request.
            callback?.onSuccess(null)
        }
    }

    /**
     * Add a listener for cache status changes
     */
    fun addListener(listener: ObjectListener<UserBinder>) {
        // Only a newly added listener triggers a load or the onLoaded replay. Adding the same one
        // again does nothing. While loading, it receives onLoaded when the first page arrives.
        if (listeners.add(listener)) {
            // Load or notify immediately
            when (loadState) {
                LOAD_STATE_NONE -> {
                    // Load the first page
                    loadFirstPage()
                }

                LOAD_STATE_LOADED -> {
                    listener.onLoaded(getBinderList())
                }
            }
        }
    }

    /**
     * Remove a listener for cache status changes
     */
    fun removeListener(listener: ObjectListener<UserBinder>) {
        listeners.remove(listener)
    }

    private fun loadFirstPage() {
        loadPage(0, PAGE_SIZE, null)
    }

    private fun loadPage(pageStart: Long, pageSize: Int, callback: ResultCallback<Void>?) {
        // Only a page start of 0 counts as the first page, which drives loadState and onLoaded.
        val firstPage = pageStart == 0L
        val request = Request("READ_ARCHIVED_USERBOARD_BY_PAGINATION").apply {
            setRequestId(UUID.randomUUID().toString())
            setObjectId(requestSender.sessionId)
            put("page_start", pageStart)
            put("page_size", pageSize)
        }

        if (firstPage) {
            this.loadState = LOAD_STATE_LOADING
        }

        Log.d(TAG, "readArchivedBinders, req=$request")

        requestSender.sendRequest(request) { response, _ ->
            Log.d(TAG, "readArchivedBinders, resp=$response")

            if (response.isSuccess()) {
                // A missing next_page_start reads as 0, which makes hasMorePages false.
                nextPageStart = response.getData()?.getLong("next_page_start") ?: 0L

                val binders = mutableListOf<UserBinder>()
                // Boards already cached are skipped, so binders holds only new entries. The first
                // page's onLoaded carries just these.
                response.getData()?.getList("boards")?.forEach {
                    // Check the binder first, use the existing if any
                    val binderId = it.getString("board_id")

                    // It might be already in cache due to archived event
                    val binder = if (bindersById.containsKey(binderId)) null else
                        UserBinder(requestSender.sessionId, it.getString("item_id"))

                    // Add binder to cache if newly created and to list for notification
                    if (binder != null) {
                        bindersById[binderId] = binder
                        binders.add(binder)
                    }
                }
                Log.d(TAG, "readArchivedBinders, count=${binders.size}")

                if (firstPage) {
                    // The repository subscription is added only after the page is stored, so later
                    // events find these binders cached.
                    this@ArchivedBinderList.loadState = LOAD_STATE_LOADED

                    // Notify the cache load complete
                    listeners.toList().forEach { listener ->
                        listener.onLoaded(binders)
                    }

                    // Subscribe to binder listeners
                    mUserBinderRepository.addListener(binderListener)
                } else if (binders.isNotEmpty()) {
                    // Notify the loaded binders
                    listeners.toList().forEach { listener ->
                        listener.onCreated(binders)
                    }
                }

                callback?.onSuccess(null)

            } else {
                // Update the load state to none for retry next time
                if (firstPage) {
                    // Back to NONE so the next addListener or connect retries the first page.
                    this@ArchivedBinderList.loadState = LOAD_STATE_NONE
                }

                callback?.onError2(response.getErrorCode(), response.getErrorMessage())
            }
        }
    }

    companion object {
        private val TAG = ArchivedBinderList::class.java.simpleName

        private const val PAGE_SIZE = 50
        private const val PAGE_SIZE_MORE = 100

        private const val LOAD_STATE_NONE = 0
        private const val LOAD_STATE_LOADING = 1
        private const val LOAD_STATE_LOADED = 2
    }
}
