/*
 * Receives the outcome of createWaitingRoomUser when RosterCheckCallback found no roster entry for
 * the current user. Context, join data, binder and api are all read through that
 * RosterCheckCallback, so it must have been fully built before either method runs.
 */
package app.meeting;

import app.interactor.ResultCallback;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

/**
 * Finishes creating a waiting-room user. Both outcomes dismiss the progress and call
 * api.release(), and only success opens the waiting room.
 */
class WaitingRoomJoinCallback implements ResultCallback<Void> {
    final RosterCheckCallback rosterCheck;

    WaitingRoomJoinCallback(RosterCheckCallback rosterCheck) {
        this.rosterCheck = rosterCheck;
    }

    @Override
    public void onSuccess(Void data) {
        Log.d("MeetingLinkUtils", "createWaitingRoomUser() onCompleted");
        MeetingLinkUtils.dismissProgress(rosterCheck.joinCallback.context);
        WaitingRoomActivity.start(rosterCheck.joinCallback.context, rosterCheck.joinData, rosterCheck.userBinder);
        rosterCheck.api.release();
    }

    @Override
    public void onError2(int errCode, String errMsg) {
        Log.w("MeetingLinkUtils", "createWaitingRoomUser() onError, errorCode={}, message={}", errCode, errMsg);
        MeetingLinkUtils.dismissProgress(rosterCheck.joinCallback.context);
        rosterCheck.api.release();
    }
}
