/*
 * Callback that receives a single integer count through onInboxCount.
 */
package app.inbox;

public interface CountCallback {
    void onInboxCount(int count);
}
