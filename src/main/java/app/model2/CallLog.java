package app.model2;

import android.text.TextUtils;

import java.util.Objects;

/**
 * A call log record whose fields are read from the underlying entity data.
 */
public class CallLog extends Entity {
    private String callId;
    private String sessionKey;


    public String getCallId() {
        // The id is cached only when it is non-empty. An empty or missing value is read again on
        // every call.
        if(TextUtils.isEmpty(callId)){
            callId = super.getString("call_id");
        }
        return callId;
    }

    public long getStartTime() {
        return  super.getLong("start_time");

    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getClientType() {
        return super.getInt("client_type");
    }

    public String getSessionKey() {
        // Cached the same way as the call id: only a non-empty key is kept.
        if(TextUtils.isEmpty(sessionKey)){
            sessionKey = super.getString("session_key");
        }
        return sessionKey;
    }

    public int getPeerClientType() {
        return super.getInt("peer_client_type");
    }

    public String getPeerFirstName() {
        return super.getString("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getString("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getString("peer_sip_address");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallLog callLog = (CallLog) o;
        // Identity is the call id alone. Two logs that both lack an id compare equal.
        return Objects.equals(getCallId(), callLog.getCallId());
    }


    public String getPeerUserId() {
        return super.getString("peer_user_id");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    @Override
    public String toString() {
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
