/*
 * Takes the fetched meeting binder for a signed-in user and picks one way in, testing in a fixed
 * order: attendee, the MeetUtil.canDeleteMeet flag, the MeetUtil.canEditMeet flag, waiting room,
 * then everything else. The first true test wins, so an attendee joins directly even when the
 * other flags are also set. Only the waiting-room branch leaves the progress indicator showing and
 * hands off to RosterCheckCallback, which later reads this object's context. A failed query ends
 * in one of two dialogs.
 */
package app.meeting;

import app.util.MeetUtil;
import app.core.InteractorFactory;
import app.interactor.BoardFlowApi;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.UserBinder;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.util.Log;

import workflow.JoinMeetingWorkflow;

import meeting.join.JoinMeetingData;

import android.content.Context;
import android.net.Uri;

class MeetingJoinCallback implements ResultCallback<UserBinder> {
    final Context context;
    final String domain;
    final Uri uri;
    /**
     * Used only to seed the JoinMeetingData built in the waiting-room branch.
     */
    final String sessionCode;

    MeetingJoinCallback(Context context, String domain, Uri uri, String sessionCode) {
        this.context = context;
        this.domain = domain;
        this.uri = uri;
        this.sessionCode = sessionCode;
    }

    @Override
    public void onSuccess(UserBinder data) {
        boolean invited = MeetUtil.isCurrentUserAttendee(data);
        boolean privateMeet = MeetUtil.canDeleteMeet(data);
        boolean enablePwdMeet = MeetUtil.canEditMeet(data);
        boolean waitingRoom = data.isWaitingRoomEnabled();
        Log.d("MeetingLinkUtils", "handleMeetingBinder(), invited={}, privateMeeting={}, waitingRoom={}, passwordMeeting={}", invited, privateMeet, waitingRoom, enablePwdMeet);
        if (invited) {
            // Join the meeting directly if the current user has been invited.
            MeetingLinkUtils.dismissProgress(context);
            JoinMeetingWorkflow joinMeetWorkflow = new JoinMeetingWorkflow(context, data);
            joinMeetWorkflow.start();
        } else if (privateMeet) {
            // If the meeting is private, the current user can NOT join if NOT in invitees.
            MeetingLinkUtils.dismissProgress(context);
            MeetingLinkUtils.showInfoDialog(context);
        } else if (enablePwdMeet) {
            // Password protected meetings go through the pre-join screen.
            MeetingLinkUtils.dismissProgress(context);
            PreJoinMeetingActivity.startWithBinder(context, domain, uri, data, true, false);
        } else if (waitingRoom) {
            // Name and email come from the signed-in profile and go both into the join data and,
            // separately, to RosterCheckCallback for creating a waiting-room entry.
            String name = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
            String email = MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
            JoinMeetingData dataVo = new JoinMeetingData(sessionCode);
            dataVo.setDisplayName(name);
            dataVo.setEmail(email);

            BoardFlowApi api = InteractorFactory.getInstance().createRoomInteractor();
            String roomId = data.getBoardBinder().getId();
            // Progress stays up here; it is dismissed by RosterCheckCallback or by the callback it
            // passes on.
            api.subscribeWaitingRoomUsers(roomId, new RosterCheckCallback(this, api, data, name, email, dataVo));
        } else {
            // Any other meeting is joined directly.
            MeetingLinkUtils.dismissProgress(context);
            JoinMeetingWorkflow joinMeetWorkflow = new JoinMeetingWorkflow(context, data);
            joinMeetWorkflow.start();
        }
    }

    @Override
    public void onError2(int errCode, String errMsg) {
        MeetingLinkUtils.dismissProgress(context);
        // Code 2083 gets the same dialog as the canDeleteMeet branch; any other code shows the
        // generic join error.
        if (errCode == 2083) {
            MeetingLinkUtils.showInfoDialog(context);
        } else {
            MeetingLinkUtils.showJoinErrorDialog(context);
        }
    }
}
