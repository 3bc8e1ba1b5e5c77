package app.binder.share

import app.model2.WorkflowRole

/** A flow role that has no assignee yet, with the number of actions that use it. */
data class UnassignedRole(val role: WorkflowRole, val count: Int)
