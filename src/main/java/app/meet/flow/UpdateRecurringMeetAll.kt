/*
 * Saves an edited recurring series through the presenter in a fixed order: remove dropped
 * attendees, write the rebuilt meet entry along with whether its time changed, invite added
 * attendees, then update the reminder, all on the presenter's current meet. The view shows
 * progress during these steps and is closed after them.
 */
package app.meet.flow

import app.contact.ContactInfo
import app.contact.MeetInfo
import app.media2.ErrorDialogUtil
import app.model2.BoardCollaborator
import com.belrazo.util.Log

/**
 * Applies edits to every occurrence of a recurring meeting: the series meet itself is updated,
 * the same steps as an owner's single-meeting edit.
 */
class UpdateRecurringMeetAll(
    private val presenter: MeetFlowEditPresenter,
    private val attendeesToAdd: List<ContactInfo<*>>,
    private val attendeesToRemove: List<BoardCollaborator>,
    private val meetInfo: MeetInfo
) {
    suspend operator fun invoke() {
        Log.d("MeetFlowEditPresenterImpl", "updateRecurringMeetInfoAll(), meeting info = {}", meetInfo)
        val binder = presenter.mMeet
        // An invalid length, end minus start in milliseconds, returns here before anything is
        // marked, shown or saved.
        if (ErrorDialogUtil.isDurationInvalid(meetInfo.endTime.time - meetInfo.startTime.time)) {
            return
        }
        presenter.finished = true
        presenter.view?.showProgress()
        if (attendeesToRemove.isNotEmpty()) {
            presenter.removeMembersCoroutine(binder, attendeesToRemove)
        }
        val timeChanged = presenter.isMeetInfoTimeChanged(meetInfo, false)
        presenter.updateMeetInfoEntry(binder, presenter.buildMeetInfoEntry(meetInfo), timeChanged, false)
        if (attendeesToAdd.isNotEmpty()) {
            presenter.inviteMembers(binder, attendeesToAdd, false, false)
        }
        // The reminder is written only when it differs: an offset of 15 against a stored 15 skips
        // the call.
        if (meetInfo.remindOffset != binder.meetReminderInterval) {
            presenter.setUserRemindEntry(meetInfo.remindOffset)
        }
        presenter.view?.hideProgress()
        presenter.view?.setRsvpEnabled(false)
        presenter.view?.onMeetingClosed()
    }
}
