/*
 * Commits a milestone action. commit() sets the state to COMMITTING and then edits an existing
 * milestone (tempBaseObject) or inserts a new one into a workflow (pendingStep). For an insert,
 * commitFlowStep runs in viewModelScope and reads the flow's steps and milestones through a
 * BinderWorkflowInteractor. It picks a float order number, creates the milestone through the
 * suspend bridge createMilestone, then renumbers the steps that follow and may update the flow
 * status. Results reach observers through commitState and fileErrorEvents, and the insert path's
 * success also posts an EventBus payload.
 */
package app.milestone

import org.greenrobot.eventbus.EventBus
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.viewModelScope
import app.interactor.BinderWorkflowInteractor
import app.interactor.NewMilestoneData
import app.interactor.ResultCallback
import app.model.Payload
import app.model2.Board
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.model2.toStep
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.ActionViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

private const val TAG = "MilestoneViewModel"

class MilestoneViewModel : ActionViewModel<WorkflowMilestone>() {

    /**
     * Tags every instance with action type code 220 as soon as it is constructed.
     */
    init {
        actionType.run {
            code = 220
        }
    }

    override fun commitAction() {
        Log.w(TAG, "createAction: not yet implemented")
    }

    override fun commitFlowStep() {
        Log.d(TAG, "createActionAsFlowStep: ")
        viewModelScope.launch {
            // createWorkflow runs before pendingStep is read below, and only when the step has no
            // workflow id.
            if (pendingStep?.workflow?.isEmpty() == true) {
                createWorkflow()
            }

            // With no pending step the coroutine ends here and commitState keeps whatever value it
            // had.
            val currentStep = pendingStep ?: return@launch
            // When the step has no workflow id, the flow id falls back to the Board's lastWorkflow
            // id, which is null if destBinder is not a Board. createMilestone builds the same
            // Workflow, so both interactors target one flow.
            val flow = Workflow(destBinder?.objectId ?: "", currentStep.workflow.ifEmpty {
                (destBinder as? Board)?.lastWorkflow?.id
            })

            Log.d(TAG, "createActionAsFlowStep: flow=$flow")

            val interactor = BinderWorkflowInteractor().apply { init(flow, null) }
            // Base order for the "after a step" case: a deleted step uses the cached order instead
            // of its own, and case 1 or case 2 below may overwrite it.
            var currentOrderNum = if (currentStep.isDeleted) {
                Log.d(TAG, "createActionAsFlowStep: using cached order number -> $cachedOrderNum")
                cachedOrderNum
            } else {
                Log.d(TAG, "createActionAsFlowStep: add after the current step.")
                currentStep.orderNumber
            }

            // Steps and milestones (converted with toStep) are merged into one list ordered by
            // orderNumber, so the head and tail are simply first() and last().
            val stepsBeforeAdded = buildList {
                addAll(interactor.steps.values)
                addAll(interactor.milestones.values.map { it.toStep() })
            }.sortedWith { a, b -> a.orderNumber.compareTo(b.orderNumber) }

            Log.d(TAG, "createActionAsFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$currentOrderNum, " +
                "newStepPosition=$newStepPosition")

            // With existing orders 100, 200 and 300: an empty flow gives 100; head (200) reuses
            // 100 and leaves the tie to the later renumbering; tail (300) gives 400; otherwise,
            // after a live step at 200, the result is 300.
            val newAddedStepOrder = if (stepsBeforeAdded.isEmpty()) {
                100f
            } else if (newStepPosition == 200) {
                // add onto head
                stepsBeforeAdded.first().orderNumber
            } else if (newStepPosition == 300) {
                // add to tail
                stepsBeforeAdded.last().orderNumber + 100
            } else {
                if (currentStep.isDeleted && cachedStep != null && cachedStep!!.isDeleted) {
                    // run into case 2:
                    //     use the step at the cached step index, or add to tail accordingly
                    Log.d(TAG, "createActionAsFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                    // Case 2 maps the cached index onto the current list. Index 1 takes the second
                    // entry's order, an index at or past the size (e.g. 5 with 3 entries) gives
                    // last + 100, and a null index keeps the cached order.
                    cachedStepIndex?.run {
                            if (stepsBeforeAdded.isEmpty()) {
                                return@run
                            }
                            currentOrderNum = if (this >= stepsBeforeAdded.size) {
                                stepsBeforeAdded.last().orderNumber + 100
                            } else {
                                stepsBeforeAdded[this].orderNumber
                            }
                        }
                } else if (currentStep.isDeleted && cachedStep != null) {
                    // run into case 1:
                    //     use the step of the deleted/cached step's purged/old order
                    Log.d(TAG, "createActionAsFlowStep: run into case 1")
                    currentOrderNum = cachedStep!!.orderNumber
                } else {
                    // A live step gets the new milestone 100 above it, which can equal the next
                    // step's order. Equal orders are sorted by createdTime below, and the steps
                    // after the new one are then renumbered.
                    currentOrderNum += 100
                }
                currentOrderNum
            }

            Log.d(TAG, "createActionAsFlowStep: newAddedStepOrder=$newAddedStepOrder")
            // Suspends until the interactor's callback answers. A false result covers both a
            // rejected request and a missing pending step.
            val result = createMilestone(newAddedStepOrder)
            Log.d(TAG, "createActionAsFlowStep: result=$result")

            if (!result) {
                Log.w(TAG, "createActionAsFlowStep: create milestone failure!")
                setFailed(500, "failed to create milestone")
                return@launch
            }

            // sort again after the new step added successfully
            val stepsAfterAdded = buildList {
                // Same merge as before, but on equal orderNumber the comparator puts the later
                // createdTime first. A new milestone sharing an order with an older step, e.g.
                // both at 300, therefore sorts ahead of it.
                addAll(interactor.steps.values)
                addAll(interactor.milestones.values.map { it.toStep() })
            }.sortedWith { a, b ->
                a.orderNumber.compareTo(b.orderNumber).let { result ->
                    result.takeIf { it != 0 } ?: b.createdTime.compareTo(a.createdTime)
                }
            }
            Log.d(TAG, "createActionAsFlowStep: stepsAfterAdded=$stepsAfterAdded")
            if (newStepPosition == 200) {
                Log.d(TAG, "createActionAsFlowStep: add at head")
                // update the new added step to the head, then update subsequent steps' order
                if (stepsAfterAdded.isNotEmpty()) {
                    // For a head insert, the whole sorted list is passed with starting value 0f.
                    // Failures are only logged and do not change the commit outcome.
                    interactor.updateStepOrderNumbers(stepsAfterAdded, 0f, {
                        Log.d(TAG, "updateStepOrderNumbers: success")
                    }, {
                            errorCode: Int, message: String? -> // error handler
                        Log.e(TAG, "updateStepOrderNumbers: errorCode=$errorCode, message=$message")
                    })
                }
            } else if (newStepPosition != 300) { // for case like add steps after an existing step
                // The new milestone is found as the entry missing from the old list, which relies
                // on WorkflowStep equality. Only the entries after it are renumbered. Tail inserts
                // skip this block, and an empty diff renumbers nothing.
                val diff = stepsAfterAdded - stepsBeforeAdded.toSet()
                Log.d(TAG, "createActionAsFlowStep: diff=$diff")
                if (diff.isNotEmpty()) {
                    val newStep = diff[0]
                    val index = stepsAfterAdded.indexOf(newStep)
                    val stepsChanged = stepsAfterAdded.subList(index + 1, stepsAfterAdded.size)
                    Log.d(TAG, "createActionAsFlowStep: stepsChanged=$stepsChanged")
                    updateSubsequentOrders(interactor, stepsChanged)
                }
            }

            // A flow status of 20, or a step that had no workflow id, triggers a status update to
            // 10, and the commit is reported only when that update answers. Otherwise the commit
            // is reported at once, without waiting for the renumbering calls.
            if (flow.status == 20 ||
                TextUtils.isEmpty(currentStep.workflow)) {
                Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
                interactor.updateFlowStatus(10, {
                    Log.d(TAG, "updateFlowStatus: success")
                    setCommitted()
                }, { errorCode: Int, message: String? ->
                    Log.e(TAG, "updateFlowStatus: errorCode=$errorCode, message=$message")
                    setFailed(errorCode, message)
                })
            } else {
                // set commit succeed
                setCommitted()
            }
        }
    }

    /**
     * Editing wins when both tempBaseObject and pendingStep are set. With neither set, nothing
     * runs after COMMITTING.
     */
    override fun commit() {
        commitState.value = ActionStatus.COMMITTING

        if (tempBaseObject != null ) {
            commitWithBaseObject()
        } else if (pendingStep != null) {
            commitFlowStep()
        }
    }

    /**
     * Updates the title and description of tempBaseObject through an interactor bound to the
     * milestone's owner. Unlike setCommitted, success here posts no EventBus payload.
     */
    override fun commitWithBaseObject() {
        Log.d(TAG, "editAction: ")
        tempBaseObject?.let { milestone ->
            Log.d(TAG, "editAction: flow=${milestone.owner}")

            val interactor = BinderWorkflowInteractor().apply { init(milestone.owner, null) }
            interactor.updateMilestone(milestone, actionData.title,
                actionData.description, object: ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        commitState.value = ActionStatus.COMMITTED
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        commitState.value = ActionStatus.FAILED
                        fileErrorEvents.value = ActionCommitError(errorCode, message)
                    }
                })
        }
    }

    override fun initData() {
        Log.w(TAG, "createFromActionTemplate: not yet implemented")
    }

    /**
     * Turns the callback-based createMilestone into a suspend call. Each branch resumes once: true
     * on onSuccess, false on onError2 or when pendingStep is null. It uses its own interactor on a
     * Workflow built the same way as in commitFlowStep.
     */
    private suspend fun createMilestone(orderNum: Float): Boolean =
        suspendCoroutine { continuation ->
            Log.d(TAG, "createMilestone: orderNum=$orderNum")
            val currentStep = pendingStep
            if (currentStep != null) {
                val flow = Workflow(destBinder?.objectId ?: "", currentStep.workflow.ifEmpty {
                    (destBinder as? Board)?.lastWorkflow?.id
                })

                val interactor = BinderWorkflowInteractor().apply { init(flow, null) }
                interactor.createMilestone(
                    NewMilestoneData(actionData.title, actionData.description, orderNum),
                    object : ResultCallback<Void> { // create milestone success
                        override fun onSuccess(response: Void?) { continuation.resume(true) }

                        override fun onError2(errorCode: Int, message: String) { // failure
                            continuation.resume(false)
                        }
                    })
            } else {
                Log.w(TAG, "createMilestone: current step is invalid!")
                continuation.resume(false)
            }
        }

    /**
     * Sends the given steps for renumbering, starting from the first one's current order. An empty
     * list makes no call, and errors are only logged.
     */
    private fun updateSubsequentOrders(interactor: BinderWorkflowInteractor, toChangedSteps: List<WorkflowStep>) {
        if (toChangedSteps.isNotEmpty()) {
            interactor.updateStepOrderNumbers(toChangedSteps, toChangedSteps[0].orderNumber, {
                Log.d(TAG, "updateSubsequentOrders: success")
            }, { errorCode: Int, message: String? -> // error handler
                com.belrazo.util.Log.e(TAG, "updateSubsequentOrders: errorCode=$errorCode, message=$message")
            })
        }
    }

    /**
     * Shared failure report: the state goes to FAILED, and the code and message are published as
     * an ActionCommitError.
     */
    private fun setFailed(errorCode: Int, message: String?) {
        commitState.value = ActionStatus.FAILED
        fileErrorEvents.value = ActionCommitError(errorCode, message)
    }

    /**
     * Marks the commit COMMITTED and posts Payload(228) on the default EventBus for its
     * subscribers.
     */
    private fun setCommitted() {
        commitState.value = ActionStatus.COMMITTED
        EventBus.getDefault().post(Payload(228))
    }
}
