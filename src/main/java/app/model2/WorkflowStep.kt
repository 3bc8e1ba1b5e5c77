package app.model2

import android.text.TextUtils
import app.util.CollectionUtils

open class WorkflowStep : Entity {

    constructor(objectId: String, itemId: String) : super(objectId, itemId)

    /**
     * The no-argument form passes an empty item id, which isTemporary reports as true.
     */
    constructor() : super("", "")

    val assignees: List<BoardCollaborator>
        get() {
            val assigneesStrList = getStringListProperty("assignees")
            // An empty assignee list returns emptyList rather than a new ArrayList.
            if (CollectionUtils.isEmpty(assigneesStrList)) {
                return emptyList()
            }
            val assignees = arrayListOf<BoardCollaborator>()
            assigneesStrList.forEach { assignee ->
                if (assignee.startsWith("\${") && assignee.endsWith("}")) { // role
                    // Entries wrapped as "${...}", the form WorkflowRole.getUserId produces, are
                    // roles; the raw string, e.g. "${reviewer}", is also set as their override
                    // name.
                    assignees.add(
                        BoardCollaborator(objectId, assignee).apply {
                            setOverrideName(assignee)
                        }
                    )
                } else {
                    assignees.add(BoardCollaborator(objectId, assignee))
                }
            }
            return assignees
        }

    // Returns a list of not completed assignees of current step
    /** A copy of the assignees that the caller may change. */
    val copyAssignees: MutableList<BoardCollaborator>
        get() = ArrayList(assignees)

    /**
     * Rebuilds assignees, then keeps those whose isCompleted is false; an empty assignee list
     * gives an empty result.
     */
    val pendingAssignees: List<BoardCollaborator>
        get() {
            val assigneesList = assignees
            return assigneesList.filter { !it.isCompleted }
        }

    /**
     * Returns null when base_object is empty or the type is unlisted. Otherwise it returns a new
     * object of the type's class, with id set to base_object and objectId set to this step's
     * objectId. Example: type 50 with base_object "d1" gives a SignDocument with id "d1".
     */
    val baseObject: Entity?
        get() {
            val baseObjectId = getStringProperty("base_object")
            if (!TextUtils.isEmpty(baseObjectId)) {
                // The class of the base object follows the step type
                when (type) {
                    20 -> {
                        return Transaction().also {
                            it.id = baseObjectId
                            it.objectId = objectId
                        }
                    }
                    50 -> {
                        return SignDocument().also {
                            it.id = baseObjectId
                            it.objectId = objectId
                        }
                    }
                    60 -> {
                        return Todo().also {
                            it.id = baseObjectId
                            it.objectId = objectId
                        }
                    }
                    // These types share Transaction with type 20; unlisted types yield null.
                    30, 31, 40, 41, 70, 72, 73, 74 -> {
                        return Transaction().also {
                            it.id = baseObjectId
                            it.objectId = objectId
                        }
                    }
                    else -> return null
                }
            }
            return null
        }

    val baseSubtitle: String
        get() {
            val baseObject = baseObject ?: return ""
            // Types 72, 73 and 74 reach the else branch, which still returns the subtitle because
            // baseObject builds a Transaction for them; unhandled types have already returned ""
            // above.
            return when (type) {
                20 -> (baseObject as Transaction).subtitle
                50 -> (baseObject as SignDocument).description
                60 -> (baseObject as Todo).note
                30, 31, 40, 41, 70 -> (baseObject as Transaction).subtitle
                else -> if (baseObject is Transaction) baseObject.subtitle else ""
            }
        }

    val baseTitle: String
        get() {
            val baseObject = baseObject ?: return ""
            // Type 74 reaches the else branch and still gets the Transaction's title; types
            // baseObject does not handle have already returned "".
            return when (type) {
                20 -> (baseObject as Transaction).title
                50 -> (baseObject as SignDocument).name
                60 -> (baseObject as Todo).name
                30, 31, 40, 41, 70, 72, 73 -> (baseObject as Transaction).title
                else -> if (baseObject is Transaction) baseObject.title else ""
            }
        }

