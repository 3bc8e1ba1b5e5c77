/*
 * Entity view of a step's outgoing item, reading its integrations string and sequence number from
 * stored properties.
 */
package app.model2

class WorkflowOutgoing : Entity {

    constructor(objectId: String, itemId: String) : super(objectId, itemId)

    constructor() : super("", "")

    val integrations: String
        get() {
            return getStringProperty("integrations")
        }

    val sequence: Long
        get() {
            return getLongProperty("sequence")
        }
}
