/*
 * Holds one action row: binder id, feed sequence, type tag and model entity, plus mutable display
 * fields. equals and hashCode use only the four constructor values, so rows that differ only in
 * title, label or checked are equal.
 */
package app.action

import app.model2.Entity

class ActionEntity(val binderId: String? = null, val feedSequence: Long? = 0, val type: String? = null,
                   val entity: Entity? = null) {

    var title: String?=null
    var label: String?=null
    var checked: Boolean? = false

    override fun toString(): String {
        return "ActionEntity(binderId=$binderId, feedSequence=$feedSequence, type=$type," +
                " entity=$entity)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionEntity) return false

        if (binderId != other.binderId) return false
        if (feedSequence != other.feedSequence) return false
        if (type != other.type) return false
        if (entity != other.entity) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields count as 0 and each later field is mixed in with a factor of 31, covering
        // exactly the fields equals compares.
        var result = binderId?.hashCode() ?: 0
        result = 31 * result + (feedSequence?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (entity?.hashCode() ?: 0)
        return result
    }
}
