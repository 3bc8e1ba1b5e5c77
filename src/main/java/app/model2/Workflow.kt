package app.model2

import android.text.TextUtils
import app.interactor.Variables
import app.util.CollectionUtils
import org.json.JSONArray

class Workflow : Entity {
    constructor()

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    /**
     * Steps keep the order of the stored ids. A missing or empty id list yields a new empty list,
     * never null.
     */
    val steps: List<WorkflowStep>
        get() {
            val stepIds = getStringListProperty("steps")
            if (CollectionUtils.isEmpty(stepIds)) {
                return ArrayList()
            }

            val steps = ArrayList<WorkflowStep>(stepIds.size)
            stepIds.forEach {
                // The same WorkflowStep instance is returned for an id across calls. The cache is
                // never cleared, so ids that leave the list stay mapped.
                var s = stepCache[it]
                if (s == null) {
                    s = WorkflowStep(objectId, it)
                    stepCache[it] = s
                }
                steps.add(s)
            }

            return steps
        }

    val milestones: List<WorkflowMilestone>
        get() {
            val milestoneIds = getStringListProperty("milestones")
            if (CollectionUtils.isEmpty(milestoneIds)) {
                return ArrayList()
            }

            val milestones = ArrayList<WorkflowMilestone>(milestoneIds.size)
            // Same caching rule as steps: one WorkflowMilestone per id, kept for the life of this
            // object.
            milestoneIds.forEach {
                var s = milestoneCache[it]
                if (s == null) {
                    s = WorkflowMilestone(objectId, it)
                    milestoneCache[it] = s
                }
                milestones.add(s)
            }

            return milestones
        }

    private val creator: BoardCollaborator by lazy {
        BoardCollaborator(objectId, getStringProperty("creator"))
    }

    private val stepCache: MutableMap<String, WorkflowStep> = mutableMapOf()
    private val milestoneCache: MutableMap<String, WorkflowMilestone> = mutableMapOf()

    private val templateEmpty: Boolean by lazy {
        TextUtils.isEmpty(getStringProperty("template_board_id"))
    }

    val processedSteps: Int
        get() = getIntProperty("processed_steps")

    val status: Int
        get() = getIntProperty("status")

    val type: Int
        get() = getIntProperty("type")

    val totalSteps: Int
        get() = getIntProperty("total_steps")

    val totalStepsAll: Int
        get() = getIntProperty("total_steps_all")

    val sequence: Long
        get() = getLongProperty("sequence")

    val name: String
        get() = getStringProperty("name")

    val createdTime: Long
        get() = getLongProperty("created_time")

    val lastModifiedTime: Long
        get() = getLongProperty("last_modified_time")

    /**
     * Get the timestamp of last using the workflow started.
     *
     * @return the last timestamp of using this workflow started
     */
    val lastUsedTimestamp: Long
        get() = getLongProperty("last_used_timestamp")

    val description: String
        get() = getStringProperty("description")

    val isTemplate: Boolean
        get() = getBooleanProperty("is_template")

    val isDeleted: Boolean
        get() = getBooleanProperty("is_deleted")

    val welcomeMessage: String
        get() = getStringProperty("welcome_msg")

    val isProcessInParallel: Boolean
        get() = getBooleanProperty("process_in_parallel")

    /**
     * Rebuilt on each access from steps, keeping step order and dropping steps that are not
     * visible.
     */
    /** The step after the processed ones; null when every step is processed. */
    val currentStep: WorkflowStep?
        get() = steps.getOrNull(processedSteps)

    val activeSteps: List<WorkflowStep>
        get() {
            val activeSteps = ArrayList<WorkflowStep>()
            for (s in steps) {
                if (s.isVisible)
                    activeSteps.add(s)
            }
            return activeSteps
        }

    /**
     * Gets the pending assignees of this workflow.
     *
     * @return the pending assignees
     */
    val assignees: List<BoardCollaborator>
        get() {
            // A LinkedHashSet drops collaborators pending on several steps while keeping
            // first-seen order. This relies on BoardCollaborator equality.
            val s = LinkedHashSet<BoardCollaborator>()
            for (a in steps) {
                s.addAll(a.pendingAssignees)
            }
            return s.toList()
        }

    /** Whether exactly one collaborator is pending on the workflow. */
    fun hasSingleAssignee(): Boolean = assignees.size == 1

    /**
     * Get all the variables that are defined in this workflow.
     *
     * @return the variables
     */
    val variables: List<Variables>
        get() {
            val variable = getStringProperty("variables")
            if (TextUtils.isEmpty(variable)) return emptyList()

            val variables = ArrayList<Variables>()
            // The JSON is parsed again on every access; malformed text throws JSONException to the
            // caller.
            val varArray = JSONArray(variable)
            for (i in 0 until varArray.length()) {
                val obj = varArray.optJSONObject(i) ?: continue
                // optString gives "" for a missing key and optBoolean gives false, so absent
                // fields never appear as null.
                val name = obj.optString("name")
                val label = obj.optString("label")
                val type = obj.optString("type")
                val stringValue = obj.optString("string_value")
                val resolved = obj.optBoolean("resolved")
                val customData = obj.optString("custom_data")
                val referTo = obj.optString("refer_to")

                val v = Variables(name, label, type, stringValue, resolved, customData, referTo)
                variables.add(v)
            }
            return variables
        }

    /**
     * Get all the roles that are used in this workflow.
     *
     * @return the list of roles
     */
    val roles: List<WorkflowRole>
        get() {
            val roleValue = getStringProperty("roles")
            if (TextUtils.isEmpty(roleValue)) return emptyList<WorkflowRole>()
            val roleArray = JSONArray(roleValue)
            val result = ArrayList<WorkflowRole>(roleArray.length())
            for (i in 0 until roleArray.length()) {
                // Entries that are not JSON objects are skipped, so the result can be shorter than
                // the array.
                val obj = roleArray.optJSONObject(i) ?: continue
                val name = obj.optString("name")
                val label = obj.optString("label")
                val stringValue = obj.optString("string_value")
                result.add(WorkflowRole(name, label, stringValue))
            }
            return result
        }

    /**
     * Gets the roles and labels of this workflow.
     *
     * @return A Map of the roles and labels of this workflow. The key is the role and value is the label.
     */
    val roleLabels: MutableMap<String, String?>
        get() {
            // A repeated role name keeps its first position but takes the label of its last entry.
            val roleLabels = LinkedHashMap<String, String?>()
            for (role in roles) {
                roleLabels[role.roleName] = role.roleLabel
            }
            return roleLabels
        }

    /**
     * Gets the roles and values of this workflow.
     *
     * @return A Map of the roles and values of this workflow. The key is the role and value is the value.
     */
    val roleValues: MutableMap<String, String?>
        get() {
            // As with roleLabels, the last entry wins for a repeated role name, in first-seen
            // order.
            val roleValues = LinkedHashMap<String, String?>()

            for (role in roles) {
                roleValues[role.roleName] = role.roleStringValue
            }

            return roleValues
        }

    /** The workflow's assignees: their board-user ids to their user ids. */
    val userIdMap: Map<String, String>
        get() = assignees.associate { (it.id ?: "") to (it.userId ?: "") }
}
