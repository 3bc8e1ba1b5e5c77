package app.page;

import app.contact.PlaybackMode;

/**
 * The audio playback state of one chat row: its mode, the played percentage and the time left.
 */
public class PlaybackState {

    private long duration;
    private PlaybackMode mode = PlaybackMode.NORMAL;
    private int progress;
    private float remaining;

    public long getDuration() {
        return duration;
    }

    public PlaybackMode getMode() {
        return mode;
    }

    public void setMode(PlaybackMode mode) {
        this.mode = mode;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public float getRemaining() {
        return remaining;
    }

    public void setRemaining(float remaining) {
        this.remaining = remaining;
    }
}
