package app.roles

import app.model2.BoardCollaborator
import app.model2.WorkflowRole

/**
 * Who a project's header shows: the unfilled workflow roles, the members the flow names, the
 * binder's other members and teams, and the user ids of each team (team id to user ids).
 */
data class MemberSummary(
    val roles: List<WorkflowRole>,
    val members: List<BoardCollaborator>,
    val otherMembers: List<BoardCollaborator>,
    val teamUsers: Map<String, List<String>>
)
