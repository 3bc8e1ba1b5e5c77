package app.workflow

import app.model2.BoardCollaborator
import app.model2.User

data class StepWrapper(
    val stepId: String? = null,
    var assignee: User? = null,
    val assigneeType: AssigneeType = AssigneeType.NORMAL
) {
    /**
     * BoardCollaborator gives its identifier (team id or user id), other users give userId, and no assignee gives an
     * empty string.
     */
    val assigneeId: String
        get() {
            return assignee?.let {
                when (it) {
                    is BoardCollaborator -> it.identifier
                    else -> it.userId
                }
            } ?: ""
        }
}
