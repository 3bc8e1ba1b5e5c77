/*
 * Result callback for LiveMeetActivity's offline meet lookup. Success joins audio with the
 * participant's mute-on-entry setting; an error joins unmuted.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.ResultCallback;
import app.meet3.MeetParticipant;
import feed.FeedContract;

import com.belrazo.util.Log;

class MeetObjCallback implements ResultCallback<FeedContract> {
    final LiveMeetActivity activity;

    MeetObjCallback(LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final FeedContract feed) {
        Log.i(LiveMeetActivity.TAG, "getMeetObj: onCompleted");
        // Expects the result to be a MeetParticipant; any other FeedContract throws
        // ClassCastException here.
        MeetParticipant participant =
                (MeetParticipant) feed;
        boolean muted = participant.hasMuteOnEntry();
        activity.joinAudio(muted);
    }

    @Override
    public void onError2(final int errorCode, final String errorMessage) {
        Log.e(LiveMeetActivity.TAG, "getMeetObj: errorCode={}, message={}",
                errorCode, errorMessage);
        activity.joinAudio(false);
    }
}
