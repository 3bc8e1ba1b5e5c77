/*
 * Turns a tapped event item into a meeting action: performAction branches on the tag's type and,
 * for the start and join types, first hands the meeting to the MEP client delegate's join listener
 * if one is set. Without a listener, start types go to startMeet and the join type goes to
 * joinMeet. Both methods open a vendor URL when vendorServiceType is 1 and otherwise delegate to
 * MeetListViewModel. The remaining types exit the floating window, end the meeting or remove it.
 * joinMeet adds checks for a live meet already running, a binder launch and a system phone call
 * before the view model is reached.
 */
package app.meet.calendar

import android.content.Context
import android.content.DialogInterface
import app.base.ApplicationDelegate
import app.livechat.MEPClientDelegateImpl
import app.media2.BinderLauncher
import app.meet3.MeetParticipant
import app.model2.UserBinder
import app.interactor.AppContext
import app.res.R
import app.util.MeetUtil
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.calendar.EventItemHolder
import com.belrazo.util.Log

class MeetListItemHelper(private val context: Context, private val viewModel: MeetListViewModel) {

    /**
     * On the vendor path, the join URL is sent to the original board's workspace before the start
     * URL is opened. isRestart only reaches the view model on the other path.
     */
    private fun startMeet(meet: UserBinder, isRestart: Boolean) {
        // vendor service type 1 is a Zoom meeting
        if (meet.vendorServiceType == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting")
            MeetUtil.sendZoomInvitationToWorkspace(context, meet.meetOriginalBoardId, meet.vendorJoinMeetUrl, null)
            UiUtils.launchZoomUrl(context, meet.vendorStartMeetUrl, false)
        } else {
            viewModel.startMeet(meet, isRestart)
        }
    }

    /**
     * While the device is in a system phone call, no call starts and a message is shown on the top
     * activity instead.
     */
    private fun startOrJoinCall(userBinder: UserBinder) {
        if (DialogUtils.isInSystemPhoneCall(context)) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call")
            MXAlertDialog.showMessage(ApplicationDelegate.getTopActivity(), ApplicationDelegate.getString(R.string.phoneCallInProgress), null)
            return
        }

        viewModel.startCall(userBinder)
    }

    /**
     * The order of these checks matters. A running live meet stops the join with a status alert.
     * Next the invite dialog is shown, and if BinderLauncher launches the binder the method
     * returns. Only after that does isMxCallFlagEnabled choose between a call and a regular join.
     */
    private fun joinMeet(meet: UserBinder?) {
        if (meet == null) {
            return
        }

        if (LiveMeetManager.isMeetInProgress) {
            MeetUtil.showMeetStatusAlert(true)
            return
        }

        MeetUtil.showInviteDialog(meet)

        if (BinderLauncher.launchBinderIfAllowed(meet, context)) {
            return
        }

        if (meet.isMxCallFlagEnabled) {
            startOrJoinCall(meet)
        } else {
            viewModel.joinMeet(meet)
        }
    }

    /**
     * A null action or a type not listed here does nothing. Each listener branch casts the client
     * delegate to MEPClientDelegateImpl, so any other delegate type throws.
     */
    fun performAction(action: EventItemHolder.EventTag?) {
        Log.d(TAG, "performAction: action=$action")

        when (action?.type) {
            0 -> {
                val delegate = AppContext.getMepClientDelegate() as MEPClientDelegateImpl
                val listener = delegate.joinMeetListener
                if (listener != null) {
                    Log.i(TAG, "Click start button: notify callback")
                    listener.onEvent(null, MeetParticipant(action.meet))
                    return
                }

                // If showEarlyStartDialog returns false, the meet starts at once. Otherwise the
                // start waits for the dialog's click listener, which calls the same startMeet.
                if (!MeetUtil.showEarlyStartDialog(action.meet, context
                                , DialogInterface.OnClickListener { _, _ ->
                            startMeet(action.meet, false)
                        })) {
                    startMeet(action.meet, false)
                }
            }
            4 -> {
                val delegate = AppContext.getMepClientDelegate() as MEPClientDelegateImpl
                val listener = delegate.joinMeetListener
                if (listener != null) {
                    Log.i(TAG, "Click start button: notify callback")
                    listener.onEvent(null, MeetParticipant(action.meet))
                    return
                }

                // Same listener check as type 0, but no early-start dialog is offered and
                // startMeet is told this is a restart.
                startMeet(action.meet, true)
            }
            1 -> {
                val delegate = AppContext.getMepClientDelegate() as MEPClientDelegateImpl
                val listener = delegate.joinMeetListener
                if (listener != null) {
                    Log.i(TAG, "Click join button: notify callback")
                    listener.onEvent(null, MeetParticipant(action.meet))
                    return
                }

                val meet = action.meet
                // Vendor meetings open their join URL directly and skip joinMeet's in-progress,
                // invite, binder and phone-call checks.
                if (meet.vendorServiceType == 1) {
                    Log.d(TAG, "joinMeet: join zoom meeting")
                    UiUtils.launchZoomUrl(context, meet.vendorJoinMeetUrl, true)
                    return
                }

                joinMeet(meet)
            }
            2 -> {
                UiUtils.exitFloatingWindow()
            }
            3 -> {
                viewModel.endMeet(action.meet)
            }
            5 -> {
                viewModel.removeMeet(action.meet)
            }
        }
    }

    companion object {
        private val TAG = "MeetListItemHelper"
    }
}
