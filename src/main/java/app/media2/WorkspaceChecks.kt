/*
 * Static permission checks on a UserBinder workspace, combining its flags with the current user
 * and the app settings. Inbox, Sr and local workspaces never pass the editable or manage checks.
 * canCreateSign requires a workspace that is not archived, while canManageSigns requires an
 * archived one; both need an owner workspace and an internal current user.
 */
package app.media2

import app.interactor.MyProfileInteractorImpl
import app.model2.UserBinder

object WorkspaceChecks {
    @JvmStatic
    val alwaysAllowed: Boolean
        get() = true

    @JvmStatic
    fun isAllowedByDefault(): Boolean {
        return app.settings.AppSettings.getInstance().isAllowed()
    }

    @JvmStatic
    fun canCreateSign(workspace: UserBinder): Boolean {
        return workspace.isOwner && app.interactor.MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
                && !workspace.isArchive() && isEditableWorkspace(workspace)
    }

    @JvmStatic
    fun canManageSigns(workspace: UserBinder): Boolean {
        if (!workspace.isInbox && !workspace.isSr && !workspace.isLocal) {
            return workspace.isOwner && app.interactor.MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
                    && workspace.isArchive()
        }
        return false
    }

    @JvmStatic
    fun isEditableWorkspace(workspace: UserBinder): Boolean {
        return if (!workspace.isInbox && !workspace.isSr && !workspace.isLocal) app.settings.AppSettings.getInstance().isAllowed() else false
    }
}
