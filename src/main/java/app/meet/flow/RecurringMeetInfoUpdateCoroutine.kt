/*
 * Turns an edit into a new standalone meeting: the current binder is copied, stripped of its
 * repeat rule and agenda, and scheduled. The suspend run then invites the current attendees to the
 * copy by role and removes members. It applies the edited info when isRepeatValid allows, invites
 * the added people, tags the original entry and posts a Payload for the copy on the default
 * EventBus. Every failed guard returns without touching the view; presenter.finished is set before
 * scheduling and reset only if scheduling returns null.
 */
package app.meet.flow

import app.contact.ContactInfo
import app.contact.MeetInfo
import app.media2.ErrorDialogUtil
import app.model.Payload
import app.model2.BoardCollaborator
import app.model2.UserBinder
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

class RecurringMeetInfoUpdateCoroutine(
    private val presenter: MeetFlowEditPresenter,
    private val meetInfo: MeetInfo?,
    private val attendeesToAdd: List<ContactInfo<*>>,
    private val attendeesToRemove: List<BoardCollaborator>
) {
    suspend fun run() {
        val binder = presenter.mMeet ?: return
        // resources only has to be non-null; its value is not used here.
        presenter.resources ?: return
        if (meetInfo == null) {
            return
        }
        Log.d(
            "MeetFlowEditPresenterImpl",
            "updateRecurringMeetInfoWithTypeThis(), meeting info = {}",
            meetInfo
        )

        //check if duration is valid
        if (ErrorDialogUtil.isDurationInvalid(
                meetInfo.endTime.time - meetInfo.startTime.time
            )
        ) {
            return
        }
        val normalInvitees: MutableList<ContactInfo<*>> = ArrayList()
        normalInvitees.addAll(attendeesToAdd)
        val toRemove: MutableList<BoardCollaborator> = ArrayList()
        toRemove.addAll(attendeesToRemove)
        // finished is set before scheduling starts, and the null branch of scheduleMeetEntry
        // resets it to false.
        presenter.finished = true
        presenter.view?.showProgress()

        //create new meeting, not repeat
        val meetInfoEntry: MeetInfo = presenter.toMeetInfoEntry(binder)
        meetInfoEntry.rrule = null
        meetInfoEntry.agenda = ""
        val meetEntry: UserBinder =
            presenter.scheduleMeetEntry(meetInfoEntry) ?: run {
                presenter.finished = false
                presenter.view?.hideProgress()
                return
            }

        //invite required and optional members
        val required: MutableList<ContactInfo<*>> = ArrayList()
        val optional: MutableList<ContactInfo<*>> = ArrayList()
        for (b in presenter.mAttendeeList) {
            // Disabled attendees and those flagged isMyself2 are not invited to the copy.
            if (b.isDisabled || b.isMyself2) {
                continue
            }
            // && binds tighter than ||, so an owner is always optional, and anyone else is
            // optional only when status is not 0 and sortIndex is not 10. For example, status 0
            // with any sortIndex goes to required.
            if (b.isOwner || b.status != 0
                && b.sortIndex != 10
            ) {
                optional.add(ContactInfo<Any?>(b))
            } else {
                required.add(ContactInfo<Any?>(b))
            }
        }
        // Both lists go to the new meeting together with the original meeting's boardId; the two
        // calls differ only in the list and the third argument.
        presenter.inviteMembers(
            meetEntry,
            required,
            true,
            true,
            presenter.mMeet.boardId
        )
        presenter.inviteMembers(
            meetEntry,
            optional,
            false,
            true,
            presenter.mMeet.boardId
        )


        //remove members
        if (!toRemove.isEmpty()) {
            presenter.removeMembersCoroutine(meetEntry, toRemove)
        }

        //update meet info
        if (presenter.isRepeatValid(meetInfo)) {
            val timeChanged: Boolean =
                presenter.isMeetInfoTimeChanged(meetInfo, false)
            val infoEntry: MeetFlowEditPresenter.MeetInfoEntry =
                presenter.buildMeetInfoEntry(meetInfo)
            // The entry sent carries no repeat rule and an empty description, matching the
            // non-repeating copy that was scheduled.
            infoEntry.repeatRule = null
            infoEntry.description = ""
            presenter.updateMeetInfoEntry(
                meetEntry, infoEntry, timeChanged, false
            )
        }
        if (!normalInvitees.isEmpty()) { //invite other ppl
            presenter.inviteMembers(
                meetEntry, normalInvitees, false, false
            )
        }

        //tag origin entry as original
        presenter.tagOriginalRecurringMeetEntry(true)
        //update infos
        val event =
            Payload(meetEntry, 211)
        // The event is posted only after every member and info call above has been made for the
        // new entry.
        EventBus.getDefault().post(event)

        presenter.view?.hideProgress()
        presenter.view?.setRsvpEnabled(false)
        presenter.view?.onMeetingClosed()
    }
}
