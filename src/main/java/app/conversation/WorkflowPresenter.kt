/*
 * Presents a user binder's latest workflow to a WorkflowView and keeps it current. initialize
 * registers with EventBus and installs a flow change listener on a BoardCreator, and attachView
 * then loads the binder. The workflow itself is read only when that listener reports an update or
 * a return to up-to-date. At that point the view shows it, the sync interactor is initialised and
 * refresh callbacks are subscribed. cleanup releases the repository and unregisters from EventBus.
 */
package app.conversation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.interactor.BoardCreator
import app.interactor.BinderWorkflowInteractor
import app.interactor.BoardFlowApi
import app.model.Payload
import app.model2.UserBinder
import app.model2.Workflow
import app.page.Presenter

class WorkflowPresenter : Presenter<app.conversation.WorkflowView, UserBinder?>, BoardFlowApi.FlowRefreshListener {
    private var userBinder: UserBinder? = null
    private var workflow: Workflow? = null
    private val workflowSync: BinderWorkflowInteractor
    private val workflowRepo: BoardCreator
    private var view: app.conversation.WorkflowView? = null
    override fun initialize(binder: UserBinder?) {
        EventBus.getDefault().register(this)
        userBinder = binder
        workflowRepo.setFlowChangeListener(object : BoardFlowApi.FlowChangeAdapter() {
            override fun onFlowDeleted() {
                view?.showError(404, "flow template is deleted")
            }

            override fun onError(code: Int, message: String?) {
                view?.showError(code, message)
            }

            override fun onFlowUpdated() {
                refreshWorkflow()
            }

            override fun onOnlineChanged(upToDate: Boolean) {
                // Going offline, or being online but not up to date, triggers no reload.
                if (upToDate) {
                    refreshWorkflow()
                }
            }
        })
    }

    override fun attachView(view: app.conversation.WorkflowView?) {
        this.view = view
        val binder = userBinder
        if (binder != null) {
            // Loading starts only when a view attaches and initialize was given a non-null binder.
            workflowRepo.load(binder, null)
        }
    }

    override fun onRefreshStart() {
    }

    private fun loadWorkflow() {
        // When the repository has no binder or no last workflow, nothing changes, including the
        // stored workflow.
        workflowRepo.getBinder()?.getLastWorkflow()?.let {
            workflow = it
            view?.showWorkflow(it)
            workflowSync.init(it, null)
            // Registers this presenter for onRefreshStart, onRefreshError and onRefreshComplete
            // before subscribing.
            workflowRepo.setRefreshListener(this)
            workflowRepo.subscribe()
        }
    }

    private fun refreshWorkflow() {
        loadWorkflow()
    }

    fun start(binder: UserBinder?) = initialize(binder)

    fun release() = cleanup()

    override fun cleanup() {
        workflowRepo.release()
        EventBus.getDefault().unregister(this)
    }

    override fun detachView() {
        view = null
    }

    override fun onRefreshError() {
        view?.hideProgress()
    }

    override fun onRefreshComplete() {
        // Posts code 221 before showing the workflow, which must already have been set by
        // loadWorkflow.
        EventBus.getDefault().post(Payload(221))
        view?.showWorkflow(workflow!!)
    }

    @Subscribe
    fun onSubscribeEvent(payload: Payload) {
        when (payload.getCode()) {
            220 -> {
                // Code 220 carries a collection of user binders; the view updates only if that
                // collection includes this presenter's binder and the binder has a workflow.
                if ((payload.target as Collection<UserBinder?>).contains(userBinder)) {
                    if (userBinder!!.hasWorkflow()) {
                        view?.showWorkflow(workflow!!)
                    }
                }
                return
            }
        }
    }

    init {
        workflowRepo = BoardCreator()
        workflowSync = BinderWorkflowInteractor()
    }
}
