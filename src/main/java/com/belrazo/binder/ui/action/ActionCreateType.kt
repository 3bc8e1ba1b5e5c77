package com.belrazo.binder.ui.action

/**
 * What the action screen is creating or editing: the action's type code (10 approval, 20
 * acknowledgement, ... 79, 200 to-do), its title, description, due and reminder dates, custom
 * folder, completion state, and whether a finished action is being reopened.
 */
class ActionCreateType {
    var type: Int = 0

    /** The type code, as type. */
    var code: Int
        get() = type
        set(value) {
            type = value
        }

    var title: String? = null
    var description: String? = null

    /** The due date; zero or less when none is set. */
    var dueDate: Long = 0L

    /** The reminder time; zero when none is set. */
    var remindDate: Long = 0L

    var customFolderEnabled: Boolean = false
    var customFolderName: String? = null

    /** The completion state of the edited action, as it was loaded. */
    var completionStatus: Boolean = false

    /** True when a finished action is opened to be edited again. */
    var reopen: Boolean = false

    /** The reopen flag, as the editing-status check reads it: a reopened action skips that check. */
    val isHidden: Boolean
        get() = reopen
}
