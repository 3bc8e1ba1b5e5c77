/*
 * Tracks a BoardFlowApi load for starting a scheduled meet. onOnlineChanged picks the start path.
 * If params is null, or uses neither VoIP nor phone, it builds new params from the binder, starts
 * the meet directly and closes the flow. Otherwise it fills the given params in place and asks the
 * flow to start with a call flag, leaving the rest to StartMeetCallback. onError only closes the
 * flow; onFailure logs, closes the flow and then tells the start listener.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.interactor.BoardFlowApi;
import app.model2.UserBinder;
import meet.session.MeetParams;

class StartScheduledMeetListener extends BoardFlowApi.FlowChangeAdapter
{
    final LiveMeetManager meetManager;
    final BoardFlowApi flowApi;
    final MeetParams.StartMeetParams params;
    final UserBinder binder;
    final boolean joinAudio;
    /**
     * May be null; onFailure and StartMeetCallback check it before use, and startMeet receives it
     * unchanged.
     */
    final LiveMeetManager.MeetStartListener listener;

    @Override
    public void onError(int errorCode, String message)
    {
        // No failure reaches the start listener from this path.
        BoardFlowApi api = flowApi;
        if(api != null)
        {
            api.onDone();
        }
    }

    @Override
    public void onOnlineChanged(boolean ready)
    {
        Log.i("LiveMeetManager", "startScheduledMeet(), auto record enabled? " + flowApi.isAutoRecordEnabled());
        MeetParams.StartMeetParams audioParams = params;
        // && binds tighter than ||, so this reads "null, or neither VoIP nor phone"; for example
        // useVoip=false and usePhone=true takes the else branch.
        if(audioParams == null || !audioParams.useVoip && !audioParams.usePhone)
        {
            MeetParams.StartMeetParams newParams = new MeetParams.StartMeetParams();
            newParams.topic = binder.getDisplayName();
            newParams.meetBinderId = binder.getBoardId();
            newParams.autoRecording = flowApi.isAutoRecordEnabled();
            // Only topic, binder id, auto-recording and joinAudio are set; any other settings in
            // the original params are not carried over.
            newParams.joinAudio = joinAudio;
            meetManager.startMeet(newParams, null, false, listener);
            flowApi.onDone();
        }
        else
        {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");
            // Writes into the params object passed to the constructor, so the caller's object
            // changes too.
            params.topic = binder.getDisplayName();
            params.meetBinderId = binder.getBoardId();
            params.autoRecording = flowApi.isAutoRecordEnabled();
            params.joinAudio = joinAudio;
            Map<String, String> map = new HashMap<>();
            // Boolean.TRUE.toString() gives "true", so the option map holds the single entry
            // API_MXCallFlag=true.
            map.put("API_MXCallFlag", Boolean.TRUE.toString());
            // The flow stays open here; StartMeetCallback calls onDone once the start result
            // arrives.
            flowApi.startMeetWithOptions(map, new StartMeetCallback(this));
        }
    }

    @Override
    public void onFailure(int errorCode, String message)
    {
        Log.e("LiveMeetManager", "startScheduledMeet(), meet binder load failed, error code is " + errorCode + ", error message is " + message);
        BoardFlowApi api = flowApi;
        if(api != null)
        {
            api.onDone();
        }
        // Closing the flow before telling the listener keeps the same order as
        // StartMeetCallback.onError2.
        LiveMeetManager.MeetStartListener startListener = listener;
        if(startListener != null)
        {
            startListener.onStartFailed(errorCode, message);
        }
    }

    StartScheduledMeetListener(LiveMeetManager m, BoardFlowApi fi, MeetParams.StartMeetParams meetParams,
                               UserBinder u, boolean b, LiveMeetManager.MeetStartListener l)
    {
        meetManager = m;
        flowApi = fi;
        params = meetParams;
        binder = u;
        joinAudio = b;
        listener = l;
    }
}
