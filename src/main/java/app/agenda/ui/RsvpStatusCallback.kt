/*
 * Routes binder status changes to client-level listeners. Status 10 goes to the create-meet
 * listener and 20 to the stop-meet listener, each with the binder wrapped in a MeetParticipant. A
 * listener that is not set is skipped, and any other status is only logged.
 */
package app.agenda.ui

import android.util.Log
import app.interactor.BinderListInteractor
import app.livechat.MEPClientDelegate
import app.meet3.MeetParticipant
import app.model2.UserBinder

internal object RsvpStatusCallback : BinderListInteractor.OrderListener {
    override fun onPositionChanged(meet: UserBinder?, status: Int) {
        when (status) {
            10 -> {
                val pre = MEPClientDelegate.getCreateMeetListener()
                pre?.onEvent(null, MeetParticipant(meet))
            }
            20 -> {
                val pre = MEPClientDelegate.getStopMeetListener()
                pre?.onEvent(null, MeetParticipant(meet))
            }
            else -> {
                Log.d("RSVPStatusCallback", "onRSVPStatusChanged: no callback defined for $status.")
            }
        }
    }
}
