package com.belrazo.binder.ui.action

import android.widget.ImageView
import android.widget.TextView
import app.model2.BoardCollaborator
import app.model2.Entity
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * An interface to render the assignee UI.
 */
interface AssigneeItemFactory {
    /**
     * Get the layout ID to be inflated as a template.
     *
     * @return int The ID of the layout.
     */
    val layoutId: Int

    /**
     * Get the flag whether the TextView for "Me" is visible or not.
     *
     * @return boolean The visibility of "Me".
     */
    val isMeVisible: Boolean

    /**
     * Get the flag whether the ImageView for external icon is visible or not.
     *
     * @return boolean The visibility of external icon.
     */
    val isExternalVisible: Boolean

    /**
     * Get the flag whether the ImageView for team icon is visible or not.
     *
     * @return boolean The visibility of team icon.
     */
    val isTeamVisible: Boolean

    /**
     * Create an Assignee wrapper object of the Assignee data.
     *
     * @param assignee      The assignee data.
     * @param avatarView    The MXCoverView to show the avatar of the assignee.
     * @param nameView      The TextView to show the name of the assignee.
     * @param meView        The TextView to show the keyword "Me" if the assignee is the current user.
     * @param externalIv    The ImageView to show the external icon.
     * @param teamIndicatorIv    The ImageView to show the team icon.
     * @return The Entity object.
     */
    fun createAssigneeItem(assignee: BoardCollaborator, avatarView: MXCoverView, nameView: TextView, meView: TextView, externalIv: ImageView, teamIndicatorIv: ImageView): Entity
}
