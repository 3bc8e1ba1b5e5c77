/*
 * Wraps a board collaborator to give member-list order: the isMyself2 entry first, read-only
 * members before others, and among read-only members those neither deleted nor disabled before the
 * rest, with display name deciding last.
 */
package app.binder.share

import app.media2.DisplayNames
import app.model2.BoardCollaborator

internal class MemberWrapper(val member: BoardCollaborator) {
  val isRestricted: Boolean by lazy { member.isMyself2 }
  val isActive: Boolean by lazy { member.isReadOnly }
  val isLocked: Boolean by lazy { member.isBoardUserDeleted }
  val isPending: Boolean by lazy { member.isDisabled }
  val displayName: String by lazy { DisplayNames.preferredName(member) }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MemberWrapper) return false

    if (member != other.member) return false

    return true
  }

  override fun hashCode(): Int {
    return member.hashCode()
  }

  override fun toString(): String {
    return "BinderMemberWrapper(member=$member)"
  }

  companion object {
    val comparator: Comparator<MemberWrapper> =
      Comparator<MemberWrapper> { member1, member2 -> compareMembers(member1, member2) }

    private fun compareMembers(member1: MemberWrapper, member2: MemberWrapper): Int {
      return when {
        member1.isRestricted -> -1
        member2.isRestricted -> 1
        member1.isActive && !member2.isActive -> -1
        !member1.isActive && member2.isActive -> 1
        // These two branches apply only when both members are read-only; if both are deleted or
        // disabled, or both are neither, the names decide. Example: read-only A disabled against
        // read-only B not disabled gives 1, so B sorts first.
        member1.isActive && member2.isActive && (member1.isLocked || member1.isPending) && !member2.isLocked && !member2.isPending -> 1
        member1.isActive && member2.isActive && !member1.isLocked && !member1.isPending && (member2.isLocked || member2.isPending) -> -1
        else -> {
          member1.displayName.compareTo(member2.displayName, ignoreCase = true)
        }
      }
    }
  }
}
