package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting engine's audio provider (the device's microphone and speaker layer
 * can't be had here): it keeps whether the local audio is muted and enabled, and reports each
 * change to its callback at once.
 */
public class AudioProvider {
    private boolean muted;
    private boolean enabled = true;

    public void mute(MeetCallback<Void> callback) {
        muted = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void unmute(MeetCallback<Void> callback) {
        muted = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** Sends one DTMF tone on the joined audio; the stand-in has no line and reports it sent. */
    public void sendDtmf(char code, MeetCallback<Boolean> callback) {
        if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
