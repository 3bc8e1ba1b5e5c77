/*
 * Fills an overview screen with recent files, "your turn" actions, pending actions and an item
 * count, reading them from four paged caches and handing them to the view once every load has
 * finished. Each load ends by calling completeLoadStep, which decrements pendingLoads; when it
 * reaches zero, publishItems shows everything and resets the counter to 4. When the fragment is
 * not visible, each load also uses the page that getPage returns directly and completes its step
 * at once. The presenter also listens on EventBus for Payload events, to show a snackbar or to
 * copy a file into another binder.
 */
package app.binder.files

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.os.Parcelable
import app.binder2.MepCoreManager
import app.config.BooleanResourceCache
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BoardInteractor
import app.interactor.ResultCallback
import app.interactor.SearchInteractor
import app.livechat.MEPClientDelegate
import app.media2.MediaUtils
import app.model.Payload
import app.res.R
import app.model2.FileItem
import app.model2.Board
import app.model2.Entity
import app.model2.FolderItem
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.UserBinder
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import parcel.ParcelUtils
import steps.ui.TransactionStepViews

class OverviewHomePresenter : HomeFilesPresenter {
    private var view: HomeFilesView? = null
    /**
     * Size of the count cache's loaded page, passed to the view alongside the combined action
     * list.
     */
    private var itemCount = 0
    private val overviewItems: MutableList<SearchInteractor.SearchItem> = ArrayList()
    private val pendingActions: MutableList<SearchInteractor.SearchItem> = ArrayList()
    private var yourTurnItems: MutableList<SearchInteractor.SearchItem> = ArrayList()
    private val feedSource: PagedListCache
    private val pendingSource: PagedListCache
    private val yourTurnSource: PagedListCache
    private val countSource: PagedListCache
    private var visible = false
    /**
     * Load steps still outstanding before publishItems runs. It must equal the number of loads
     * started by setFragmentVisible.
     */
    private var pendingLoads = 0

    /**
     * The four caches come from shared instances. The count of 4 matches the four loads started on
     * the non-ready path.
     */
    init {
        this.feedSource = feedCache
        this.pendingSource = pendingCache
        this.yourTurnSource = yourTurnCache
        this.countSource = countCache
        this.pendingLoads = 4
    }

