/*
 * Decides which actions the share screen allows on a binder member: each public function forwards
 * to a private rule that combines the member's flags, the viewer's flags, the binder type and
 * configuration switches. Every rule is one boolean expression, so the first false condition
 * short-circuits the rest, including the calls into BinderUtil, TeamUtils and the org config.
 */
package app.binder.share

import app.binder2.MepCoreManager
import app.binder2.TeamUtils
import app.config.BooleanResourceCache
import app.interactor.BoardCreator as BinderInteractorImpl
import app.media2.BinderActionUtil
import app.media2.BinderUtil
import app.model2.Board
import app.model2.BoardCollaborator
import app.res.R
import app.res.FeatureFlags

/**
 * True only when isMyselfAdmin is true, the binder needs invites and the member can be reassigned
 * an action from the binder owner.
 */
fun canDoPendingAction(member: BoardCollaborator, binder: Board, isMyselfAdmin: Boolean): Boolean =
  isPendingActionAllowed(member, binder, isMyselfAdmin)

fun canInteractWithMember(myself: BoardCollaborator, member: BoardCollaborator, binder: Board, canAddMembers: Boolean): Boolean =
  isMemberInteractionAllowed(myself, member, binder, canAddMembers)

fun canManageWorkflow(myself: BoardCollaborator, member: BoardCollaborator, isWorkflow: Boolean, isProject: Boolean): Boolean =
  isWorkflowManageable(myself, member, isWorkflow, isProject)

/**
 * Editing needs the feature flag on and isMyselfAdmin false, plus an internal read-only viewer and
 * an internal, non-owner member that is neither disabled nor deleted.
 */
fun canEditWorkflowMember(myself: BoardCollaborator, member: BoardCollaborator, isMyselfAdmin: Boolean, isWorkflow: Boolean, isProject: Boolean): Boolean =
  isWorkflowEditAllowed(myself, member, isMyselfAdmin, isWorkflow, isProject)

fun canRemoveMember(member: BoardCollaborator): Boolean =
  isRemovalAllowed(member)

fun isSocialSuspended(binder: Board): Boolean =
  binder.hasSocialSuspendedTag()

private fun isPendingActionAllowed(member: BoardCollaborator, binder: Board, hasPendingActions: Boolean): Boolean {
  return hasPendingActions && BinderUtil.isInviteRequired(binder) && BinderActionUtil.canReassignAction(binder.owner, null, member, true)
}

private fun isMemberInteractionAllowed(me: BoardCollaborator, member: BoardCollaborator, binder: Board, isViewerOrGuest: Boolean): Boolean {
  return MepCoreManager.getInstance().getOrgConfig().isMemberActionsEnabled() &&
      (me.isReadOnly || me.isInternalUser || me.isOwnerDelegate) &&
      !member.isReadOnly && !member.isBoardUserDeleted && !member.isMyself2 &&
      when {
        // Branches are tried in order, so a binder matching several types takes the first; a
        // conversation never allows interaction.
        binder.isInbox -> member.isInternalUser && !isFromSuspendedTeam(me, member)
        binder.isRelation || BinderUtil.isMultiPartyCall(binder) -> me.isReadOnly && isViewerOrGuest
        binder.isConversation -> false
        binder.isTypeOneHundred -> me.isInternalUser && !isFromSuspendedTeam(me, member)
        // && binds tighter than ||, so a read-only viewer passes here without the internal-user
        // and suspended-team checks.
        BinderUtil.isPlainConversation(binder) -> me.isReadOnly || me.isInternalUser && !isFromSuspendedTeam(me, member)
        else -> me.isInternalUser && !isFromSuspendedTeam(me, member) && member.isInternalUser
      }
}

private fun isWorkflowManageable(me: BoardCollaborator, member: BoardCollaborator, isWorkflow: Boolean, isProject: Boolean): Boolean {
  return (isWorkflow || isProject) && me.isReadOnly && !member.isMyself2 && !member.isDisabled && !member.isBoardUserDeleted && !member.isOwnerUserType
}

private fun isWorkflowEditAllowed(me: BoardCollaborator, member: BoardCollaborator, isInactive: Boolean, isWorkflow: Boolean, isProject: Boolean): Boolean {
  return FeatureFlags.isEnabled() && !isInactive && (isWorkflow || isProject) && me.isReadOnly && me.isInternalUser && !member.isMyself2 && member.isInternalUser && !member.isDisabled && !member.isBoardUserDeleted && !member.isOwner && !member.isOwnerUserType
}

private fun isRemovalAllowed(member: BoardCollaborator): Boolean {
  // An owner entry is removable whatever the other checks say, because isOwner short-circuits the
  // configuration switch and the member flags.
  return member.isOwner || (BooleanResourceCache.getInstance().isEnabled(R.bool.enable_remove_member) && !member.isMyself2 && !member.isDisabled && !member.isBoardUserDeleted && !member.isOwnerUserType)
}

private fun isFromSuspendedTeam(me: BoardCollaborator, member: BoardCollaborator): Boolean {
  // Requires the viewer to come from a team and the member to be an owner with team access for
  // member.teamId.
  return me.isFromTeam && member.isOwner && TeamUtils.hasTeamAccess(member.teamId)
}

// A channel room is suspended when it carries the social-suspended tag set to "1".
private fun Board.hasSocialSuspendedTag(): Boolean {
  // A binder that is not a channel room returns false before any tags are fetched.
  return BinderUtil.isChannelRoom(this) && BinderInteractorImpl(this).retrieveTags().any {
    it.key == "API_BELRAZO_SOCIAL_SUSPENDED" && it.value == "1"
  }
}
