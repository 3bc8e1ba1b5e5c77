package app.contentlibrary

import app.model2.Board
import app.model2.Entity
import app.model2.FileItem
import app.model2.Todo
import app.model2.Transaction
import app.page.Presenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.binder2.AclManager
import app.binder2.MepCoreManager
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BoardCreator
import app.interactor.BinderTodoListInteractor
import app.interactor.BoardFlowApi
import app.interactor.BoardInteractor
import app.interactor.ChatLifecycle
import app.interactor.GlobalSearchInteractorImpl
import app.interactor.ResultCallback
import app.interactor.SearchInteractor
import app.interactor.TodoListInteractor
import app.interactor.UserBindersInteractorImpl
import app.media2.BinderActionUtil
import app.media2.BinderUtil
import app.model.Payload
import app.model2.BoardCollaborator
import app.model2.Group2
import app.model2.SignDocument
import app.model2.TaskEntity
import com.belrazo.util.Log
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

interface ContentLibraryPresenter : Presenter<ContentLibraryView, Board> {

    fun loadContent()

    fun setSearchMode(enable: Boolean)

    fun setRefreshing(enable: Boolean)

    fun setSelectionMode(enable: Boolean)

    fun setFilterType(type: Int)

    fun openTodo(binderTodo: Todo)

    /**
     * With loadMore false, a new search session replaces any running one; with true, the next page
     * of the current session is requested.
     */
    fun searchContent(keyword: String, loadMore: Boolean)

    fun openFile(binderFile: FileItem)

    fun openTransaction(binderTransaction: Transaction)

    fun setInWorkflow(isInWorkflow: Boolean)

    fun setCheckable(enable: Boolean)

    fun setOrgId(orgId: String)
}

// Support flags: 0x1 files, 0x2 signatures, 0x40 todos, the remaining bits one per transaction type
open class ContentLibraryListPresenter : ContentLibraryPresenter {

    companion object {
        private const val TAG = "ContentLibraryList"
    }

    protected var binderListService: ChatLifecycle? = null
        private set
    /**
     * Joins the main binder; its join events start loadDefaultBinderFiles, and fetchTransactions
     * reads from it.
     */
    protected var binderService: BoardFlowApi? = null
        private set
    private var fileService: BoardInteractor? = null
    private var todoListService: TodoListInteractor? = null
    private var searchService: SearchInteractor? = null
    /**
     * Binder joined only to open an item from another binder; openBinder releases and replaces it,
     * so at most one is held.
     */
    private var tempBinder: BoardFlowApi? = null
    private var view: ContentLibraryView? = null
    /**
     * Loader used by showBinderFile, replaced on each call.
     */
    private var binderFileLoader: BoardInteractor? = null
    protected var orgId: String = ""
        private set
    private var inWorkflow = false
    private var supportFlags: Int = 0
    /**
     * Id of the binder joined by BinderSyncListener; items whose objectId equals it open without
     * another join. It is empty until that listener reports.
     */
    private var currentBinderId = ""
    /**
     * Listed binders, shown first by showAllItems; onBindersLoaded keeps only the non-default ones
     * here.
     */
    protected val binders: MutableList<Board> = ArrayList()
    private val binderFiles = ArrayList<FileItem>()
    private val transactions = ArrayList<Transaction>()
    private val todos = ArrayList<Todo>()
    private lateinit var mGroupObject: Group2
    private lateinit var aclManager: AclManager
    /**
     * searchSessionId, searchRequest and searchOffset describe the current search; a fresh
     * searchContent call resets all three.
     */
    private var searchSessionId:String? = null
    private var searchRequest: SearchInteractor.SearchCriteria? = null
    private var searchOffset = 0
    /**
     * Current load coroutine; the next loadDefaultBinderFiles call cancels it and waits for it to
     * finish.
     */
    private var loadJob: Job? = null
    private var tempTodoLoader: TodoListInteractor? = null

    fun isAnyTypeEnabled(): Boolean {
        // Kotlin's infix and binds tighter than !=, so each test reads as (supportFlags and bit)
        // != 0. The file bit 0x1 is not counted here; isFileEnabled covers it.
        return supportFlags and 0x2 != 0 || isTransactionEnabled() || isTodoEnabled()
    }

