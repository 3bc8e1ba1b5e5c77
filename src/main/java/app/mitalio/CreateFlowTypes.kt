package app.mitalio

import app.media2.ActionEntry
import app.model2.Board
import app.model2.Workflow
import com.belrazo.binder.ui.action.ActionStatus

/** The status of creating a flow from a template, as the preview reads it: the actions' status. */
typealias CreateFlowStatus = ActionStatus

/** An error of creating a flow from a template: the server's code and message. */
data class FlowError(val code: Int, val message: String?)

/** The error as the view model posts it. */
typealias ErrorInfo = FlowError

/** The names of the workflow's roles, that the new flow is created with, for its creator. */
@Suppress("UNUSED_PARAMETER")
fun buildRoleList(workflow: Workflow?, creatorId: String): List<String> =
    workflow?.roles?.map { it.roleName } ?: emptyList()

/** Whether a role's actions may go to a team as well as to a person. */
val ActionEntry.isEnabled: Boolean
    get() = isAllowed

/** Whether the workspace's options are turned off for its members. */
val Board.isOptionDisabled: Boolean
    get() = getBooleanProperty("is_option_disabled")

/** Whether the workspace's settings are turned off for its members. */
val Board.isSettingDisabled: Boolean
    get() = getBooleanProperty("is_setting_disabled")
