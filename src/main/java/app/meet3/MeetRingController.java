/*
 * Exposes a participant callback, and each instance registers itself in ValueCache under
 * "MeetRingController" when it is constructed.
 */
package app.meet3;

import app.core.ValueCache;

import app.workflow.Callback;

import controller.ChatControllerContract;

import feed.FeedContract;

public class MeetRingController implements ChatControllerContract {

    private Callback<FeedContract> participantCallback;

    public Callback<FeedContract> getParticipantCallback() {
        return participantCallback;
    }

    public MeetRingController() {
        ValueCache.getInstance().put(null,"MeetRingController",this);
    }
}
