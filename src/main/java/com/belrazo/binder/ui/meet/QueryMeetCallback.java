/*
 * Result callback for LiveMeetActivity's online meet query. Success joins audio with the
 * mute-on-entry setting of a MeetParticipant built from the returned binder; an error joins
 * unmuted.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.ResultCallback;
import app.meet3.MeetParticipant;
import app.model2.UserBinder;

import com.belrazo.util.Log;

class QueryMeetCallback implements ResultCallback<UserBinder> {
    final LiveMeetActivity activity;

    QueryMeetCallback(LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final UserBinder binder) {
        Log.i(LiveMeetActivity.TAG, "queryMeet: onCompleted");
        // The binder is wrapped in a new participant, where MeetObjCallback casts its result.
        MeetParticipant participant = new MeetParticipant(binder);
        boolean muted = participant.hasMuteOnEntry();
        activity.joinAudio(muted);
    }

    @Override
    public void onError2(final int errorCode, final String errorMessage) {
        Log.e(LiveMeetActivity.TAG, "queryMeet: errorCode={}, message={}",
                errorCode, errorMessage);
        activity.joinAudio(false);
    }
}
