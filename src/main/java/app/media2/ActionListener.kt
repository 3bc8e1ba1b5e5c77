package app.media2

import app.model2.Entity

/**
 * Added and updated default to no-ops and cannot be overridden. Only removal is open, and its
 * default throws on the first removal event.
 */
open class ActionListener {
    fun onActionsAdded(actions: List<Entity>) {}
    fun onActionsUpdated(actions: List<Entity>) {}

    // Subclasses are expected to override this
    open fun onActionsRemoved(actions: List<Entity>) {
        throw NullPointerException()
    }
}
