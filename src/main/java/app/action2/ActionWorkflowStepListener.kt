/*
 * Listens for step changes on behalf of an ActionObjectSubscriber and reacts only to the one step
 * it was built with. On an update it compares that step's status with the subscriber's stepStatus,
 * posts a Payload for the statuses it handles, then stores the new status back on the subscriber.
 * On removal it posts a Payload that carries the step itself.
 */
package app.action2

import org.greenrobot.eventbus.EventBus
import app.interactor.StepChangeListener
import app.model.Payload
import app.model2.WorkflowStep
import com.belrazo.util.Log

class ActionWorkflowStepListener(private val step: WorkflowStep, private val subscriber: ActionObjectSubscriber) : StepChangeListener {
    override fun onStepsAdded(steps: List<WorkflowStep>) {}
    override fun onStepsUpdated(steps: List<WorkflowStep>) {
        Log.d(ActionObjectSubscriber.TAG, "onWorkflowStepsUpdated steps = $steps")
        // Membership is tested with the step's equals, but the status is read from the held step,
        // not from the list entry.
        if (steps.contains(step)) {
            val workflowStepStatus = step.status
            // Example: stepStatus 10 and new status 20 or 30 posts 225; new 60 posts 245; new 40
            // is only logged.
            if (workflowStepStatus != subscriber.stepStatus) {
                when (workflowStepStatus) {
                    20, 30 -> {
                        Log.d(ActionObjectSubscriber.TAG, "onWorkflowStepsUpdated workflowStepStatus = {}", workflowStepStatus)
                        Log.d(ActionObjectSubscriber.TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_FINISHED")
                        val payload = Payload(subscriber.baseObject, 225)
                        EventBus.getDefault().post(payload)
                    }
                    60 -> {
                        Log.d(ActionObjectSubscriber.TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_SKIPPED")
                        val payload = Payload(subscriber.baseObject, 245)
                        EventBus.getDefault().post(payload)
                    }
                    else -> Log.d(ActionObjectSubscriber.TAG, "onWorkflowStepsUpdated: ignore workflowStepStatus=$workflowStepStatus")
                }
            }
            // Written for every status, ignored ones included, so the same status never posts
            // twice.
            subscriber.stepStatus = workflowStepStatus
        }
    }

    override fun onStepsRemoved(steps: List<WorkflowStep>) {
        Log.d(ActionObjectSubscriber.TAG, "onWorkflowStepsDeleted steps = $steps")
        if (steps.contains(step)) {
            Log.d(ActionObjectSubscriber.TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_DELETED")
            // Unlike the update events, this payload carries the step rather than
            // subscriber.baseObject.
            val payload = Payload(step, 224)
            EventBus.getDefault().post(payload)
        }
    }

}
