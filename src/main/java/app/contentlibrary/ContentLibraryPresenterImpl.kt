/*
 * Narrows the list presenter to one binder given at initialize: it queries binders for that binder
 * id, keeps every returned binder, joins the given binder, and loads its items when the join
 * reports ready. If the join errors or is cancelled, the original board is handed back to the view
 * as the selection. It keeps its own view reference, which attachView sets before the base class
 * starts loading.
 */
package app.contentlibrary

import app.interactor.BoardFlowApi
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BoardCollaborator

class ContentLibraryPresenterImpl : ContentLibraryListPresenter() {
    private var view2: ContentLibraryView? = null
    private var selectedObject: Board? = null
    /**
     * New board holding only the given object id; the join and the load use it, not
     * selectedObject.
     */
    private var draft: Board? = null

    override fun initialize(data: Board?) {
        super.initialize(data)
        this.selectedObject = data

        val boardId = data?.getObjectId()
        this.draft = Board().also {
            it.setObjectId(boardId)
        }
    }

    override fun attachView(view: ContentLibraryView?) {
        view2 = view
        // view2 is set first because super.attachView calls loadContent, which uses view2 at once.
        super.attachView(view)
    }

    override fun detachView() {
        view2 = null
        super.detachView()
    }

    override fun loadContent() {
        view2?.showLoading()
        binderListService?.retrieveContentLibraryBinders(orgId, this.draft?.getBinderId(), isFileEnabled(), isAnyTypeEnabled(),
            object: ResultCallback<List<Board>> {
                // Unlike the base onBindersLoaded, default binders are neither filtered out nor
                // joined here.
                override fun onSuccess(response: List<Board>) {
                    binders.clear()
                    binders.addAll(response)
                    subscribeUpdates()
                }
                // The join still happens after a failed query, so the binder's items can load
                // anyway.
                override fun onError2(errorCode: Int, message: String?) {
                    subscribeUpdates()
                }
            })
    }

    private fun subscribeUpdates() {
        binderService?.setCallback(object : BoardFlowApi.FlowChangeListener {
            override fun onFlowChanged(status: BoardFlowApi.FlowHolder?) {
            }

            override fun onCountChanged(type: Int) {
            }

            override fun onLoadStarted() {
                // The binder id is copied into the object id before loading, the same as in
                // onOnlineChanged.
                draft!!.setObjectId(draft!!.getBinderId())
                loadDefaultBinderFiles(draft!!)
            }

            override fun onCollaboratorsRemoved(members: List<BoardCollaborator?>?) {
            }

            override fun onCollaboratorUpdated(member: BoardCollaborator?, timestamp: Long) {
            }

            override fun onCollaboratorsUpdated(members: List<BoardCollaborator?>?) {
            }

            override fun onSynced() {
            }

            override fun onCollaboratorsAdded(members: List<BoardCollaborator>?) {
            }

            override fun onRefreshed() {
            }

            override fun onPaused() {
            }

            override fun onCompleted() {
            }

            override fun onStarted() {
            }

            override fun onCancelled() {
                // Reports the board given to initialize as the selection; the !! throws if
                // initialize received null.
                view2?.onBinderObjectSelected(selectedObject!!)
            }

            override fun onFailure(code: Int, message: String?) {
                view2?.showError(code, message)
            }

            override fun onRequestFailed(code: Int, message: String?) {
                view2?.showError(code, message)
            }

            override fun onError(code: Int, message: String?) {
                view2?.onBinderObjectSelected(selectedObject!!)
            }

            override fun onOnlineChanged(upToDate: Boolean) {
                if (upToDate) {
                    draft!!.setObjectId(draft!!.getBinderId())
                    loadDefaultBinderFiles(draft!!)
                }
            }
        })

        draft?.let { binderService?.joinBoardById(it.getBinderId(), null) }
    }
}
