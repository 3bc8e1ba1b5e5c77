/*
 * Applies an edited MeetInfo to the presenter's current meeting from one coroutine on the main
 * dispatcher. For a non-owner, only the member removals and invitations are sent. For an owner,
 * the duration is also checked, any expired repeat end cleared, the rebuilt info entry sent and a
 * changed reminder offset saved. In both branches removals come before invitations, and each
 * successful path ends in finish.
 */
package app.meet.flow

import app.contact.ContactInfo
import app.contact.MeetInfo
import app.media2.ErrorDialogUtil
import app.model2.BoardCollaborator
import app.util.MeetUtil
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NormalMeetInfoUpdateScope(
    private val meetingInfo: MeetInfo,
    private val presenter: MeetFlowEditPresenter,
    private val attendeesToAdd: List<ContactInfo<*>>,
    private val attendeesToRemove: List<BoardCollaborator>
) {
    fun run(coroutineScope: CoroutineScope) {
        // Dispatchers.Main makes the presenter.view calls below run on the main thread.
        coroutineScope.launch(Dispatchers.Main) {
            Log.d(
                "MeetFlowEditPresenterImpl",
                "updateNormalMeetInfo(), meeting info = {}",
                meetingInfo
            )
            presenter.view?.showProgress()
            // The presenter receives fresh ArrayList copies of the constructor lists rather than
            // the caller's lists.
            val normalInvitees: MutableList<ContactInfo<*>> = ArrayList()
            normalInvitees.addAll(attendeesToAdd)
            val toRemove: MutableList<BoardCollaborator> = ArrayList()
            toRemove.addAll(attendeesToRemove)
            // Without a current meeting binder the coroutine stops before any member change is
            // made.
            val binder = presenter.mMeet ?: return@launch
            // This branch has no duration check and no reminder update, but it keeps the owner
            // branch's order of removing before inviting.
            if (!binder.isOwner) {
                //skip update meet info if not owner
                if (!toRemove.isEmpty()) {
                    presenter.removeMembersCoroutine(binder, toRemove)
                }
                if (!normalInvitees.isEmpty()) {
                    presenter.inviteMembers(
                        binder,
                        normalInvitees,
                        false,
                        false
                    )
                }
                finish()
                return@launch
            }
            //check if duration is valid
            if (ErrorDialogUtil.isDurationInvalid(
                    meetingInfo.endTime.time - meetingInfo.startTime.time
                )
            ) {
                // An invalid duration (end at or before start) stops here, before any member is removed.
                presenter.view?.hideProgress()
                return@launch
            }

            //remove members first
            if (!toRemove.isEmpty()) {
                presenter.removeMembersCoroutine(binder, toRemove)
            }
            // This runs before isMeetInfoTimeChanged and buildMeetInfoEntry, so any change it
            // makes to meetingInfo is seen by both.
            MeetUtil.clearExpiredRepeatEnd(
                meetingInfo.rrule,
                meetingInfo
            )
            val timeChanged: Boolean =
                presenter.isMeetInfoTimeChanged(meetingInfo, false)
            val meetInfoEntry: MeetFlowEditPresenter.MeetInfoEntry =
                presenter.buildMeetInfoEntry(meetingInfo)
            presenter.updateMeetInfoEntry(
                binder,
                meetInfoEntry,
                timeChanged,
                false
            )
            if (!normalInvitees.isEmpty()) {
                presenter.inviteMembers(
                    binder, normalInvitees, false, false
                )
            }

            //update remind options
            if (meetingInfo.remindOffset != binder.meetReminderInterval) {
                // The reminder is only written when the offsets differ: with remindOffset 15 and a
                // current interval of 15, this call is skipped.
                presenter.setUserRemindEntry(meetingInfo.remindOffset)
            }
            finish()
        }

    }

    /**
     * This shared ending is not reached when the duration check fails, since that path only hides
     * progress.
     */
    private fun finish() {
        presenter.view?.hideProgress()
        presenter.view?.setRsvpEnabled(false)
        presenter.view?.onMeetingClosed()
    }
}