    /**
     * Open so the toStep wrapper can report the milestone's created time instead of this property.
     */
    open val createdTime: Long
        get() {
            return getLongProperty("created_time")
        }

    val transactionSubType: String
        get() {
            return getStringProperty("transaction_sub_type")
        }

    /**
     * Chooses both the base object's class and which of its fields baseTitle and baseSubtitle
     * read.
     */
    val type: Int
        get() {
            return getIntProperty("type")
        }

    val clientUuid: String
        get() {
            return getStringProperty("client_uuid")
        }

    val name: String
        get() {
            return getStringProperty("name")
        }

    /**
     * A missing order_number reads as Float.MAX_VALUE; open so the toStep wrapper can supply the
     * milestone's order number.
     */
    open val orderNumber: Float
        get() {
            return getFloatProperty("order_number", Float.MAX_VALUE)
        }

    val outgoings: List<WorkflowOutgoing>
        get() {
            // Each stored outgoing string becomes the item id of a new WorkflowOutgoing under this
            // step's objectId, in stored order; an empty list gives a new empty ArrayList.
            val outGoingsStrList = getStringListProperty("outgoings")
            if (CollectionUtils.isEmpty(outGoingsStrList)) {
                return ArrayList()
            }
            val studios = ArrayList<WorkflowOutgoing>(outGoingsStrList.size)
            for (item in outGoingsStrList) {
                studios.add(WorkflowOutgoing(objectId, item))
            }
            return studios
        }

    fun getAssigneesVarNames(): List<String> {
        return getStringListProperty("assignees_var_name")
    }

    val sequence: Long
        get() {
            return getLongProperty("sequence")
        }

    val status: Int
        get() {
            return getIntProperty("status")
        }

    val tmpBoardId: String
        get() {
            return getStringProperty("tmp_board_id")
        }

    val tmpBoardViewToken: String
        get() {
            return getStringProperty("tmp_board_view_token")
        }

    val workflow: String
        get() {
            return getStringProperty("workflow")
        }

    val isParentAbStepCompleted: Boolean
        get() {
            return getBooleanProperty("is_parent_ab_step_completed")
        }

    val isAbMainBranch: Boolean
        get() {
            return getBooleanProperty("is_ab_main_branch")
        }

    open val isDeleted: Boolean
        get() {
            return getBooleanProperty("is_deleted")
        }

    /**
     * A constant false here rather than a stored property; the object built by toStep overrides it
     * with true.
     */
    open val isPlaceholder: Boolean = false

    val isParallelWithPrev: Boolean
        get() {
            return getBooleanProperty("is_parallel_with_prev_step")
        }

    val isTodoStep: Boolean
        get() {
            return status == 60
        }

    val isUndeletableAbMainBranch: Boolean
        get() {
            return getBooleanProperty("is_undeletable_ab_main_branch")
        }

    val isVisible: Boolean
        get() {
            return getBooleanProperty("is_visible")
        }

    val integrationName: String
        get() {
            return getStringProperty("integration_name")
        }

    /** Not finished yet: status 0 (none) or 10 (in progress). */
    val isPending: Boolean
        get() = status < 20

    /** Started: status 10 (in progress) or beyond. */
    val isStarted: Boolean
        get() = status >= 10

    /** A milestone converted into a step; the conversion marks it as a placeholder. */
    fun isMilestone(): Boolean = isPlaceholder

    /** A step made on this device and not saved yet: it has no item id. */
    fun isTemporary(): Boolean = TextUtils.isEmpty(id)

    /** Whether the step runs in parallel with the previous one. */
    fun isNotifyEnabled(): Boolean = isParallelWithPrev

    /** Finished: status 20 or 30, the statuses a milestone counts as completed. */
    override fun isCompleted(): Boolean = status == 20 || status == 30

    /** The id of the workflow this step belongs to. */
    val flowId: String
        get() = workflow

    /** Whether the flow passed this step by without it being done. */
    fun isSkipped(): Boolean = getBooleanProperty("is_skipped")

    /** Whether the step runs a flow of its own. */
    fun isSubFlow(): Boolean = getBooleanProperty("is_sub_flow")
}
