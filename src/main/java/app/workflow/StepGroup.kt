/*
 * Step group value whose toJson writes uuid as step_group_id and writes a null name as an empty
 * string.
 */
package app.workflow

import org.json.JSONObject

data class StepGroup(val uuid: String, val completionType: Int, val name: String?) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("step_group_id", uuid)
        json.put("completion_type", completionType)
        json.put("name", name ?: "")
        return json
    }
}
