/*
 * Callback for batches of WorkflowStep items being added, updated or removed.
 */
package app.interactor

import app.model2.WorkflowStep

interface StepChangeListener {
    fun onStepsAdded(steps: List<WorkflowStep>)
    fun onStepsUpdated(steps: List<WorkflowStep>)
    fun onStepsRemoved(steps: List<WorkflowStep>)
}
