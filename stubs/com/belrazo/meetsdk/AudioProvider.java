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
