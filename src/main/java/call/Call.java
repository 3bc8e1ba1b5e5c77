package call;

import java.io.Serializable;

import app.user.ChatFileContract;
import callstate.CallState;

/**
 * A call handed to the incoming-call and live-meet screens: the navigator puts it in their intents
 * under "call_item". It names its call log record, the peer, the meet it is held in and its state.
 */
public class Call implements Serializable {
    private String callId;
    private String peerUserId;
    private String meetSessionKey;
    private CallState state;
    private transient ChatFileContract peer;

    /** The id of the call's log record. */
    public String getCallId() {
        return callId;
    }

    public String getPeerUserId() {
        return peerUserId;
    }

    /** The key of the meet the call is held in; empty until one is started for it. */
    public String getMeetSessionKey() {
        return meetSessionKey;
    }

    public CallState getState() {
        return state;
    }

    public ChatFileContract getPeer() {
        return peer;
    }
}
