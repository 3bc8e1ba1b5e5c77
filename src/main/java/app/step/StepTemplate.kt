package app.step

import app.model2.BoardCollaborator
import app.model2.Transaction
import app.model2.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * A step of a flow being drafted: its assignee, order number, type, status, progress, step group
 * and actions. The flow editors build the draft's steps from these, and createTransaction sends
 * them as toJson gives them.
 */
class StepTemplate {
    var assignee: User? = null
    var orderNum = 0
    var type = 0
    var status = 0
    var progress = 0
    var extra: String? = null
    var stepGroupUuid: String? = null
    var actions: MutableList<Transaction.Action> = ArrayList()

    /**
     * The step as a create request names it. An owner collaborator is assigned by team id, any
     * other assignee by user id; the actions go as JSON text.
     */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        val user = assignee
        if (user is BoardCollaborator && user.isOwner) {
            obj.put("assignee_team_id", user.groupId)
        } else if (user != null) {
            obj.put("assignee_user_id", user.userId)
        }
        obj.put("order_number", orderNum)
        obj.put("type", type)
        obj.put("status", status)
        obj.put("progress", progress)
        if (extra != null) {
            obj.put("extra", extra)
        }
        if (stepGroupUuid != null) {
            obj.put("step_group_id", stepGroupUuid)
        }
        val json = JSONArray()
        actions.forEach { json.put(it.toJson()) }
        obj.put("actions", json.toString())
        return obj
    }
}