    fun isFileEnabled(): Boolean {
        return (0x1 and supportFlags) != 0
    }

    private fun isTransactionEnabled(): Boolean {
        // True when any of the seven transaction bits is set; the 0x3bc from setCheckable sets all
        // seven.
        return 0x4 and supportFlags != 0 || 0x8 and supportFlags != 0 ||
                0x10 and supportFlags != 0 || 0x20 and supportFlags != 0 ||
                0x80 and supportFlags != 0 || 0x100 and supportFlags != 0 ||
                0x200 and supportFlags != 0
    }

    private fun isTodoEnabled(): Boolean {
        return 0x40 and supportFlags != 0
    }

    override fun setOrgId(orgId: String) {
        this.orgId = orgId
    }

    /**
     * Always the same ten categories joined by commas, whatever supportFlags holds;
     * handlerSearchResult later drops the kinds the mask excludes.
     */
    private fun buildTypeFilter(): String {
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "file",
                "esign",
                "transaction",
                "approval",
                "acknowledge",
                "file_request",
                "form_request",
                "meet_request",
                "todo",
                "intergration")
    }

    /**
     * The argument is not used here. Loading reads aclManager and mGroupObject, which throw while
     * unset, and calls on the still-null interactors do nothing. A second call would register the
     * same subscriber twice, which EventBus rejects.
     */
    override fun initialize(bindId: Board?) {
        binderListService = UserBindersInteractorImpl()
        binderService = BoardCreator()
        fileService = BinderFileFolderInteractorImpl()
        todoListService = BinderTodoListInteractor()
        searchService = GlobalSearchInteractorImpl()
        mGroupObject = MepCoreManager.getInstance().sessionManager.currentGroup
        aclManager = MepCoreManager.getInstance().notificationManager
        // cleanup() unregisters this same instance.
        EventBus.getDefault().register(this)
    }

    /**
     * This replaces the whole mask, while the
     * setRefreshing/setSelectionMode/setSearchMode/setCheckable toggles only add bits. Call this
     * first, or it wipes the bits they set. A false argument to a toggle never clears a bit.
     */
    override fun setFilterType(type: Int) {
        Log.d(TAG, "setSupportType: type=" + type)
        supportFlags = type
    }

    override fun setRefreshing(enable: Boolean) {
        if (enable) {
            // Sets the signature bit 0x2, which enables fetchFilesByType and "signature" search
            // results.
            supportFlags = supportFlags or 0x2
        }
    }

    override fun setInWorkflow(isInWorkflow: Boolean) {
        this.inWorkflow = isInWorkflow
    }

    override fun setSelectionMode(enable: Boolean) {
        Log.d(TAG, "setTodoEnabled: enable=" + enable)
        if (enable) {
            supportFlags = supportFlags or 0x40
        }
    }

    override fun setSearchMode(enable: Boolean) {
        if (enable) {
            // Sets the file bit 0x1, which enables fetchAllFiles and "file" search results and is
            // passed to the binder query.
            supportFlags = supportFlags or 0x1
        }
    }

    override fun setCheckable(enable: Boolean) {
        if (enable)
            // 0x3bc is 0x4|0x8|0x10|0x20|0x80|0x100|0x200, every transaction bit; 0x1, 0x2 and
            // 0x40 are left untouched.
            supportFlags = supportFlags or 0x3bc
    }

    /**
     * Loading starts immediately, so supportFlags, orgId and inWorkflow must already be set.
     */
    override fun attachView(view: ContentLibraryView?) {
        this.view = view
        loadContent()
    }

    override fun detachView() {
        this.view = null
    }

    /**
     * Releases or clears each interactor field, including the temporary loaders, then unregisters
     * from EventBus.
     */
    override fun cleanup() {
        binderListService?.release()
        fileService?.clearCache()
        todoListService?.cleanup()
        binderService?.release()
        searchService?.cancel()
        tempBinder?.release()
        binderFileLoader?.clearCache()
        tempTodoLoader?.cleanup()
        EventBus.getDefault().unregister(this)
    }

    override fun loadContent() {
        loadBinders()
    }

    /**
     * Queries binders with no binder id, passing isFileEnabled and isAnyTypeEnabled; success goes
     * to onBindersLoaded and errors go to view.onError.
     */
    open fun loadBinders() {
        view?.showLoading()
        binderListService?.retrieveContentLibraryBinders(orgId, null, isFileEnabled(), isAnyTypeEnabled(), object : ResultCallback<List<Board>> {
            override fun onSuccess(response: List<Board>?) {
                onBindersLoaded(response)
            }

            override fun onError2(errorCode: Int, message: String?) {
                view?.onError(errorCode, message)
            }
        })
    }
    /**
     * Keeps only the non-default binders and joins the last default one, whose items arrive later
     * through BinderSyncListener; with no default binder, the list is shown at once. Example: [A
     * default, B, C default] leaves binders = [B] and joins C. A null response makes the cast of
     * normalBinders throw.
     */
    fun onBindersLoaded(response: List<Board>?) {
        binders.clear()
        val meetBinders = response?.filter { it.isDefault }
        val normalBinders = response?.filter { !it.isDefault }
        binders.addAll(normalBinders as List<Board>)
        if (!meetBinders.isNullOrEmpty()) {
            subscribeBinder(meetBinders.last())
        } else {
            showAllItems()
        }
    }

    private fun subscribeBinder(binder: Board) {
        // The listener is set before joining, so the join's events reach it.
        binderService?.setCallback(BinderSyncListener(binder))
        binderService?.joinBoardById(binder.binderId, null)
    }

    private fun openBinder(binderId: String, callback: ResultCallback<Void?>) {
        // Only one temporary binder is held; the previous one is released first.
        tempBinder?.release()
        tempBinder = BoardCreator()
        tempBinder?.setCallback(TempBinderSyncListener(callback))
        tempBinder?.joinBoardById(binderId, null)
    }

    /**
     * The lists are cleared on the main thread once any previous load has finished.
     */
    fun loadDefaultBinderFiles(binder: Board) {
        fileService?.subscribeEvents(binder, null, null)
        todoListService?.init(binder, null)
        // Captured before loadJob is replaced. The IO child belongs to its launching job, so
        // cancelling an old job also cancels its fetches, and cancelAndJoin waits for them.
        val previousLoad = loadJob
        loadJob = MainScope().launch {
            previousLoad?.cancelAndJoin()
            binderFiles.clear()
            transactions.clear()
            todos.clear()
            launch(Dispatchers.IO) {
                // Fetches run one after another, each suspended until its callback resumes it; a
                // null result adds nothing.
                if (isFileEnabled()) {
                    fetchAllFiles()?.let { binderFiles.addAll(it) }
                }
                if (0x2 and supportFlags != 0) {
                    // Signature documents are appended after the plain files in the same list.
                    fetchFilesByType()?.let { binderFiles.addAll(it) }
                }
                if (isTransactionEnabled()) {
                    fetchTransactions()?.forEach {
                        // Each type code is kept only when its bit is set and either the matching
                        // AclManager check passes or inWorkflow is true: 10→0x4, 20→0x8, 30→0x10,
                        // 40→0x80, 50→0x20, 79→0x100, 78→0x200. Other codes are dropped.
                        when (it.transactionType) {
                            10 -> {
                                if ((aclManager.canShare() || inWorkflow)
                                    && 0x4 and supportFlags != 0) {
                                    transactions.add(it)
                                }
                            }
                            20 -> {
                                if ((aclManager.canRemove() || inWorkflow)
                                    && 0x8 and supportFlags != 0) {
                                    transactions.add(it)
                                }
                            }
                            30 -> {
                                if ((aclManager.canFilter() || inWorkflow)
                                    && 0x10 and supportFlags != 0) {
                                    transactions.add(it)
                                }
                            }
                            40 -> {
                                // && binds tighter than ||, so this is (canUpload and feature
                                // enabled) or inWorkflow. Example: canUpload true, feature off and
                                // inWorkflow false give false, and the item is dropped.
                                if ((aclManager.canUpload() && BinderActionUtil.isFeatureEnabled() || inWorkflow)
                                    && 0x80 and supportFlags != 0) {
                                    transactions.add(it)
                                }
                            }
                            50 -> {
                                if ((aclManager.canMove() || inWorkflow)
                                    && 0x20 and supportFlags != 0) {
                                    transactions.add(it)
                                }
                            }
                            79 -> {
                                if ((aclManager.canManageMembers() || inWorkflow)
                                    && 0x100 and supportFlags != 0) {
                                    transactions.add(it)
                                }
                            }
                            78 -> {
                                // Type 78 also needs the subtype "Jumio", and the group's
                                // isJumioEnabled takes the place of an AclManager check.
                                if (it.subtype == "Jumio"
                                    && (mGroupObject.isJumioEnabled || inWorkflow)
                                    && 0x200 and supportFlags != 0) {
                                    transactions.add(it)
                                }
                            }
                        }
                    }
                }
                Log.d(TAG, "loadDefaultBinderFiles: isTodoSupported=" + isTodoEnabled())
                if (isTodoEnabled()) {
                    fetchTodos()?.forEach {
                        if (!aclManager.canManageMembers() && !inWorkflow) {
                            return@forEach
                        }
                        // Entries must be Todo, or the cast throws.
                        todos.add(it as Todo)
                    }
                    // the list is shown on the main thread, which owns the view
                    withContext(Dispatchers.Main) { showAllItems() }
                } else {
                    // The list is shown in both branches, so every completed load ends with
                    // showAllItems.
                    withContext(Dispatchers.Main) { showAllItems() }
                }

            }
        }

    }

    /**
     * A fresh search cancels the previous session's request, creates a new session id and
     * criteria, and resets the offset to 0.
     */
    override fun searchContent(keyword: String, loadMore: Boolean) {
        Log.d(TAG, "search: keyword=$keyword, loadMore=$loadMore")
        if (!loadMore) {
            searchOffset = 0
            if (searchSessionId != null){
                searchService?.cancelRequest(searchSessionId!!)
            }
            searchSessionId = UUID.randomUUID().toString();
            searchRequest = SearchInteractor.SearchCriteria(searchSessionId!!)
                    .category(buildTypeFilter())
                    .searchContentLibrary(true)
            view?.showLoading()
        }
        // Reached only when no search has run yet, which happens only with loadMore true;
        // searchSessionId is then null, and the !! throws.
        if (searchRequest == null) {
            searchRequest = SearchInteractor.SearchCriteria(searchSessionId!!)
                    .category(buildTypeFilter())
                    .searchContentLibrary(true)
        }
        searchRequest!!.keyword(keyword).pageNumber(searchOffset)
        // The first page asks for 60 items and each later page for 40.
        searchRequest!!.pageSize(if (loadMore) 40 else 60)
        searchService?.search(searchRequest, object : ResultCallback<SearchInteractor.SearchResultPage> {
            override fun onSuccess(response: SearchInteractor.SearchResultPage?) {
                response?.let {
                    // The offset grows by the page's totalCount, and a page with no items but a
                    // non-zero count requests the next page at once. Example: offset 0 with
                    // totalCount 25 and no items gives offset 25 and a new request with pageNumber
                    // 25.
                    searchOffset += it.totalCount
                    if (it.items.isEmpty() && it.totalCount != 0){
                        searchContent(keyword, true)
                    } else {
                        handlerSearchResult(it.items, loadMore)
                    }
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                view?.showError(errorCode, message)
            }

        })
    }
    override fun openFile(binderFile: FileItem) {
        // Items of the binder already joined by BinderSyncListener open directly; others first
        // join their own binder through openBinder.
        if (binderFile.objectId == currentBinderId) {
            view?.showFile(binderFile)
        } else {
            openBinder(binderFile.objectId, TempBinderLoadCallback(binderFile))
        }
    }

    override fun openTodo(binderTodo: Todo) {
        if (binderTodo.objectId == currentBinderId) {
            view?.showTodo(binderTodo)
        } else {
            openBinder(binderTodo.objectId, TodoOpenCallback(binderTodo))
        }
    }

    override fun openTransaction(binderTransaction: Transaction) {
        if (binderTransaction.objectId == currentBinderId) {
            view?.showTransaction(binderTransaction)
        } else
            openBinder(binderTransaction.objectId, object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    view?.showTransaction(binderTransaction)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "loadTempBinder errorCode={},message={}", errorCode, message)
                }
            })
    }

    /**
     * Replaces binderFileLoader, binds it to the binder, and fetches signature documents or all
     * files depending on the file's class. On success the response is ignored and the given file
     * is shown; on error the view gets the error instead.
     */
    fun showBinderFile(binder: Board, binderFile: FileItem) {
        binderFileLoader?.clearCache()
        binderFileLoader = BinderFileFolderInteractorImpl()
        binderFileLoader?.subscribeEvents(binder, null, null)
        if (binderFile is SignDocument) {
            binderFileLoader?.fetchBinders(object : ResultCallback<List<SignDocument>> {
                override fun onSuccess(response: List<SignDocument>) {
                    view?.showFile(binderFile)
                }
                override fun onError2(errorCode: Int, message: String) {
                    view?.showError(errorCode, message)
                }
            })
        } else {
            binderFileLoader?.fetchMember(null, object : ResultCallback<List<FileItem>> {
                override fun onSuccess(response: List<FileItem>?) {
                    view?.showFile(binderFile)
                }

                override fun onError2(errorCode: Int, message: String) {
                    view?.showError(errorCode, message)
                }
            })
        }
    }

    /**
     * Bridges the callback API into the load coroutine; only TransactionListCallback resumes it,
     * so binderService must already be set by initialize.
     */
    private suspend fun fetchTransactions() = suspendCancellableCoroutine<List<Transaction>?> { cont ->
        binderService?.loadTransactions(TransactionListCallback(cont))
    }

    private suspend fun fetchAllFiles() = suspendCancellableCoroutine<List<FileItem>?> { cont ->
        fileService?.fetchMember(null,BinderFilesCallback(cont))
    }

    private suspend fun fetchFilesByType() = suspendCancellableCoroutine<List<FileItem>?> { cont ->
        fileService?.fetchBinders(SignatureFilesCallback(cont))
    }

    private suspend fun fetchTodos() = suspendCancellableCoroutine<List<TaskEntity>?> { cont ->
        todoListService?.subscribe(TodoListCallback(cont))
    }

    fun showAllItems() {
        val items = ArrayList<Entity>()
        items.addAll(binders)
        items.addAll(binderFiles)
        items.addAll(transactions)
        items.addAll(todos)
        view?.hideLoading()
        view?.showItems(items)
    }

    fun handlerSearchResult(items: List<SearchInteractor.SearchItem>, loadMore: Boolean) {
        Log.d(TAG, "handlerSearchResult: loadMore=" + loadMore)
        val files = ArrayList<FileItem>()
        val transactions = ArrayList<Transaction>()
        val todos = ArrayList<Todo>()
        for (searchItem in items) {
            val type = searchItem.type
            if ("file" == type) {
                val fileItem = searchItem.entity as FileItem
                // Attachments and files whose parent folder has folderType 20 are never shown,
                // even with the file bit set.
                if (fileItem.isAttachment) {
                    continue
                }
                if (20 == fileItem.parentFolder?.folderType) {
                    continue
                }
                if (0x1 and supportFlags != 0) {
                    files.add(fileItem)
                    // boardId is copied from the search hit only for items that are kept.
                    fileItem.boardId = searchItem.boardId
                } else {
                    continue
                }
            } else if ("signature" == type) {
                if (0x2 and supportFlags != 0) {
                    val fileItem = searchItem.entity as FileItem
                    files.add(fileItem)
                    fileItem.boardId = searchItem.boardId
                } else{
                    continue
                }
            } else if ("transaction" == type) {
                if (!isTransactionEnabled()) {
                    continue
                }
                val transaction = searchItem.entity as Transaction
                when (transaction.transactionType) {
                    10 -> {
                        if ((aclManager.canShare() || inWorkflow)
                            && 0x4 and supportFlags != 0) {
                            transactions.add(transaction)
                        } else {
                            continue
                        }
                    }
                    20 -> {
                        if ((aclManager.canRemove() || inWorkflow)
                            && 0x8 and supportFlags != 0) {
                            transactions.add(transaction)
                        } else {
                            continue
                        }
                    }
                    30 -> {
                        if ((aclManager.canFilter() || inWorkflow)
                            && 0x10 and supportFlags != 0) {
                            transactions.add(transaction)
                        } else {
                            continue
                        }
                    }
                    40 -> {
                        if ((aclManager.canUpload() && BinderActionUtil.isFeatureEnabled() || inWorkflow)
                            && 0x80 and supportFlags != 0) {
                            transactions.add(transaction)
                        } else {
                            continue
                        }
                    }
                    50 -> {
                        if ((aclManager.canMove() || inWorkflow)
                            && 0x20 and supportFlags != 0) {
                            transactions.add(transaction)
                        } else {
                            continue
                        }
                    }
                    79 -> {
                        if ((aclManager.canManageMembers() || inWorkflow)
                            && 0x100 and supportFlags != 0) {
                            transactions.add(transaction)
                        } else {
                            continue
                        }
                    }
                    78 -> {
                        if (transaction.subtype == "Jumio"
                            && (mGroupObject.isJumioEnabled || inWorkflow)
                            && 0x200 and supportFlags != 0) {
                            transactions.add(transaction)
                        } else {
                            continue
                        }
                    }
                    else -> continue
                }
                // Reached only by kept transactions, since every rejecting branch continues.
                transaction.setBoardId(searchItem.boardId)
            } else if (type == "todo") {
                if (!isTodoEnabled()) {
                    continue
                }
                val todo = searchItem.entity as Todo
                if (!aclManager.canManageMembers() && !inWorkflow) {
                    continue
                }
                todos.add(todo)
            }
        }
        val result = ArrayList<Entity>()
        result.addAll(files)
        result.addAll(transactions)
        result.addAll(todos)
        view?.hideLoading()
        view?.showSearchResults(result, loadMore)

    }

    /**
     * Receives Payload events through the EventBus registration made in initialize; codes 213 and
     * 228 close the view, and all others are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        when (event.code) {
            213,
            228 -> {
                view?.close()
            }
        }
    }


    /**
     * Listens to the join of the default binder chosen in onBindersLoaded; errors and failures go
     * to the view, and the only other events it acts on are the two that start loading.
     */
    inner class BinderSyncListener(private val binder:Board) : BoardFlowApi.FlowChangeListener {

        override fun onStarted() {
        }
        override fun onPaused() {
        }

        override fun onError(errorCode: Int, message: String?) {
            view?.showError(errorCode, message)
        }

        override fun onFailure(errorCode: Int, message: String?) {
            view?.showError(errorCode, message)
        }

        override fun onRequestFailed(errorCode: Int, message: String?) {
        }

        override fun onCollaboratorUpdated(member: BoardCollaborator?, timestamp: Long) {
        }

        /**
         * Both onOnlineChanged(true) and onLoadStarted start loadDefaultBinderFiles, so a binder that
         * reports both is loaded twice.
         */
        override fun onOnlineChanged(success: Boolean) {
            if (success) {
                // A fresh Board carrying only binderId is passed on, not the listed binder
                // itself.
                val bindId = Board()
                bindId.binderId = binder.binderId
                // Recorded before loading, so openFile, openTodo and openTransaction treat this
                // binder's items as local.
                currentBinderId = binder.binderId
                loadDefaultBinderFiles(bindId)
            }
        }

        override fun onCompleted() {
        }

        override fun onCollaboratorsRemoved(members: MutableList<BoardCollaborator>?) {
        }

        override fun onCancelled() {
        }

        /**
         * Same as onOnlineChanged(true); if both fire, the second loadDefaultBinderFiles cancels
         * and waits for the first before clearing the lists.
         */
        override fun onLoadStarted() {
            val bindId = Board()
            bindId.binderId = binder.binderId
            currentBinderId = binder.binderId
            loadDefaultBinderFiles(bindId)
        }

        override fun onCollaboratorsAdded(members: MutableList<BoardCollaborator>?) {
        }

        override fun onCountChanged(type: Int) {
        }

        override fun onRefreshed() {
        }

        override fun onSynced() {
        }

        override fun onCollaboratorsUpdated(members: MutableList<BoardCollaborator>?) {
        }

        override fun onFlowChanged(seat: BoardFlowApi.FlowHolder?) {
        }
    }

    /**
     * Forwards a temporary join to the open callback: success comes from either load event, while
     * errors and failures go to the view, so the callback's onError2 is never called from here.
     */
    inner class TempBinderSyncListener(val callback: ResultCallback<Void?>) : BoardFlowApi.FlowChangeListener {
        override fun onRequestFailed(errorCode: Int, message: String?) {
        }
        override fun onCollaboratorUpdated(member: BoardCollaborator?, timestamp: Long) {
        }

        /**
         * Both onOnlineChanged(true) and onLoadStarted report success, so the callback may run twice
         * for one open.
         */
        override fun onOnlineChanged(success: Boolean) {
            if (success) {
                callback.onSuccess(null)
            }
        }

        override fun onCompleted() {
        }

        override fun onCollaboratorsRemoved(members: MutableList<BoardCollaborator>?) {
        }

        override fun onCancelled() {
        }

        override fun onLoadStarted() {
            callback.onSuccess(null)
        }

        override fun onCollaboratorsAdded(members: MutableList<BoardCollaborator>?) {
        }

        override fun onCountChanged(type: Int) {
        }

        override fun onRefreshed() {
        }

        override fun onStarted() {
        }

        override fun onPaused() {
        }

        override fun onError(errorCode: Int, message: String?) {
            view?.showError(errorCode, message)
        }

        override fun onFailure(errorCode: Int, message: String?) {
            view?.showError(errorCode, message)
        }

        override fun onSynced() {
        }

        override fun onCollaboratorsUpdated(members: MutableList<BoardCollaborator>?) {
        }

        override fun onFlowChanged(seat: BoardFlowApi.FlowHolder?) {
        }

    }

    inner class TodoOpenCallback(private val todo: Todo) : ResultCallback<Void?> {
        override fun onSuccess(response: Void?) {
            tempTodoLoader?.cleanup()
            val todoListService = BinderTodoListInteractor()
            tempTodoLoader = todoListService
            todoListService.init(Board(todo.objectId), null)
            todoListService.retrieveAllTodoList(null)
            view?.showTodo(todo)
        }

        override fun onError2(errorCode: Int, message: String?) {
            Log.e(TAG, "loadTempBinder errorCode={}, message={}", errorCode, message)
        }
    }

    /**
     * Builds a Board from the file's objectId, which is the binder just joined, and hands it to
     * showBinderFile.
     */
    inner class TempBinderLoadCallback(val file: FileItem) : ResultCallback<Void?> {
        override fun onSuccess(response: Void?) {
            val booking = Board()
            booking.binderId = file.objectId
            showBinderFile(booking, file)
        }

        override fun onError2(errorCode: Int, message: String?) {
            Log.e(TAG, "loadTempBinder errorCode={}, message={}", errorCode, message)
        }
    }


    /**
     * In this callback and the three below, errors are reported to the view and resume the
     * continuation with null.
     */
    inner class TodoListCallback(private val cont: CancellableContinuation<List<TaskEntity>?>) : ResultCallback<List<Todo>> {
        override fun onSuccess(response: List<Todo>?) {
            cont.resume(response, null)
        }

        override fun onError2(errorCode: Int, message: String?) {
            view?.showError(errorCode, message)
            cont.resume(null, null)
        }
    }

    inner class SignatureFilesCallback(private val cont: CancellableContinuation<List<FileItem>?>) : ResultCallback<List<SignDocument>> {

        override fun onSuccess(response: List<SignDocument>) {
            cont.resume(response, null)
        }

        override fun onError2(errorCode: Int, message: String) {
            view?.showError(errorCode, message)
            cont.resume(null, null)
        }
    }

    inner class TransactionListCallback(private val cont: CancellableContinuation<List<Transaction>?>) : ResultCallback<List<Transaction>> {

        override fun onSuccess(response: List<Transaction>) {
            cont.resume(response, null)
        }

        override fun onError2(errorCode: Int, message: String) {
            view?.showError(errorCode, message)
            cont.resume(null, null)
        }
    }

    inner class BinderFilesCallback(private val cont: CancellableContinuation<List<FileItem>?>) : ResultCallback<List<FileItem>> {
        override fun onSuccess(response: List<FileItem>?) {
            // Attachments are removed here, so fetchAllFiles never returns them.
            cont.resume(response?.filter { !it.isAttachment }, null)
        }

        override fun onError2(errorCode: Int, message: String) {
            view?.showError(errorCode, message)
            cont.resume(null, null)
        }
    }


}