    /**
     * On a callback, an empty or null page completes the step at once, and any other page goes
     * through applyRefreshResult, which may page further before completing.
     */
    private fun loadFromCache() {
        val page: PagedListCache.Page = feedSource.getPage(object : ResultCallback<PagedListCache.Page> {
            override fun onSuccess(page: PagedListCache.Page) {
                if (page.items == null || page.items.isEmpty()) {
                    completeLoadStep()
                } else {
                    applyRefreshResult(page)
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                completeLoadStep()
            }
        })

        // When hidden, the directly returned page is copied without the signed-file filter that
        // applyRefreshResult applies.
        if (!visible) {
            overviewItems.clear()
            overviewItems.addAll(page.items)
            completeLoadStep()
        }
    }

    override fun setFragmentVisible(visible: Boolean) {
        // Progress is shown only when becoming visible with a view attached.
        if (view != null && visible) {
            view!!.showProgress()
        }
        this.visible = visible
        // When the session works offline (isReady) only the recent-files load runs, so one step is expected.
        // Otherwise all four loads run and four steps are expected.
        if (MepCoreManager.getInstance().sessionManager.connectionManager.isReady) {
            // Only the feed load runs here, so publishing shows fresh recent files with whatever
            // action lists and count were loaded earlier.
            this.pendingLoads = 1
            this.loadFromCache()
        } else {
            this.pendingLoads = 4
            this.loadFromCache()
            this.loadYourTurnFromCache()
            this.loadPendingFromCache()
            this.loadOverviewCount()
        }
    }

    /**
     * Only one extra request is made when the first page reports more, whatever that second page
     * reports. itemCount is then the size of the page that callback delivers, and 0 when its items
     * are null.
     */
    private fun loadOverviewCount() {
        val page: PagedListCache.Page = countSource.getPage(object : ResultCallback<PagedListCache.Page> {
            override fun onSuccess(page: PagedListCache.Page) {
                if (page.hasMore) {
                    countSource.requestLoadMore(object : ResultCallback<PagedListCache.Page> {
                        override fun onSuccess(page: PagedListCache.Page) {
                            itemCount = if (page.items != null) page.items.size else 0
                            completeLoadStep()
                        }

                        override fun onError2(errorCode: Int, message: String) {
                            completeLoadStep()
                        }
                    })
                } else {
                    itemCount = if (page.items != null) page.items.size else 0
                    completeLoadStep()
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                completeLoadStep()
            }
        })

        if (!visible) {
            itemCount = if (page.items != null) page.items.size else 0
            completeLoadStep()
        }
    }

    /**
     * A callback page goes to applyYourTurnActions, which keeps paging or completes the step.
     * Errors complete the step directly.
     */
    private fun loadYourTurnFromCache() {
        val page: PagedListCache.Page = yourTurnSource.getPage(object : ResultCallback<PagedListCache.Page> {
            override fun onSuccess(page: PagedListCache.Page) {
                applyYourTurnActions(page)
            }

            override fun onError2(errorCode: Int, message: String) {
                completeLoadStep()
            }
        })

        if (!visible) {
            yourTurnItems.clear()
            // filterHidden removes hidden entries from page.items itself, not from a copy, before
            // they are added.
            yourTurnItems.addAll(filterHidden(page.items, false))
            completeLoadStep()
        }
    }

    private fun loadPendingFromCache() {
        val page: PagedListCache.Page = pendingSource.getPage(object : ResultCallback<PagedListCache.Page> {
            override fun onSuccess(page: PagedListCache.Page) {
                applyPendingResult(page)
            }

            override fun onError2(errorCode: Int, message: String) {
                completeLoadStep()
            }
        })

        if (!visible) {
            pendingActions.clear()
            pendingActions.addAll(filterHidden(page.items, true))
            completeLoadStep()
        }
    }

    /**
     * The result re-enters applyRefreshResult, so a chain of page requests still completes only
     * one step at its end.
     */
    private fun loadOverviewPage() {
        feedSource.requestLoadMore(object : ResultCallback<PagedListCache.Page> {
            override fun onSuccess(page: PagedListCache.Page) {
                applyRefreshResult(page)
            }

            override fun onError2(errorCode: Int, message: String) {
                completeLoadStep()
            }
        })
    }

    private fun loadYourTurnPage() {
        yourTurnSource.requestLoadMore(object : ResultCallback<PagedListCache.Page> {
            override fun onSuccess(page: PagedListCache.Page) {
                applyYourTurnActions(page)
            }

            override fun onError2(errorCode: Int, message: String) {
                completeLoadStep()
            }
        })
    }

    private fun loadPendingPage() {
        pendingSource.requestLoadMore(object : ResultCallback<PagedListCache.Page> {
            override fun onSuccess(page: PagedListCache.Page) {
                applyPendingResult(page)
            }

            override fun onError2(errorCode: Int, message: String) {
                completeLoadStep()
            }
        })
    }

    /**
     * Each result replaces overviewItems wholly and then removes files with an original signature.
     * For example, 4 items left with hasMore true requests another page, while 6 or more left, or
     * no further pages, completes the step.
     */
    private fun applyRefreshResult(page: PagedListCache.Page) {
        Log.d(TAG, "checkFile hasMore=" + page.hasMore + "  size=" + page.items.size)

        overviewItems.clear()
        overviewItems.addAll(page.items)

        // filter out signed file
        val iter = overviewItems.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            val e = item.entity
            if (e is FileItem) {
                val fileItem = e
                if (fileItem.hasOriginalSignature()) {
                    iter.remove()
                }
            }
        }

        if (overviewItems.size < 6 && page.hasMore) {
            loadOverviewPage()
        } else {
            completeLoadStep()
        }
    }

    /**
     * Paging stops once 55 or more items survive filtering. For example, 40 kept with hasMore true
     * requests the next page, while 60 kept completes the step.
     */
    private fun applyYourTurnActions(page: PagedListCache.Page) {
        yourTurnItems.clear()

        val filtered = filterHidden(page.items, false)
        yourTurnItems.addAll(filtered)

        Log.d(TAG, "checkYourTurnActions  hasMore=" + page.hasMore + " size=" + filtered.size)

        if (yourTurnItems.size >= 55) {
            completeLoadStep()
        } else if (page.hasMore) {
            loadYourTurnPage()
        } else {
            completeLoadStep()
        }
    }

    /**
     * Mirrors applyYourTurnActions with the same threshold of 55, filtering in pending mode.
     */
    private fun applyPendingResult(page: PagedListCache.Page) {
        val filtered = filterHidden(page.items, true)

        pendingActions.clear()
        pendingActions.addAll(filtered)

        Log.d(TAG, "checkPendingActions .. hasMore=" + page.hasMore + " size=" + filtered.size)

        if (pendingActions.size >= 55) {
            completeLoadStep()
        } else if (page.hasMore) {
            loadPendingPage()
        } else {
            completeLoadStep()
        }
    }

    /**
     * Removes items in place from the given list and returns that same list. Items with a null
     * entity are always kept.
     */
    private fun filterHidden(
        list: MutableList<SearchInteractor.SearchItem>,
        isPending: Boolean
    ): MutableList<SearchInteractor.SearchItem> {
        val it = list.iterator()
        while (it.hasNext()) {
            val item = it.next()
            val e = item.entity
            if (e == null) {
                continue
            }

            // drop workflow binders whose last workflow has status 30
            val board = Board(e.getData())
            // The workflow check runs before the type-specific rules, so a workflow binder whose
            // last workflow has status 30 is dropped whatever its entity type.
            if (board.isWorkflowBinder) {
                val wf = board.lastWorkflow
                if (wf != null && wf.status == 30) {
                    it.remove()
                    continue
                }
            }

            if (shouldHideItem(e, isPending)) {
                it.remove()
            }
        }
        return list
    }

    private fun shouldHideItem(e: Entity, isPending: Boolean): Boolean {
        if (e is SignDocument) {
            val sd = e
            if (sd.isCompleted || sd.isSigning) {
                // exclude in progress and completed sign file
                return true
            }
        } else if (e is Todo) {
            val t = e
            if (t.isDone || t.isOverdue || isPending && TransactionStepViews.isMyAssignment(t.assignee)) {
                // exclude completed todo, overdue todo, and todo where I am the step assignee in pending section
                return true
            }
        } else if (e is Transaction) {
            val tr = e
            if (tr.isFinished || tr.isCancelled) {
                // exclude finished and canceled transaction
                return true
            }
        }
        return false
    }

    private fun completeLoadStep() {
        // Publishing happens only when the count reaches exactly zero.
        pendingLoads--
        if (pendingLoads == 0) {
            publishItems()
        }
    }

    /**
     * Without a view nothing is shown, and pendingLoads is left at zero rather than reset.
     */
    private fun publishItems() {
        if (view != null) {
            var items: MutableList<SearchInteractor.SearchItem>? = null
            view!!.hideProgress()
            view!!.showRecentFiles(overviewItems)
            // Your-turn items come first, followed by pending actions, in a new list so the view
            // does not hold the presenter's own lists.
            items = ArrayList(yourTurnItems)
            items.addAll(pendingActions)
            view!!.showFiles(items, itemCount)
            // The counter is reset for the next cycle; setFragmentVisible sets it again before
            // starting loads anyway.
            pendingLoads = 4
        }
    }

    override fun cleanup() {
        // Paired with initialize, which registers this presenter on the event bus.
        EventBus.getDefault().unregister(this)
        clearCaches()
    }

    override fun attachView(v: HomeFilesView) {
        this.view = v
    }

    override fun detachView() {
        this.view = null
    }

    override fun initialize(data: Void?) {
        EventBus.getDefault().register(this)
    }

    /**
     * Code 233 shows a snackbar only when a view is attached, and code 124 starts a file copy.
     * Other codes are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(p: Payload) {
        when (p.code) {
            233 -> view?.showSnackbar()
            124 -> handleFileAction(p)
            else -> {}
        }
    }

    private fun handleFileAction(p: Payload) {
        val data = p.extras
        // Only action module 6 with an entity that unwraps to a BinderFileVO is handled; anything
        // else does nothing.
        if (data != null && data.getInt("action_module") == 6) {
            val `object` = ParcelUtils.unwrap<Any>(data.getParcelable<Parcelable>("entity"))
            if (`object` is BinderFileVO) {
                // The new FileItem carries only the item and object ids taken from the value
                // object.
                val file = FileItem()
                file.setItemId(`object`.itemId)
                file.setObjectId(`object`.objectId)
                val dto = ParcelUtils.unwrap<BinderFolderVO>(p.extras.getParcelable<Parcelable>("BinderFolderVO"))
                // The target folder is null when no BinderFolderVO is present in the extras.
                val targetFolder = dto?.toBinderFolder()
                // A target that is not a UserBinder throws ClassCastException at this cast.
                val user = p.target as UserBinder
                val names = data.getStringArrayList("arg_file_list")
                // The new name is chosen so it does not clash with the names passed in
                // arg_file_list.
                val newName = MediaUtils.getUniqueName(file.name, names)
                transferFile(file, targetFolder, user, newName)
            }
        }
    }

    private fun transferFile(
        file: FileItem,
        targetFolder: FolderItem?,
        targetBinder: UserBinder,
        newName: String
    ) {
        // The copy option flag is passed to createBinder. A new interactor is made for each
        // transfer, subscribed to the source board and given the custom content handler before the
        // call.
        val enabled = BooleanResourceCache.getInstance().isEnabled(R.bool.COPY_FILE_OPTION)
        val servant: BoardInteractor = BinderFileFolderInteractorImpl()
        val sourceBinder: Board = Board(file.getData())
        servant.subscribeEvents(sourceBinder, null, null)
        servant.setListener(MEPClientDelegate.getCustomContentHandler())

        // 1. create new file
        servant.createBinder(
            listOf(file),
            targetBinder.getBoardId(),
            targetFolder,
            listOf(newName),
            enabled,
            false,
            null,
            object : ResultCallback<List<FileItem>> {
                override fun onSuccess(fileItems: List<FileItem>) {
                    // The view is checked because the callback may arrive after detachView has
                    // cleared it.
                    if (view != null) {
                        view!!.hideProgress()
                    }
                }

                override fun onError2(errorCode: Int, message: String) {
                    if (view != null) {
                        view!!.showError(errorCode, message)
                    }
                }
            })
    }

    companion object {
        private const val TAG: String = "OverviewHomePresenterImpl"
    }
}
