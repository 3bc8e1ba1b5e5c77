/*
 * Counts distinct users behind a mixed member list and sorts contacts or members through their
 * wrapper comparators.
 */
package app.binder.share

import app.model2.BoardCollaborator
import app.model2.Entity
import app.model2.Team
import app.model2.User

/**
 * Ids go into a set so each user counts once; owner collaborators and teams expand through
 * teamId2UserIds, where a missing key adds nothing. Example: User u1 plus a Team mapped to u1, u2
 * gives 2.
 */
fun List<Entity>.countUniqueUsers(teamId2UserIds: Map<String, List<String>>): Int {
  val userIds = linkedSetOf<String>()
  for (member in this) {
    when (member) {
      is BoardCollaborator -> {
        when {
          member.isOwner -> {
            userIds.addAll(teamId2UserIds[member.groupId].orEmpty())
          }
          else -> {
            userIds.add(member.userId)
          }
        }
      }
      is Team -> {
        userIds.addAll(teamId2UserIds[member.teamId].orEmpty())
      }
      is User -> {
        userIds.add(member.userId)
      }
    }
  }
  return userIds.size
}

fun List<Entity>.sortContacts(): List<Entity> {
  return map { ContactWrapper(it) }.sortedWith(ContactWrapper.comparator).map { it.userOrTeam }
}

fun List<BoardCollaborator>.sortMembers(): List<BoardCollaborator> {
  return map { MemberWrapper(it) }.sortedWith(MemberWrapper.comparator).map { it.member }
}
