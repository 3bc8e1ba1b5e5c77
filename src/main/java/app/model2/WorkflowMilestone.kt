/*
 * Reads a milestone's fields from its Entity properties and derives its progress from the steps
 * list that callers assign. The steps field is plain state that stays null until set. stepCount,
 * countCompletedSteps and status all read it, and status also consults the owning Workflow. That
 * Workflow is built lazily, once, from the objectId and the workflow property. expanded is local
 * state and is not read from properties.
 */
package app.model2

class WorkflowMilestone : Entity {

    private val workflow: String
        get() {
            return getStringProperty("workflow")
        }

    var steps: List<WorkflowStep>? = null

    /**
     * Built on first access to owner and kept afterwards, so a later change to the workflow
     * property does not change the owner.
     */
    private val lazyOwner: Lazy<Workflow> = lazy { Workflow(objectId, workflow) }

    // Expanded state
    var expanded: Boolean = true

    constructor(objectId: String, itemId: String) : super(objectId, itemId)

    constructor() : super()


    /**
     * Counts only statuses 20 and 30, unlike status, which also treats 50 as done; null or empty
     * steps give 0.
     */
    fun countCompletedSteps(): Int {
        var count = 0
        steps?.forEach {
            when (it.status) {
                20,
                30 -> count += 1
            }
        }
        return count
    }

    val description: String
        get() {
            return getStringProperty("description")
        }

    val name: String
        get() {
            return getStringProperty("name")
        }

    val orderNumber: Float
        get() {
            // A missing order_number reads as Float.MAX_VALUE, which is greater than any finite
            // stored value.
            return getFloatProperty("order_number", Float.MAX_VALUE)
        }

    // Derived from the statuses of the steps and of the owning workflow
    val status: Int
        get() {
            // Null or empty steps give 0. Example: statuses [20, 50] give 20 because every step is
            // 20, 30 or 50. [20, 0] with the owner at 30 has no qualifying status-10 step and a
            // non-empty completed list, so it gives 10. [0, 0] gives 0.
            if (steps?.isEmpty() == true) {
                return 0
            } else if (steps != null) {
                val steps = steps ?: return 0
                var completedSteps = ArrayList<WorkflowStep>()
                steps.forEach {
                    when (it.status) {
                        20,
                        30,
                        50
                        -> completedSteps.add(it)
                    }
                }
                if (completedSteps.size == steps.size) {
                    return 20
                }

                var firstInProgress: WorkflowStep? = null
                steps.forEach {
                    // A step at status 10 makes the milestone 10 only when the owning workflow's
                    // status is also 10.
                    if (it.status == 10 && this.owner.status == 10) {
                        firstInProgress = it
                        return@forEach
                    }
                }
                firstInProgress?.let {
                    return 10
                }
                // When no step is at 20, 30 or 50, this branch returns 0 whatever the pending
                // count is.
                if (completedSteps.isEmpty()) {
                    var pending = ArrayList<WorkflowStep>()
                    steps.forEach {
                        if (it.status == 0 && owner.status != 30 || it.status == 10 && owner.status != 10 && owner.status != 30) {
                            pending.add(it)
                        }
                    }
                    if (pending.size == steps.size) {
                        return 0
                    }
                    return 0
                }
                return 10
            } else {
                return 0
            }
        }

    val stepCount: Int
        get() {
            return steps?.size ?: 0
        }

    val owner: Workflow
        get() {
            return lazyOwner.value
        }

    val createdTime: Long
        get() {
            return getLongProperty("created_time")
        }

    override fun toString(): String {
        return "WorkflowMilestone(id=$id, objectId=$objectId, status=$status, name='$name', description='$description', orderNumber=$orderNumber, isExpanded=$expanded, createdTime=$createdTime)"
    }
}
