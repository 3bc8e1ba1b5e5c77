package com.belrazo.meetsdk;

/**
 * A participant of a meet session as the meet part sees it: whether its camera, its VoIP audio and
 * its telephone line are on, muted or not joined.
 */
public interface Roster {

    enum CameraStatus {
        NotIn,
        InCameraOff,
        InCameraOn
    }

    enum MuteState {
        None,
        Mute,
        Unmute
    }

    enum TelephonyMuteState {
        None,
        Mute,
        Unmute
    }

    /** Whether the participant shares content in the meet. */
    enum ShareState {
        None,
        Sharing
    }

    boolean isOnlineNow();

    /** A one-line description of the participant for the logs. */
    String toDebugString();

    CameraStatus getCameraStatus();

    MuteState getAudioStatus();

    TelephonyMuteState getTelephonyMuteStatus();

    /** The participant's id in the session roster. */
    String getId();

    /** Whether the participant is the signed-in user. */
    boolean isMyself2();

    ShareState getShareState();
}
