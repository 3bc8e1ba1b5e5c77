/*
 * Holds the inputs for one anonymous meet join and reacts to the result of an earlier Void
 * operation. On success it copies the meet id, names and email into a StartMeetParams and asks
 * SessionFactory to join anonymously. The JoinAnonymousSessionCallback it passes reads
 * meetManager, meetId and listener back from this task. On error it logs the code and message and
 * forwards them to the listener.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.util.Log;

import app.workflow.ServiceLocator;
import app.interactor.ResultCallback;
import meet.session.MeetParams;
import session.SessionFactory;

class JoinAnonymousSessionTask implements ResultCallback<Void>
{
    final LiveMeetManager meetManager;
    final String meetId;
    final String firstName;
    final String lastName;
    final String email;
    /**
     * May be null; every path that uses it checks for null first.
     */
    final LiveMeetManager.MeetJoinListener listener;

    @Override
    public void onSuccess(Void v)
    {
        MeetParams.StartMeetParams params = new MeetParams.StartMeetParams();
        params.meetId = meetId;
        params.firstName = firstName;
        params.lastName = lastName;
        params.email = email;
        Log.d("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        // The callback is built around this task, so its fields must stay set for the whole join.
        SessionFactory.getInstance().joinSessionAnonymously(meetManager.application, null, ServiceLocator.getDefaultCallback(), params,
                meetManager.componentListener, new JoinAnonymousSessionCallback(this));
    }

    @Override
    public void onError2(int errorCode, String errorMessage)
    {
        Log.w("LiveMeetManager", "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
        LiveMeetManager.MeetJoinListener joinListener = listener;
        if(joinListener != null)
        {
            joinListener.onJoinFailed(errorCode, errorMessage);
        }
    }

    JoinAnonymousSessionTask(LiveMeetManager manager, String meetId, String firstName, String lastName, String email, LiveMeetManager.MeetJoinListener joinListener)
    {
        meetManager = manager;
        this.meetId = meetId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        listener = joinListener;
    }
}
