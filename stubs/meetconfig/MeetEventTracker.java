/*
 * Stand-in for the usage-analytics service's meet events (not rebuilt here): each event is only
 * written to the log.
 */
package meetconfig;

import com.belrazo.util.Log;

public final class MeetEventTracker {

    private MeetEventTracker() {
    }

    /** The user invited a participant of the running meet again. */
    public static void logReInvite() {
        Log.i("MeetEventTracker", "meet participant invited again");
    }
}
