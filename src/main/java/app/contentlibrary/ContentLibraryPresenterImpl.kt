package app.contentlibrary

import app.interactor.ChatLifecycle
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BoardCollaborator

class ContentLibraryPresenterImpl : ContentLibraryPresenter2() {
    private var view2: ContentLibraryView? = null
    private var selectedObject: Board? = null
    private var draft: Board? = null

    override fun start(data: Board?) {
        super.start(data)
        this.selectedObject = data

        val boardId = data?.getObjectId()
        // draft is a new Board that carries only the id, so later setObjectId calls on it leave
        // selectedObject unchanged. A null board gives a null id.
        this.draft = Board().also {
            it.setObjectId(boardId)
        }
    }

    override fun loadContent() {
        view2?.showProgress()
        binderListService?.queryBinders(orgId, this.draft?.getBinderId(), isFileEnabled, isAnyTypeEnabled,
            object: ResultCallback<List<Board>> {
                override fun onSuccess(response: List<Board>) {
                    // The list is replaced only on success. On error the old list is kept, and the
                    // binder is still loaded in both cases.
                    binders.clear()
                    binders.addAll(response)
                    subscribeUpdates()
                }
                override fun onError2(errorCode: Int, message: String?) {
                    subscribeUpdates()
                }
            })
    }

    private fun subscribeUpdates() {
        // The listener is registered before loadBinder at the end, so callbacks caused by that
        // load reach it.
        binderService?.setListener(object : ChatLifecycle.FlowChangeListener {
            override fun onBinderStatusChanged(status: ChatLifecycle.FlowHolder?) {
            }

            override fun onBinderTypeChanged(type: Int) {
            }

            override fun onBinderLoadSuccess() {
                draft!!.setObjectId(draft!!.getBinderId())
                loadDefaultBinderFiles(draft!!)
            }

            override fun onMembersLeft(members: List<BoardCollaborator?>?) {
            }

            override fun onMemberActivity(member: BoardCollaborator?, timestamp: Long) {
            }

            override fun onMembersUpdated(members: List<BoardCollaborator?>?) {
            }

            override fun onBinderTagsUpdated() {
            }

            override fun onMembersEntered(members: List<BoardCollaborator>?) {
            }

            override fun onBinderRenamed() {
            }

            override fun onBinderCoverUpdated() {
            }

            override fun onBinderThumbnailUpdated() {
            }

            override fun onBinderSettingsUpdated() {
            }

            override fun onBinderDeleted() {
                // Deletion and closing both hand back the board given to start. The !! throws if
                // start received null.
                view2?.onBinderObjectSelected(selectedObject!!)
            }

            override fun onBinderLoadFailed(code: Int, message: String?) {
                view2?.showError(code, message)
            }

            override fun onBinderUpdateFailed(code: Int, message: String?) {
                view2?.showError(code, message)
            }

            override fun onBinderClosed(code: Int, message: String?) {
                view2?.onBinderObjectSelected(selectedObject!!)
            }

            override fun onBinderUpToDate(upToDate: Boolean) {
                // Files load only when the binder reports it is up to date; false is ignored.
                if (upToDate) {
                    draft!!.setObjectId(draft!!.getBinderId())
                    loadDefaultBinderFiles(draft!!)
                }
            }
        })

        // Nothing loads while draft is null, which is the case until start has run.
        draft?.let { binderService?.loadBinder(it.getBinderId(), null) }
    }
}
