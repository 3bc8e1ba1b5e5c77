package call;

import java.io.Serializable;

import app.callback.BooleanCallback;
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
    private String number;
    private String pbxId;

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

    /** The phone number of a call over the phone system (PBX); empty for an app call. */
    public String getNumber() {
        return number;
    }

    /** The caller's id in the phone system (PBX); empty for an app call. */
    public String getPbxId() {
        return pbxId;
    }

    /** Fetches the peer's avatar; without a peer the callback hears an error. */
    public void fetchAvatar(BooleanCallback<String> callback) {
        if (peer != null) {
            peer.fetchAvatar(callback);
        } else {
            callback.onError(404, "No peer");
        }
    }
}
