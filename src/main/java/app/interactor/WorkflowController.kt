/*
 * Controls a workflow: init binds it and optional step and milestone listeners, then roles, labels
 * and steps are read or changed through callbacks, and destroy ends use.
 */
package app.interactor

import app.model2.Workflow
import app.model2.WorkflowStep

interface WorkflowController {
    fun init(workflow: Workflow?, stepCallback: StepChangeListener? = null, milestoneCallback: MilestoneListener? = null)
    /**
     * Both maps default to empty and the callback to null, so a caller may pass only user or only
     * team assignments.
     */
    fun assignRoles(roleName2UserIds: Map<String, String> = emptyMap(), roleName2TeamIds: Map<String, String> = emptyMap(), callback: ResultCallback<Void>? = null)
    fun assignRoleLabels(roleLabels: List<String>, callback: ResultCallback<Void>?)
    fun addListener(listener: OnCompleteListener)
    fun removeListener(listener: OnCompleteListener)
    fun retrieveSteps(callback: ResultCallback<List<WorkflowStep>>?)
    fun updateStep(step: WorkflowStep, data: NewWorkflowStepData, callback: ResultCallback<Void>?)
    fun deleteStep(step: WorkflowStep, callback: ResultCallback<Void>?)
    fun destroy()
}
