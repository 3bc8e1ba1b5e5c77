package app.call;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.callback.BooleanCallback;
import app.core.UserModel;
import app.meet3.MeetUser;
import app.model2.SessionParticipant;
import app.session.Connection;
import app.user.ChatFileContract;
import calls.CallListener;
import feed.FeedContract;

/**
 * A call held over a joined meeting (its Connection): the participant counts, the ring timer,
 * hanging up, and the meeting's end and reconnect events. Subclasses give the call's state and the
 * way it turns into a meet.
 */
public abstract class CallSession implements CallListener {
    private static final String TAG = "CallSession";

    /** How long the host rings before the call counts as unanswered; the callee's screen rings as long. */
    private static final long RING_TIMEOUT_MS = 30 * 1000;

    /** Null once the call is released. */
    protected Connection connection;
    protected CallListener.CallObserver boardCallback;
    /** Set when this side hangs up, so the peer's leaving that follows does not end the call again. */
    protected boolean hangupRequested;

    private Timer ringTimer;
    private boolean ringing;

    protected CallSession(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void setObserver(CallListener.CallObserver observer) {
        this.boardCallback = observer;
    }

    @Override
    public FeedContract getSession() {
        return connection != null ? connection.getSession() : null;
    }

    /** The first participant of the meeting who is not myself, or null. */
    @Override
    public ChatFileContract getPeer() {
        List<Participant> participants = connection != null ? connection.getParticipants() : null;
        if (participants != null) {
            for (Participant participant : participants) {
                SessionParticipant session = ((MeetUser) participant).getSession();
                if (session != null && !session.isMyself2()) {
                    return new UserModel(session);
                }
            }
        }
        return null;
    }

    /** Sends the invitations the call needs before it is handed out; the callback answers when done. */
    @Override
    public void invite(BooleanCallback<Void> callback) {
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    @Override
    public abstract void sendDtmf(char code);

    /** The participants who joined the meeting. */
    protected int getJoinedUserCount() {
        int count = 0;
        List<Participant> participants = connection != null ? connection.getParticipants() : null;
        if (participants != null) {
            for (Participant participant : participants) {
                if (participant.getState() == Participant.State.JOINED) {
                    count++;
                }
            }
        }
        return count;
    }

    /** All participants of the meeting, the invited who have not answered yet included. */
    protected int getRosterCount() {
        List<Participant> participants = connection != null ? connection.getParticipants() : null;
        return participants != null ? participants.size() : 0;
    }

    /** Starts ringing: onRingTimeout runs once the ring time passes, on the timer's thread. */
    protected void startRingTimer() {
        stopRingTimer();
        ringing = true;
        ringTimer = new Timer();
        ringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onRingTimeout();
            }
        }, RING_TIMEOUT_MS);
    }

    private void stopRingTimer() {
        ringing = false;
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer = null;
        }
    }

    protected boolean isRinging() {
        return ringing;
    }

    /** The ring time passed with the ring timer still running. */
    protected void onRingTimeout() {
    }

    /** One participant ends the call for both; with more in the meeting it is left to them. */
    protected boolean shouldEndCall() {
        return getJoinedUserCount() <= 2;
    }

    @Override
    public void end(BooleanCallback<String> callback) {
        hangUp(callback);
    }

    public void hangUp(BooleanCallback<String> callback) {
        hangupRequested = true;
        leave(callback);
    }

    private void leave(BooleanCallback<String> callback) {
        stopRingTimer();
        if (connection == null) {
            Log.w(TAG, "hangUp: no connection");
            if (callback != null) {
                callback.onError(2, "no connection");
            }
            return;
        }
        if (shouldEndCall()) {
            connection.endMeeting(callback);
        } else {
            connection.leaveMeeting(callback);
        }
    }

    /**
     * The peer left. Unless this side hung up, a call left with myself alone ends; true when so.
     */
    protected boolean onPeerLeft() {
        if (hangupRequested || getJoinedUserCount() >= 2) {
            return false;
        }
        Log.i(TAG, "onPeerLeft: the peer left, ending the call");
        leave(null);
        return true;
    }

    /** More people were invited to the call, so it goes on as a meet. */
    @Override
    public void onInvited() {
        stopRingTimer();
    }

    /** The call became a meet because more than two are in it. */
    protected void onSwitchedToMeet() {
        stopRingTimer();
    }

    /** The meeting ended. */
    public void onSessionEnded() {
        if (boardCallback != null) {
            boardCallback.onCallEnded(this);
        }
        release();
    }

    public void onConnectionStateChanged(Connection.ConnectionState state) {
        Log.i(TAG, "onConnectionStateChanged: state={}", state);
    }

    /** The meeting's end (257) and reconnect (263 to 266) events. */
    protected void onAudioEvent(MeetEventBus.AudioEvent event) {
        switch (event.getCode()) {
            case 257:
                onSessionEnded();
                break;
            case 263:
                onConnectionStateChanged(Connection.ConnectionState.RECONNECT_FAILED);
                break;
            case 264:
                onConnectionStateChanged(Connection.ConnectionState.RECONNECTED);
                break;
            case 265:
                onConnectionStateChanged(Connection.ConnectionState.RECONNECTING);
                break;
            case 266:
                onConnectionStateChanged(Connection.ConnectionState.RECONNECT_TIMEOUT);
                break;
            default:
                break;
        }
    }

    /** Stops ringing and lets the connection go; the call is over. */
    protected void release() {
        stopRingTimer();
        if (connection != null) {
            connection.release();
            connection = null;
        }
    }
}
