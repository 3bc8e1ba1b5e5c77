/*
 * Deletes the presenter's current meet. A non-recurring meet with an original session key is
 * deleted directly. Any other meet is first scheduled again as a copy with no recurrence rule and
 * an empty original session key. Its other attendees are invited to that copy, the original is
 * tagged, and the copy is deleted before the view closes.
 */
package app.meet.flow

import app.contact.ContactInfo
import app.text.StringUtils

class DeleteRecurringMeetContinuation(private val presenter: MeetFlowEditPresenter) {
    suspend operator fun invoke() {
        presenter.view?.showProgress()
        val meet = presenter.mMeet
        if (!meet.isRecurringMeet && !StringUtils.isEmpty(meet.originalSessionKey)) {
            presenter.deleteNormalMeetEntry(meet)
        } else {
            val meetInfoEntry = presenter.toMeetInfoEntry(meet)
            meetInfoEntry.setRrule(null)
            meetInfoEntry.setOriginalSessionKey("")
            // If scheduling returns null, progress hides and RSVP re-enables, but the meeting is
            // not closed.
            val newMeet = presenter.scheduleMeetEntry(meetInfoEntry) ?: run {
                presenter.view?.hideProgress()
                presenter.view?.setRsvpEnabled(true)
                return
            }

            // invite members
            val internalMembers = mutableListOf<ContactInfo<*>>()
            val externalMembers = mutableListOf<ContactInfo<*>>()
            presenter.mAttendeeList.forEach {
                // The current user and the owner are skipped; && binds tighter than ||, so an
                // external account, or a non-zero userType with status other than 10, goes to the
                // external list.
                if (!it.isMyself2 && !it.isOwner) {
                    if (it.isExternalAccount || it.userType != 0 && it.status != 10) {
                        externalMembers.add(ContactInfo<Any?>(it))
                    } else {
                        internalMembers.add(ContactInfo<Any?>(it))
                    }
                }
            }
            presenter.inviteMembers(newMeet, internalMembers, true, true, presenter.mMeet.boardId)
            presenter.inviteMembers(newMeet, externalMembers, false, true, presenter.mMeet.boardId)
            presenter.tagOriginalRecurringMeetEntry(true)
            presenter.deleteNormalMeetEntry(newMeet)
        }
        presenter.view?.hideProgress()
        presenter.view?.setRsvpEnabled(true)
        presenter.view?.onMeetingClosed()
    }
}
