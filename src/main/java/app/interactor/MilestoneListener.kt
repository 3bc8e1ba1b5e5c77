/*
 * Receives milestones that were added, removed or changed, each kind delivered as a list.
 */
package app.interactor

import app.model2.WorkflowMilestone

interface MilestoneListener {
    fun onMilestonesAdded(milestones: List<WorkflowMilestone>)
    fun onMilestonesRemoved(milestones: List<WorkflowMilestone>)
    fun onMilestonesChanged(milestones: List<WorkflowMilestone>)
}
