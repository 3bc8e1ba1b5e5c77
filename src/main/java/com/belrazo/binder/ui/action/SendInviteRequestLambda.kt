/*
 * Suspend lambda that runs the view model's three invite steps in order and then calls onSuccess.
 */
package com.belrazo.binder.ui.action

/**
 * Team member invites are skipped for a null or empty list; assignees get the list as it is.
 */
internal val SendInviteRequestLambda: suspend (List<*>?, ActionViewModel<*>, (() -> Unit)?) -> Unit = { users, vm, onSuccess ->
    users?.takeIf { it.isNotEmpty() }?.let { vm.inviteTeamMembersStatic(it) }
    vm.inviteAssigneesStatic(users)
    vm.inviteTeamsStatic()
    onSuccess?.invoke()
}
