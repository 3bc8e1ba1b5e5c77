/*
 * Wraps a milestone as a placeholder step whose created time and order number are read live from
 * the milestone.
 */
package app.model2

fun WorkflowMilestone.toStep(): WorkflowStep {
    val source = this
    return object : WorkflowStep(source.objectId, source.id) {
        override val createdTime: Long get() = source.createdTime
        override val orderNumber: Float get() = source.orderNumber
        override val isPlaceholder: Boolean = true
    }
}
