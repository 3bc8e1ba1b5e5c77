/*
 * Stand-in for the usage-analytics service (not rebuilt here): it records the user's meet actions
 * in the log instead of sending them.
 */
package tracking;

import com.belrazo.util.Log;

public final class Tracker {

    private static final Tracker INSTANCE = new Tracker();

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    /** A user action on the meet with the given id (accepting or declining its call). */
    public void trackMeetAction(String meetId) {
        Log.i("Tracker", "meet action, meetId={}", meetId);
    }

    /** A chat hid feeds older than the user's history limit, of the given seconds. */
    public void recordElapsed(long seconds) {
        Log.i("Tracker", "chat history limit reached, seconds={}", seconds);
    }

    /** Drops the events not yet sent, as the chat screen closes; nothing is queued here. */
    public void cancelAll() {
        Log.i("Tracker", "cancel pending events");
    }
}
