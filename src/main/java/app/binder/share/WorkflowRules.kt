package app.binder.share

import app.model2.BoardCollaborator

/** The binder's people split into those assigned in the flow and the rest, each with its count. */
data class WorkflowRules(
    val assigned: List<BoardCollaborator>,
    val assignedCount: Int,
    val unassigned: List<BoardCollaborator>,
    val unassignedCount: Int
)
