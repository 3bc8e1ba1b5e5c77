/*
 * Stand-in for the usage analytics service: the opening of a binder is recorded as an event of the
 * AnalyticsTracker stand-in, which only logs it.
 */
package app.analytics;

public final class BinderAnalytics {

    private BinderAnalytics() {
    }

    public static void trackBinderOpened(String binderId) {
        AnalyticsTracker.getInstance().track("binder_view", "opened");
    }
}
