/*
 * Wraps a user or team so contact lists can be sorted with the isMyself2 user first and everyone
 * else by display name, ignoring case.
 */
package app.binder.share

import app.media2.DisplayNames
import app.model2.Entity
import app.model2.Team
import app.model2.User

internal class ContactWrapper(val userOrTeam: Entity) {
  /**
   * Both properties are lazy, so each is computed at most once per wrapper while sorting; an
   * entity that is neither Team nor User sorts by an empty name.
   */
  val isFlagged: Boolean by lazy { userOrTeam is User && userOrTeam.isMyself2 }
  val displayName: String by lazy {
    when (userOrTeam) {
      is Team -> userOrTeam.getName()
      is User -> DisplayNames.userFullName(userOrTeam)
      else -> ""
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ContactWrapper) return false

    // Equality and hash follow only the wrapped entity, so two wrappers of equal entities are
    // treated as one in sets and maps.
    if (userOrTeam != other.userOrTeam) return false

    return true
  }

  override fun hashCode(): Int {
    return userOrTeam.hashCode()
  }

  override fun toString(): String {
    return "ContactWrapper(userOrTeam=$userOrTeam)"
  }

  companion object {
    val comparator: Comparator<ContactWrapper> =
      Comparator<ContactWrapper> { entity1, entity2 -> compareContacts(entity1, entity2) }

    private fun compareContacts(contact1: ContactWrapper, contact2: ContactWrapper): Int {
      return when {
        contact1.isFlagged -> -1
        contact2.isFlagged -> 1
        else -> {
          contact1.displayName.compareTo(contact2.displayName, ignoreCase = true)
        }
      }
    }
  }
}
