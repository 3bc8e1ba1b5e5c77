package app.media2

import app.model2.Entity

/**
 * Added and updated default to no-ops and can be overridden. Removal is open as well, and its
 * default throws on the first removal event.
 */
open class ActionListener {
    open fun onActionsAdded(actions: List<Entity>) {}
    open fun onActionsUpdated(actions: List<Entity>) {}

    // Subclasses are expected to override this
    open fun onActionsRemoved(actions: List<Entity>) {
        throw NullPointerException()
    }
}
