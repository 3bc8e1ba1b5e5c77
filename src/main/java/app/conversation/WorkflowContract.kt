/*
 * Drives a workflow screen: WorkflowPresenter listens to a BoardCreator for load, online and
 * refresh events, takes the board's last workflow, pushes its milestones and steps sorted by
 * orderNumber to a WorkflowView, and keeps a BinderWorkflowInteractor subscribed so step and
 * milestone changes redraw the lists. The expected order is initialize (stores the binder and
 * registers listeners), attachView (joins the board), then the load callbacks, and finally
 * cleanup, which releases the repository and interactor and drops the relation listener. The
 * presenter also forwards the archive flag of the matching UserBinder and runs archive,
 * activation, step and milestone removal requests. The companion gates step removal behind edit,
 * status and confirmation checks before calling the supplied removal function.
 */
package app.conversation

import android.content.Context
import org.greenrobot.eventbus.EventBus
import app.binder2.MepCoreManager
import app.binder2.ObjectListener
import app.interactor.BoardCreator
import app.interactor.BinderWorkflowInteractor
import app.interactor.BoardFlowApi
import app.interactor.MilestoneListener
import app.interactor.ResultCallback
import app.interactor.StepChangeListener
import app.interactor.UserBindersInteractorImpl
import app.media2.ActionDispatcher
import app.media2.ActionListener
import app.media2.BinderActionUtil
import app.media2.WorkflowUtil
import app.model.Payload
import app.model2.Board
import app.model2.Entity
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.page.BaseView
import app.page.Presenter
import com.belrazo.util.Log

class WorkflowContract{

