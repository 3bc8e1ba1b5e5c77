package com.belrazo.binder.ui.action

import app.contact.ContactInfo

/**
 * A listener to receive the assignee selection events
 */
interface AssigneeSelectionListener {
    /**
     * This method is called when the user selected some assignees
     *
     * @param userList The [List] contains the selected assignees
     */
    fun onUsersSelected(userList: List<ContactInfo<*>>)

    /**
     * This method is called when the user selected a slot
     */
    fun onSlotSelected(slot: Long)
}
