package interactor

import app.interactor.ResultCallback
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep

/** Edits one workflow: its steps, its milestones and its status. */
interface WorkflowInteractor {

    /** The flow's steps as last retrieved. */
    val steps: Collection<WorkflowStep>

    /** The flow's milestones as last retrieved. */
    val milestones: Collection<WorkflowMilestone>

    fun addStep(flow: Workflow, step: WorkflowStep, callback: ResultCallback<Void>)

    fun updateFlowStatus(status: Int, onSuccess: () -> Unit, onError: (Int, String?) -> Unit)

    fun createWorkflow(template: Workflow, callback: ResultCallback<Workflow>)
}