    class WorkflowPresenter:Presenter<WorkflowView, UserBinder>, BoardFlowApi.FlowRefreshListener
        , StepChangeListener, MilestoneListener{
        // Nullable so callbacks arriving after detachView do nothing; every view call goes through
        // a safe call.
        private var view: WorkflowView? = null
        // Set only in initialize; handleLoadSuccess and setActivated dereference it with !!, so
        // they throw if initialize received null.
        private var binder: UserBinder? = null
        // Replaced only when the board reports a lastWorkflow, so an earlier value survives a
        // board without one.
        var workflow: Workflow? = null
            private set
        // Null until the first successful load builds it; cleanup tolerates the null.
        private var dataSource: ActionDispatcher? = null
        // Source of load, online and refresh events and of boardInfo; its listeners are added in
        // initialize.
        private var repository = BoardCreator()
        private val stepController:BinderWorkflowInteractor = BinderWorkflowInteractor()

        // Any removal of actions on the board asks the view to refresh the workflow.
        private val actionsListener = object : ActionListener() {
            override fun onActionsRemoved(actions: List<Entity>) {
                Log.d("WorkflowContract", "SimpleOnBinderActionsChangeListener onUpdated:")
                view?.onWorkflowUpdated()
            }
        }

        // Added to the message manager in initialize and removed in cleanup; load and delete
        // notifications are ignored.
        private val bindersListener = object : ObjectListener<UserBinder> {
            override fun onCreated(binders: Collection<UserBinder>) {
                // Only an entry with the same boardId and isBoardType100 is forwarded. onUpdated
                // applies the same match.
                binders.find { it.boardId == binder?.boardId && it.isBoardType100 }?.let {
                    view?.onArchiveChanged(it.isArchive)
                }
            }

            override fun onLoaded(objects: Collection<UserBinder>?) {
            }

            override fun onUpdated(binders: Collection<UserBinder>) {
                binders.find { it.boardId == binder?.boardId && it.isBoardType100 }?.let {
                    view?.onArchiveChanged(it.isArchive)
                }
            }

            override fun onDeleted(objects: Collection<UserBinder>?) {
            }
        }

        // reInitWorkflow reads repository.boardInfo, so it runs after syncBoard.
        private fun handleLoadSuccess(){
            Log.d("WorkflowContract", "handleLoadSuccess: ")
            // Sends the current clock time as the dismissed time; a failure is only logged and
            // does not stop the reload.
            updateDismissedTime()
            repository.syncBoard()
            reInitWorkflow()
            view?.showLoading()
            // A new dispatcher is built on every load for the current boardId, replacing whatever
            // the field held.
            dataSource = ActionDispatcher(Board(binder!!.boardId),  actionsListener)
                .apply { unregisterAll() }

        }

        // Either shows the workflow with scrolling and restarts step and milestone subscriptions,
        // or shows empty lists without scrolling.
        private fun reInitWorkflow(){
            // A null boardInfo or lastWorkflow leaves the cached workflow as it was.
            repository.boardInfo?.lastWorkflow?.also{
                Log.d("WorkflowContract", "reInitWorkflow: ")
                workflow = it
            }

            // Runs whenever a workflow is cached, even if boardInfo had none this time, so
            // subscriptions restart on the earlier workflow.
            workflow?.also{
                // Example: milestones with orderNumber 3, 1, 2 are sent as 1, 2, 3; sortedBy
                // returns new lists and leaves the workflow's own order alone.
                view?.updateItems(it.milestones.sortedBy { m -> m.orderNumber }
                    , it.steps.sortedBy { s -> s.orderNumber }, true)

                // The presenter is both step and milestone listener. init must come before
                // retrieveSteps and subscribeMilestones.
                stepController.init(it, this, this )

                stepController.retrieveSteps(null)
                stepController.subscribeMilestones(null)
            }

            if(workflow == null){
                view?.updateItems(emptyList(), emptyList(), false)
            }
        }

        // Redraws from the cached workflow's current lists without scrolling, and does nothing if
        // no workflow is cached.
        private fun reloadSteps(){
            Log.d("WorkflowContract", "reloadSteps: ")
            workflow?.also{
                view?.updateItems(it.milestones.sortedBy { m -> m.orderNumber }
                    , it.steps.sortedBy { s -> s.orderNumber }, false)
            }
        }

        private fun updateDismissedTime(){
            repository.updateDismissedTime(System.currentTimeMillis(), object: ResultCallback<Void>{
                override fun onSuccess(result: Void?) {
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e("WorkflowContract", "updateDismissedTime errorCode={},message={}", errorCode, message)
                }
            })
        }

        // Each step and milestone callback funnels into reloadSteps, so any change redraws the
        // full sorted lists.
        override fun onMilestonesAdded(
            milestones: List<WorkflowMilestone>
        ) {
            Log.d("WorkflowContract", "onWorkflowMilestonesUpdated: ")
            reloadSteps()
        }

        // isArchive is passed through unchanged, so the same call can archive or unarchive; both
        // outcomes go to the unarchive view callbacks.
        fun markAsUnarchived(isArchive: Boolean, forAllMembers: Boolean) {
            Log.d("WorkflowContract", "markAsUnarchived: ")
            UserBindersInteractorImpl().markBindersAsArchived(listOf(binder?.id ?: ""), isArchive, forAllMembers, object: ResultCallback<List<String>>{
                override fun onSuccess(result: List<String>) {
                    view?.onUnarchiveSuccess()
                }

                override fun onError2(errorCode: Int, message: String) {
                    view?.onUnarchiveError(errorCode, message, forAllMembers)
                }
            })
        }

        override fun onStepsAdded(steps: List<WorkflowStep>) {
            Log.d("WorkflowContract", "onWorkflowStepsCreated: ")
            reloadSteps()
        }

        override fun onMilestonesChanged(
            milestones: List<WorkflowMilestone>
        ) {
            Log.d("WorkflowContract", "onWorkflowMilestonesDeleted: ")
            reloadSteps()
        }

        override fun onStepsUpdated(steps: List<WorkflowStep>) {
            Log.d("WorkflowContract", "onWorkflowStepsUpdated: ")
            reloadSteps()
        }

        // The join needs the binder, so it happens only when initialize has already stored one.
        override fun attachView(v: WorkflowView?) {
            Log.d("WorkflowContract", "onViewCreate: ")
            this.view = v
            binder?.let { repository.joinBoardByUserBinder(it, null) }
        }

        // Progress is hidden on both outcomes, and errors are not reported to the view.
        fun deleteMilestone(m: WorkflowMilestone) {
            Log.d("WorkflowContract", "deleteMilestone: ")
            view?.showProgress()
            stepController.removeMilestone(m, object: ResultCallback<Void>{
                override fun onSuccess(result: Void?) {
                    view?.hideProgress()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    view?.hideProgress()
                }
            })
        }

        override fun onMilestonesRemoved(
            milestones: List<WorkflowMilestone>
        ) {
            Log.d("WorkflowContract", "onWorkflowMilestonesCreated: ")
            reloadSteps()
        }

        // Undoes the relation-listener registration from initialize; the view reference is left
        // for detachView to clear.
        override fun cleanup() {
            Log.d("WorkflowContract", "cleanup: ")
            repository.release()
            stepController.destroy()
            MepCoreManager.getInstance().getMessageManager().removeRelationListener(bindersListener);
            dataSource?.registerAll()
        }

        override fun detachView() {
            view = null
        }

        // A refresh error is reported to the view as the workflow being deleted.
        override fun onRefreshError() {
            Log.d("WorkflowContract", "onWorkflowDeleted: ")
            view?.onWorkflowDeleted()
        }

        // Throws if no binder was set; only failures reach the view, and success is silent.
        fun setActivated(isActivate: Boolean) {
            UserBindersInteractorImpl().activateBinder(binder!!, isActivate, object:
                ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                }

                override fun onError2(errorCode: Int, message: String) {
                    view?.onActivationError(errorCode, message)
                }
            })
        }

        // Only a presenter with no cached workflow re-reads the board when a refresh starts.
        override fun onRefreshStart() {
            if(workflow == null){
                reInitWorkflow()
            }
        }

        // On success a Payload event is posted on the default EventBus; no redraw is triggered
        // directly here.
        fun removeStep(step: WorkflowStep) {
            stepController.deleteStep(step, object: ResultCallback<Void>{
                override fun onSuccess(result: Void?) {
                    EventBus.getDefault().post(Payload(231))
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.e("WorkflowContract","removeFlowStep errorCode={},message={}", errorCode, message)
                }
            })
        }

        // Posts a Payload event on the default EventBus before asking the view to refresh.
        override fun onRefreshComplete() {
            Log.d("WorkflowContract", "onWorkflowUpdated: ")
            EventBus.getDefault().post(Payload(221))
            view?.onWorkflowUpdated()
        }

        override fun onStepsRemoved(steps: List<WorkflowStep>) {
            Log.d("WorkflowContract", "onWorkflowStepsDeleted: ")
            reloadSteps()
        }

        // Must run before attachView so the binder is known for joining; both onLoadStarted and a
        // successful online change run a full reload through handleLoadSuccess.
        override fun initialize(data: UserBinder?) {
            Log.d("WorkflowContract", "initialize: ")
            binder = data
            repository.addFlowChangeListener(object : BoardFlowApi.FlowChangeAdapter() {
                override fun onLoadStarted() {
                    handleLoadSuccess()
                }

                fun onFlowLoading() {
                    view?.showLoading()
                }

                override fun onError(code: Int, message: String?) {
                    view?.onError(code, message)
                }

                override fun onOnlineChanged(success: Boolean) {
                    if (success) {
                        handleLoadSuccess()
                    }
                }

                // A cancelled flow is reported twice: as a 404 error and as a deleted template.
                override fun onCancelled() {
                    view?.onError(404, "flow template is deleted")
                    view?.onFlowTemplateDeleted()
                }

                override fun onCountChanged(flag: Int) {
                    view?.onWorkflowUpdated()
                }
            })
            // The presenter itself receives refresh start, complete and error callbacks.
            repository.addRefreshListener(this)
            MepCoreManager.getInstance().getMessageManager().addRelationListener(bindersListener);
        }
    }


    /**
     * Implemented by the screen; scrollTo is true only when items come from reInitWorkflow with a
     * workflow present.
     */
    interface WorkflowView: BaseView{
        fun updateItems(milestones: List<WorkflowMilestone>, steps:List<WorkflowStep>, scrollTo: Boolean)
        fun onWorkflowDeleted()

        fun onWorkflowUpdated()

        fun showLoading()

        fun onError(code: Int, message: String?)

        fun onActivationError(errorCode: Int, message: String?)

        fun onUnarchiveError(errorCode: Int, message: String?, forAllMembers: Boolean)

        fun onUnarchiveSuccess()

        fun onFlowTemplateDeleted()

        fun onArchiveChanged(isArchive: Boolean)
    }

    companion object {

        @JvmStatic
        fun removeStep(context: Context, workflow: Workflow, step: WorkflowStep, removeFunc: () -> Unit) {
            performRemoveStep(context, workflow, step, removeFunc)
        }

        /**
         * Checks run in order: edit permission, workflow status, removability, then the
         * undeletable main-branch flag. Each failure returns early, some with an alert, and
         * removeFunc is only ever called from the confirmation dialog.
         */
        fun performRemoveStep(
            context: Context, workflow: Workflow, step: WorkflowStep, removeFunc: () -> Unit
        ) {
            if (!WorkflowUtil.canEditStep(step)) {
                Log.w("WorkflowContract", "performRemoveStep: not allowed to remove step!!")
                return
            }

            // steps can't be removed once the workflow status is 30 or higher
            if(workflow.status >= 30){
                return
            }

            if(!isRemovable()){
                BinderActionUtil.showAlert(context)
                return
            }

            // This case shows an upgrade alert instead of the generic one.
            if(step.isUndeletableAbMainBranch){
                BinderActionUtil.showUpgradeAlert(context)
                return
            }

            BinderActionUtil.showConfirmRemoval(context, BinderActionUtil.getStepName(step)) { dialog, which ->
                if (!WorkflowUtil.canEditStep(step) || workflow.status >= 30) {
                    return@showConfirmRemoval
                }
                if(isRemovable()){
                    removeFunc()
                }else{
                    BinderActionUtil.showAlert(context)
                }
            }
        }

        private fun isRemovable(): Boolean {
            return true
        }
    }
}
