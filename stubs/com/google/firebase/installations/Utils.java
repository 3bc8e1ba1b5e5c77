/*
 * Stand-in for the clock of the Firebase installations library, which no registry here serves:
 * the current time, and a small random delay that spreads retries of many clients apart.
 */
package com.google.firebase.installations;

import java.util.Random;

public final class Utils {

    private static final long MAX_RANDOM_DELAY_MILLIS = 1000L;

    private static Utils instance;

    private final Random random = new Random();

    private Utils() {
    }

    public static synchronized Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    public long currentTimeInMillis() {
        return System.currentTimeMillis();
    }

    /** A delay of 0 to 1000 ms. */
    public long getRandomDelayForSyncPrevention() {
        return (long) (random.nextDouble() * MAX_RANDOM_DELAY_MILLIS);
    }
}
