/*
 * Stand-in for the usage analytics service: the service can't be had here, so an event is only
 * written to the app's log, under its category and action.
 */
package app.analytics;

import com.belrazo.util.Log;

public final class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void track(String category, String action) {
        Log.d("AnalyticsTracker", "event: {} / {}", category, action);
    }
}
