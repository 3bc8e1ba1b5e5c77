package com.belrazo.binder.ui.action

import data.ActionData

/**
 * What the action screen is creating or editing: the action's type code (10 approval, 20
 * acknowledgement, ... 79, 200 to-do), its title, description, due and reminder dates, custom
 * folder, completion state, and whether a finished action is being reopened. The type, title,
 * description, due date and custom folder are those of the view model's actionData, which the
 * view models commit: the screens fill in and read the same action through both names.
 */
class ActionCreateType(private val data: ActionData = ActionData()) {
    var type: Int
        get() = data.type
        set(value) {
            data.type = value
        }

    /** The type code, as type. */
    var code: Int
        get() = type
        set(value) {
            type = value
        }

    var title: String?
        get() = data.title
        set(value) {
            data.title = value
        }
    var description: String?
        get() = data.description
        set(value) {
            data.description = value
        }

    /** The due date; zero or less when none is set. */
    var dueDate: Long
        get() = data.dueDate
        set(value) {
            data.dueDate = value
        }

    /** The reminder time; zero when none is set. */
    var remindDate: Long = 0L

    var customFolderEnabled: Boolean
        get() = data.hasCustomFolder
        set(value) {
            data.hasCustomFolder = value
        }
    var customFolderName: String?
        get() = data.customFolderName
        set(value) {
            data.customFolderName = value
        }

    /** The completion state of the edited action, as it was loaded. */
    var completionStatus: Boolean = false

    /** True when a finished action is opened to be edited again. */
    var reopen: Boolean = false

    /** The reopen flag, as the editing-status check reads it: a reopened action skips that check. */
    val isHidden: Boolean
        get() = reopen
}
