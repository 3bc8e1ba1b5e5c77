/*
 * Handles the waiting-room roster fetched for a signed-in user who is neither an attendee nor
 * blocked by the earlier checks. The current user's entry is picked with
 * MeetUtil.findFirstSelected, and its status chooses the outcome: no entry creates one, pending
 * opens the waiting room, blocked shows a confirm dialog and approved joins. The pending, blocked
 * and approved branches dismiss progress and release the api themselves. The create branches leave
 * both steps to WaitingRoomJoinCallback or WaitingRoomRetryCallback, which read this object's
 * fields.
 */
package app.meeting;

import app.util.MeetUtil;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import app.workflow.WaitingUserStatus;

import workflow.JoinMeetingWorkflow;

import meeting.join.JoinMeetingData;

import java.util.List;

class RosterCheckCallback implements ResultCallback<List<SessionParticipant>> {
    final MeetingJoinCallback joinCallback;
    final BoardFlowApi api;
    final UserBinder userBinder;
    final String displayName;
    final String email;
    final JoinMeetingData joinData;

    RosterCheckCallback(MeetingJoinCallback joinCallback, BoardFlowApi api, UserBinder data, String name, String email, JoinMeetingData dataVo) {
        this.joinCallback = joinCallback;
        this.api = api;
        this.userBinder = data;
        this.displayName = name;
        this.email = email;
        this.joinData = dataVo;
    }

    @Override
    public void onSuccess(List<SessionParticipant> data) {
        SessionParticipant myRoster = MeetUtil.findFirstSelected(data);
        Log.d("MeetingLinkUtils", "myRoster={}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);
        // With no entry for this user, one is created under the board's id; the waiting room opens
        // only after that succeeds.
        if (myRoster == null) {
            WaitingRoomJoinCallback callback = new WaitingRoomJoinCallback(this);
            api.createWaitingRoomUser(userBinder.getBoardBinder().getId(), displayName, email, callback);
        } else if (myRoster.getWaitingUserStatus() == WaitingUserStatus.pending) {
            MeetingLinkUtils.dismissProgress(joinCallback.context);
            WaitingRoomActivity.start(joinCallback.context, joinData, userBinder);
            api.release();
        } else if (myRoster.getWaitingUserStatus() == WaitingUserStatus.blocked) {
            MeetingLinkUtils.dismissProgress(joinCallback.context);
            // A null second argument is passed to the dialog.
            MeetUtil.showConfirmDialog(joinCallback.context, null);
            api.release();
        } else if (myRoster.getWaitingUserStatus() == WaitingUserStatus.approved) {
            MeetingLinkUtils.dismissProgress(joinCallback.context);
            JoinMeetingWorkflow joinMeetWorkflow = new JoinMeetingWorkflow(joinCallback.context, userBinder);
            joinMeetWorkflow.start();
            api.release();
        }
    }

    @Override
    public void onError2(int errCode, String errMsg) {
        // A failed roster fetch still tries to create the waiting-room entry, with the retry
        // callback in place of the join callback.
        Log.w("MeetingLinkUtils", "fetchWaitingRoomUsers() onError, errorCode={}, message={}", errCode, errMsg);
        WaitingRoomRetryCallback callback = new WaitingRoomRetryCallback(this);
        api.createWaitingRoomUser(userBinder.getBoardBinder().getId(), displayName, email, callback);
    }
}
