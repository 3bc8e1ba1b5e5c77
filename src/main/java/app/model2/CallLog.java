/*
 * Exposes a call record's fields by reading entity properties on each call. The exceptions are the
 * call id and session key, which are kept once read non-empty and read again while still empty.
 * Equality and hashing use the call id alone, so two logs whose call ids are both null compare
 * equal. toString summarizes the state fields for logging.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;

public class CallLog extends Entity {
    private String callId;
    private String sessionKey;


    public String getCallId() {
        // An empty cached id counts as unread, so a property that is still empty is fetched again
        // on every call.
        if(TextUtils.isEmpty(callId)){
            callId = super.getStringProperty("call_id");
        }
        return callId;
    }

    public long getStartTime() {
        return  super.getLongProperty("start_time");

    }

    public int getStatus() {
        return super.getIntProperty("status");
    }

    public int getType() {
        return super.getIntProperty("type");
    }

    public int getClientType() {
        return super.getIntProperty("client_type");
    }

    public String getSessionKey() {
        if(TextUtils.isEmpty(sessionKey)){
            sessionKey = super.getStringProperty("session_key");
        }
        return sessionKey;
    }

    public int getPeerClientType() {
        return super.getIntProperty("peer_client_type");
    }

    public String getPeerFirstName() {
        return super.getStringProperty("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getStringProperty("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getStringProperty("peer_sip_address");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallLog callLog = (CallLog) o;
        // getCallId is used rather than the field, so an object whose id was never read still
        // compares by its property value.
        return Objects.equals(getCallId(), callLog.getCallId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getCallId());
    }


    public String getPeerUserId() {
        return super.getStringProperty("peer_user_id");
    }

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    @Override
    public String toString() {
        // Labels the session key as meetId and the status as callState.
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getSessionKey() + '\'' +
                ", callState='" + getStatus() + '\'' +
                ", callType='" + getType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }
}
