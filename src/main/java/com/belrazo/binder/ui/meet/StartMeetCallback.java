/*
 * Receives the result of flowApi.startMeetWithOptions sent by StartScheduledMeetListener. On
 * success it starts the meet through the manager with that listener's already-filled params, then
 * closes the flow. On error it closes the flow and then reports the failure to the start listener.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;

class StartMeetCallback implements ResultCallback<Void>
{
    final StartScheduledMeetListener scheduledListener;

    @Override
    public void onSuccess(Void result)
    {
        StartScheduledMeetListener scheduled = scheduledListener;
        // When built in onOnlineChanged, params is non-null and already holds the topic, board id
        // and recording flags; startMeet is called before the flow is closed.
        scheduled.meetManager.startMeet(scheduled.params, null, false, scheduled.listener);
        BoardFlowApi flowApi = scheduledListener.flowApi;

        if(flowApi != null)
        {
            flowApi.onDone();
        }
    }

    @Override
    public void onError2(int errorCode, String message)
    {
        BoardFlowApi flowApi = scheduledListener.flowApi;

        if(flowApi != null)
        {
            flowApi.onDone();
        }
        // As in StartScheduledMeetListener.onFailure, the listener hears of the failure after the
        // flow is closed; a null listener is skipped.
        LiveMeetManager.MeetStartListener startListener = scheduledListener.listener;
        if(startListener != null)
        {
            startListener.onStartFailed(errorCode, message);
        }
    }

    StartMeetCallback(StartScheduledMeetListener l)
    {
        scheduledListener = l;
    }
}
