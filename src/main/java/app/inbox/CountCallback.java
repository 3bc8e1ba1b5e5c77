package app.inbox;

/**
 * Callback that delivers a single integer count.
 */
public interface CountCallback {
    void onCount2(int count);
}
