/*
 * Input for a new workflow step. Only type, name and assignees lack defaults, and tempBinderId,
 * viewToken and customData default to empty strings, not null.
 */
package app.interactor

import app.model2.User
import app.model2.Entity
import org.json.JSONObject

data class NewWorkflowStepData (
    val type: Int,
    val subType: String? = null,
    val name: String,
    val insertAfterStepId: String? = null,
    val assignees: List<User>,
    var tempBinderId: String? = "",
    var viewToken: String? = "",
    var actionObj: Entity? = null,
    var customData: String? = "",
    val parallelWithPrevStep: Boolean? = null,
    var outgoings:JSONObject? = null
)
