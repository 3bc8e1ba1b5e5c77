/*
 * Handles the result of an anonymous meet join for one JoinAnonymousSessionTask. A failure is
 * logged, and the error code goes to ErrorDialogUtil; the task's listener hears of the failure
 * only when ErrorDialogUtil.handleError returns false. A success wires the returned session into
 * the task's LiveMeetManager and then scans the participants for a host. A personal room with no
 * host present leaves the guest waiting. Any other room joins chat, reports the session id and
 * posts an AudioEvent tagged with the meet id.
 */
package com.belrazo.binder.ui.meet;

import meet.session.SessionProvider;

import com.belrazo.binder.ui.common.CommonDialogs;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import app.meet3.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.media2.ErrorDialogUtil;
import app.model2.Board;
import app.model2.SessionParticipant;

import java.util.List;

class JoinAnonymousSessionCallback implements MeetCallback<MeetSession>
{
    final JoinAnonymousSessionTask task;

    @Override
    public void onFailed(MeetError error)
    {
        Log.e("LiveMeetManager", "joinSessionAsAnonymousForApp failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
        LiveMeetManager.logErrorWithArgs("LiveMeetManager", "joinSessionAsAnonymousForApp() onFailed, error={}", error);
        // A true result shows the default error dialog and ends here, so the listener is not told;
        // only a false result reaches onJoinFailed.
        if(ErrorDialogUtil.handleError(task.meetId, error.getErrorCode()))
        {
            CommonDialogs.showDefaultError();
        }
        else
        {
            LiveMeetManager.MeetJoinListener listener = task.listener;
            if(listener != null)
            {
                listener.onJoinFailed(error.getErrorCode(), error.getErrorMessage());
            }
        }
    }

    @Override
    public void onCompleted(final MeetSession session)
    {
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp successfully!");
        LiveMeetManager.logToSessionWithTag("LiveMeetManager", "joinSessionAsAnonymousForApp() onCompleted");
        LiveMeetManager manager = task.meetManager;
        manager.foreground.addListener(manager);
        // The session must also implement SessionProvider, or this cast throws; the lines below
        // read everything through manager.sessionProvider, so this assignment must come first.
        manager.sessionProvider = (SessionProvider)session;
        manager.sessionProvider.setPresenterListener(manager.presenterListener);
        manager.sessionProvider.setSessionLifecycleListener(manager.sessionListener);
        Board board = manager.sessionProvider.getMeetSettings();

        // Stays false for a null list, an empty list or null entries; the loop stops at the first
        // participant whose isHost() is true.
        boolean hostFound = false;
        List<Participant> participants = manager.sessionProvider.getParticipants();
        if(participants != null)
        {
            for(Participant participant : participants)
            {
                SessionParticipant sp = (SessionParticipant)participant;
                if(sp != null && sp.isHost())
                {
                    hostFound = true;
                    break;
                }
            }
        }

        // A personal room without a host present keeps the guest waiting.
        if(board != null && board.isPersonalRoom() && !hostFound)
        {
            // A null Board never reaches this branch, so a missing settings object is treated like
            // a room that is not personal.
            Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
            LiveMeetManager.MeetJoinListener listener1 = task.listener;
            if(listener1 != null)
            {
                listener1.onStateChanged(LiveMeetManager.PersonalRoomState.WAITING);
            }
        }
        else
        {
            // Chat is joined before the listener is told, so onJoined runs with chat already
            // started.
            manager.joinChat();
            LiveMeetManager.MeetJoinListener listener1 = task.listener;
            if(listener1 != null)
            {
                listener1.onJoined(manager.sessionProvider.getSessionId());
            }

            // The event carries the task's meet id as sender; it is posted only in this joined
            // branch, never in the waiting one.
            MeetEventBus.AudioEvent event = new MeetEventBus.AudioEvent(259);
            event.sender = task.meetId;
            MeetEventBus.post(event);
        }
    }

    JoinAnonymousSessionCallback(JoinAnonymousSessionTask t)
    {
        task = t;
    }
}
