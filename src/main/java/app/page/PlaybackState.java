package app.page;

import app.contact.PlaybackMode;
import app.media2.StatusMessages;
import app.model2.Feed;
import app.model2.Note;

/**
 * The audio playback state of one chat row: its mode, the played percentage and the time left, and
 * the length of the row's voice message.
 */
public class PlaybackState {

    private final Feed feed;
    private PlaybackMode mode = PlaybackMode.NORMAL;
    private int progress;
    private float remaining;

    public PlaybackState(Feed feed) {
        this.feed = feed;
    }

    /** The length of the row's voice message in milliseconds (its note's media duration), 0 without one. */
    public long getDuration() {
        Note note = feed == null ? null : StatusMessages.getPrimaryItem(feed);
        return note == null ? 0 : note.getMediaDuration();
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
