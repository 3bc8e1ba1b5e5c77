/*
 * Holds the inputs gathered for a meet and builds a sorted participant list from them.
 * buildParticipantList merges the participants with any assignees not already present, stores the
 * assignee ids in assigneeNames, then sorts with the comparator, which depends on that field, the
 * host and the current user.
 */
package app.meet

import app.contact.ContactInfo
import app.interactor.AppContext
import app.model2.User as Actor
import app.model2.BoardCollaborator

data class MeetInputData(
        var duration: Int = 0,
        var scheduleWindow: Int = 0,
        var session: CreateMeetRequest.Session? = null,
        var creator: Actor? = null,
        var host: Actor? = null,
        var assigneeList: MutableList<Actor>? = null,
        var participants: MutableList<ContactInfo<*>>? = null
) {
    /**
     * Filled by buildParticipantList before sorting; empty until then.
     */
    private var assigneeNames: List<String> = arrayListOf()

    fun hasAssignedBot(): Boolean = assigneeList?.any { it is BoardCollaborator && it.isOwner() } ?: false

    // Orders the host first, then assignees, then the current user, then by display name
    private val comparator: Comparator<ContactInfo<*>>
        get() = Comparator<ContactInfo<*>> { first, second ->
            val currentUserId = app.interactor.MyProfileInteractorImpl.getInstance().currentUser.userId
            val firstUserId = first.getUserId2()
            val secondUserId = second.getUserId2()
            if (firstUserId == host?.userId && secondUserId != host?.userId) {
                return@Comparator -1
            } else if (secondUserId == host?.userId && firstUserId != host?.userId) {
                return@Comparator 1
            } else if (assigneeNames.contains(firstUserId) && !assigneeNames.contains(secondUserId)) {
                return@Comparator -1
            } else if (!assigneeNames.contains(secondUserId) || assigneeNames.contains(firstUserId)) {
                if (firstUserId == currentUserId && secondUserId != currentUserId) {
                    return@Comparator -1
                } else if (secondUserId == currentUserId && firstUserId != currentUserId) {
                    return@Comparator 1
                } else {
                    val firstDisplayName = first.getDisplayName()
                    val secondDisplayName = second.getDisplayName()

                    return@Comparator compareValues(firstDisplayName, secondDisplayName)
                }
            }

            // Only reached when second is an assignee and first is not, so first sorts after it.
            1
        }


    fun buildParticipantList(): MutableList<ContactInfo<*>> {
        val list: MutableList<ContactInfo<*>> = arrayListOf()
        participants?.let { list.addAll(it) }
        // An owner BoardCollaborator contributes its groupId rather than its userId, so that is
        // the value the comparator checks for it.
        val children = assigneeList?.map {
            it.run {
                if (this is BoardCollaborator && this.isOwner()) {
                    return@run groupId
                } else {
                    return@run userId
                }
            }
        }

        // Assignees are matched to existing participants by userId; one with no match is converted
        // with ContactInfo.createFromUser and appended.
        assigneeList?.forEach { x ->
            var participant = participants?.find { it.getUserId2() == x.userId }
            if (participant == null) {
                participant = ContactInfo.createFromUser(x)
                list.add(participant)
            }
        }


        children?.let { assigneeNames = children.toList() } ?: kotlin.run {
           assigneeNames = arrayListOf()
        }

        list.sortWith(comparator)

        return list

    }
}
