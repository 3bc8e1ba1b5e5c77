/*
 * Models one participant of a meeting roster, reading identity, presence, role and call data from
 * the inherited property store by key on each call. Other state is held only on the object and set
 * by callers: an audio mute override, video and audio flags, share state, speaking flags and an
 * integer state. Once updateAudioComponentStatus has set the override, getAudioStatus and
 * isInVoipChannel use it instead of the store. Equality depends only on the stored id.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import java.util.Objects;

import app.network.SdkClient;
import app.util.CharUtil;
import app.text.StringUtils;
import app.workflow.WaitingUserStatus;

public class SessionParticipant extends User implements Roster {

    public enum UpdateType {
        None, Voip, Telephony, Video, Tag,
    }

    public enum InviteResponse {
        WAIT_FOR_RESPONSE(0), NO_RESPONSE(1), JOINED(2), LEFT(3);

        int code;

        InviteResponse(int _code) {
            code = _code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code not listed falls back to WAIT_FOR_RESPONSE; for example, 7 gives
         * WAIT_FOR_RESPONSE, and so does 0.
         */
        public static InviteResponse fromCode(int _code) {
            for (InviteResponse t : values()) {
                if (t.getCode() == _code) return t;
            }
            return WAIT_FOR_RESPONSE;
        }
    }

    public SessionParticipant(SdkClient _client, String binderId, String _rosterId) {
        super(binderId, _rosterId);
    }

    public static String findId(SdkClient _client, String binderId, String email) {
        // If the client, binder id or email is null, this returns null without a lookup; otherwise
        // it reads the "id" config value for that binder and email from the client.
        if (null != _client && binderId != null && email != null) {
            return _client.getConfigValue(binderId, email, "id");
        } else {
            return null;
        }
    }

    private Team team;

    // to save status of audio components [voip & telephony]
    private MuteState audioComponentStatus = null;

    /**
     * After this call, getAudioStatus returns this value as it stands, and isInVoipChannel treats
     * any value other than None as being in the channel, except for a remote participant in
     * telephony. Passing null returns both methods to the stored properties.
     */
    public void updateAudioComponentStatus(MuteState muteStatus) {
        audioComponentStatus = muteStatus;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
    }

    @Override
    public boolean isOnlineNow() {
        return getBooleanProperty("isonline");
    }

    @Override
    public String getDisplayEmail() {
        String result = getEmail();
        // The participant's own email is preferred, and the stored display email is used only when
        // the email is null or empty. getDisplayPhoneNumber follows the same rule for phone
        // numbers.
        if (!StringUtils.isEmpty(result)) {
            return result;
        }
        return super.getStringProperty("display_email");
    }

    public long getSsrc() {
        return getLongProperty("ssrc");
    }

    @Override
    public String getDisplayPhoneNumber() {
        String result = getPhoneNumber();
        if (!StringUtils.isEmpty(result)) {
            return result;
        }
        return super.getStringProperty("display_phone_number");
    }

    public Team getTeam() {
        String teamId = super.getStringProperty("team");
        // With no stored team id, the cached team is dropped and null is returned.
        if (StringUtils.isEmpty(teamId)) {
            team = null;
            return team;
        }

        if (team != null && teamId.equals(team.getId())) {
            return team;
        }

        // A new Team is built only when the stored id differs from the cached one, and it shares
        // this participant's objectId.
        team = new Team();
        team.setId(teamId);
        team.setObjectId(objectId);
        return team;
    }

    @Override
    public String getId() {
        return getStringProperty("id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Both objects must be of exactly the same class, so a subclass instance is never equal to
        // a SessionParticipant.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SessionParticipant that = (SessionParticipant) o;
        return Objects.equals(that.getId(), getId());
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public UpdateType getUpdateType() {
        // The lowest set bit among 1, 2, 4 and 8 decides the result. For example, 6 (binary 110)
        // gives Telephony because bit 1 is clear and bit 2 is set. A value such as 16 that sets
        // none of these bits gives None.
        int updateTypes = getIntProperty("update_types");
        if (updateTypes == 0) {
            return UpdateType.None;
        } else if ((updateTypes & 1) == 1) {
            return UpdateType.Voip;
        } else if ((updateTypes & 2) == 2) {
            return UpdateType.Telephony;
        } else if ((updateTypes & 4) == 4) {
            return UpdateType.Video;
        } else if ((updateTypes & 8) == 8) {
            return UpdateType.Tag;
        }
        return UpdateType.None;
    }

    @Override
    public String toDebugString() {
        // Holds the same fields as toString except the email.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("RosterId=").append(getId()).append(", ");
        sb.append("identityId=").append(getUniqueId2()).append(", ");
        sb.append("isPresenter=").append(isPresenter()).append(", ");
        sb.append("isHost=").append(isHost()).append(", ");
        sb.append("inviteState=").append(getInviteResponse()).append(", ");
        sb.append("orgId=").append(getUserGroupId()).append(", ");
        sb.append("ssrc=").append(getSsrc()).append(",");
        sb.append("isInVoip=").append(isInVoipChannel()).append(", ");
        sb.append("audioStatus=").append(getAudioStatus()).append("]");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("RosterId=").append(getId()).append(", ");
        sb.append("identityId=").append(getUniqueId2()).append(", ");
        sb.append("email=").append(getEmail()).append(", ");
        sb.append("isPresenter=").append(isPresenter()).append(", ");
        sb.append("isHost=").append(isHost()).append(", ");
        sb.append("inviteState=").append(getInviteResponse()).append(", ");
        sb.append("orgId=").append(getUserGroupId()).append(", ");
        sb.append("ssrc=").append(getSsrc()).append(",");
        sb.append("isInVoip=").append(isInVoipChannel()).append(", ");
        sb.append("audioStatus=").append(getAudioStatus()).append("]");
        return sb.toString();
    }

    public boolean isPresenter() {
        return getBooleanProperty("is_presenter");
    }

    public boolean isHost() {
        return getBooleanProperty("is_host");
    }

    public InviteResponse getInviteResponse() {
        return InviteResponse.fromCode(getIntProperty("invite_response"));
    }

    // unique ID to identify roster .
    public String getUniqueId2() {
        return getStringProperty("unique_id");
    }

    public long getParticipantNumber() {
        return super.getLongProperty("participant_number");
    }

    @Override
    public String getUserGroupId() {
        return getStringProperty("org_id");
    }

    @Override
    public boolean isMyself2() {

        return getBooleanProperty("is_myself");
    }

    @Override
    public String getName() {
        return getStringProperty("name");
    }

    @Override
    public String getFirstName() {
        return getStringProperty("first_name");
    }

    @Override
    public String getLastName() {
        return getStringProperty("last_name");
    }

    @Override
    public String getDisplayName() {
        // A null or empty name is passed as an empty string, so the helper never receives null for
        // it.
        return CharUtil.joinDisplayName(getFirstName(), getLastName(), getEmail(), getPhoneNumber(), TextUtils.isEmpty(getName()) ? "" : getName());
    }

    @Override
    public String getEmail() {
        return getStringProperty("email");
    }

    @Override
    public String getPhoneNumber() {
        return getStringProperty("phone_number");
    }

    public boolean isVideoOn() {
        // This local flag is changed only through setVideoOn; getCameraStatus does not use it.
        return videoOn;
    }

    private boolean videoOn;

    public void setVideoOn(boolean _videoOn) {
        this.videoOn = _videoOn;
    }

    @Override
    public com.belrazo.meetsdk.Roster.CameraStatus getCameraStatus() {
        // Camera state comes only from the stored flags: in video and broadcasting gives
        // InCameraOn, in video without broadcasting gives InCameraOff, and anything else gives
        // NotIn.
        if (isInVideoSession() && !isBroadcast()) {
            return com.belrazo.meetsdk.Roster.CameraStatus.InCameraOff;
        } else if (isInVideoSession() && isBroadcast()) {
            return com.belrazo.meetsdk.Roster.CameraStatus.InCameraOn;
        } else {
            return com.belrazo.meetsdk.Roster.CameraStatus.NotIn;
        }
    }

    private boolean audioOn;

    public boolean isAudioOn() {
        return audioOn;
    }

    public void setAudioOn(boolean _audioOn) {
        this.audioOn = _audioOn;
    }

    /**
     * check if telephony user is muted
     */
    public boolean isTelephoneMuted() {
        return getBooleanProperty("is_telephone_muted");
    }

    /**
     * @return in telephony session
     */
    public boolean isInTelephonySession() {
        return getBooleanProperty("is_in_telephony_Session");
    }

    public boolean isTeam() {
        return getBooleanProperty("is_team");
    }

    public boolean isBot() {
        return getBooleanProperty("isonline");
    }

    public boolean isBroadcast() {
        return getBooleanProperty("is_broadcast");
    }

    /**
     * @return has video session: video attendee
     */
    public boolean isInVideoSession() {
        return getBooleanProperty("is_in_video_session");
    }

    /** Whether the participant is being called by phone and has not answered yet. */
    public boolean isDialing() {
        return getBooleanProperty("is_dialing");
    }

    public boolean isPureTelephonyRoster() {
        return getBooleanProperty("is_pure_telephony_roster");
    }

    /**
     * @return in meeting/join in meeting
     */
    public boolean isInVoipChannel() {
        // With the override set, a remote participant in a telephony session counts as not in
        // VoIP, and anyone else counts as in VoIP unless the override is None. Without the
        // override, a remote participant reads is_in_voip_session and this participant always
        // reads false.
        if (null != audioComponentStatus) {
            Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = " + isInTelephonySession() + " isMyself() = " + isMyself2());
            if (!isMyself2() && isInTelephonySession()) {
                return false;
            } else {
                return audioComponentStatus != MuteState.None ? true : false;
            }
        } else {
            if (!isMyself2()) {
                boolean value = getBooleanProperty("is_in_voip_session");
                Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: " + value);
                return value;
            }
            Log.i("SessionRoster", "isInVoipChannel: false");
            return false;
        }
    }

    /**
     * return if has join in audio channel
     */
    public boolean isInCall() {
        // Because getUpdateType picks the lowest set bit, a value with bits 1 and 4 set gives
        // Voip, so this returns true.
        UpdateType updateType = getUpdateType();

        return updateType == UpdateType.Voip || updateType == UpdateType.Telephony ? true : false;
    }

    @Override
    public MuteState getAudioStatus() {
        // The override wins when present. Without it, this participant reports None, and others
        // report Mute or Unmute from the stored is_voip_muted flag.
        if (null != audioComponentStatus) {
            return audioComponentStatus;
        }

        if (isMyself2()) {
            return MuteState.None;
        } else {
            return getBooleanProperty("is_voip_muted") ? MuteState.Mute : MuteState.Unmute;
        }
    }

    @Override
    public TelephonyMuteState getTelephonyMuteStatus() {
        // When the participant is not in a telephony session, the result is None whatever the
        // stored mute flag says.
        if (!isInTelephonySession()) {
            return TelephonyMuteState.None;
        } else if (isTelephoneMuted()) {
            return TelephonyMuteState.Mute;
        } else {
            return TelephonyMuteState.Unmute;
        }
    }

    public boolean isMuted() {
        // Based on the VoIP audio status only; telephony mute is reported separately by
        // getTelephonyMuteStatus.
        return getAudioStatus() == MuteState.Mute;
    }

    public boolean isUnidentified() {
        // True when the user id is null or empty.
        return TextUtils.isEmpty(getUserId());
    }

    private int state = 0;

    public void setState(int newState) {
        state = newState;
    }

    public int getState() {
        return state;
    }

    public WaitingUserStatus getWaitingUserStatus() {
        return WaitingUserStatus.fromCode(super.getIntProperty("waiting_user_status"));
    }

    /**
     * Held locally with a default of None and changed only through setShareState.
     */
    private ShareState shareState = ShareState.None;

    /** Whether the participant is in the meet's audio. */
    public boolean hasJoinedAudio() {
        // Because this relies on getAudioStatus, a None override, or this participant without an
        // override, counts as not joined.
        return getAudioStatus() != MuteState.None;
    }

    @Override
    public ShareState getShareState() {
        return shareState;
    }

    public void setShareState(ShareState shareState) {
        this.shareState = shareState;
    }

    /** Set while the roster's audio level says the participant talks. */
    private boolean speaking;
    /** Set for the participant the roster shows as the active speaker. */
    private boolean activeSpeaker;

    /**
     * Both speaking flags are plain local values set by callers and are never read from the store.
     */
    public boolean isSpeaking() {
        return speaking;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public boolean isActiveSpeaker() {
        return activeSpeaker;
    }

    public void setActiveSpeaker(boolean activeSpeaker) {
        this.activeSpeaker = activeSpeaker;
    }
}
