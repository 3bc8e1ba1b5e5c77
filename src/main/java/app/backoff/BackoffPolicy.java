package app.backoff;

import com.google.firebase.installations.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Tracks whether network requests are allowed to be made. Given a certain backoff number, will
 * calculate when this backoff should end based on the current time.
 */
class BackoffPolicy {
    /**
     * Any status that is neither final nor retryable backs off for a full day.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.HOURS.toMillis(24);
    /**
     * Ceiling for retryable backoff: 30 minutes is 1,800,000 ms.
     */
    private static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private final Utils clock;

    private int failureCount;
    private long backoffEndTime;

    public BackoffPolicy() {
        this.clock = Utils.getInstance();
    }

    /**
     * Only 429 and the whole 5xx range get the shorter, growing backoff.
     */
    private static boolean isRetryableStatus(int statusCode) {
        return statusCode == 429 || (statusCode >= 500 && statusCode < 600);
    }

    /**
     * A 2xx, 401 or 404 clears the failure count instead of backing off.
     */
    private static boolean isFinalStatus(int statusCode) {
        return (statusCode >= 200 && statusCode < 300) || statusCode == 401 || statusCode == 404;
    }

    private long computeBackoffMillis(int statusCode) {
        synchronized (this) {
            if (!isRetryableStatus(statusCode)) {
                return ONE_DAY_MILLIS;
            } else {
                // The exponential term doubles per failure; with failureCount 3 it is 2^3 = 8,
                // added to a random delay of up to a second. The sum is clamped to MAX_BACKOFF_MILLIS.
                double newBackoffPeriod =
                        Math.pow(2, failureCount)
                                + (double) clock.getRandomDelayForSyncPrevention();
                return (long) Math.min(newBackoffPeriod, MAX_BACKOFF_MILLIS);
            }
        }
    }

    private synchronized void resetFailures() {
        failureCount = 0;
    }

    public synchronized boolean isRequestAllowed() {
        // backoffEndTime is left stale after a reset, so the zero-count check must come first.
        return failureCount == 0 || clock.currentTimeInMillis() > backoffEndTime;
    }

    /**
     * Updates the backoff state from the status code of a response.
     */
    public synchronized void recordFailure(int statusCode) {
        if (isFinalStatus(statusCode)) {
            resetFailures();
            return;
        }
        // Incremented before the backoff is computed, so the first failure uses 2^1.
        failureCount += 1;

        long backoffTime = computeBackoffMillis(statusCode);
        backoffEndTime = clock.currentTimeInMillis() + backoffTime;
    }
}
