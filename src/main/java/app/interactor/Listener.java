/*
 * Reports an outcome either as onDone with three string ids or as onError with a code and message.
 */
package app.interactor;

public interface Listener {
    void onDone(String reqId, String itemId, String responseIds);

    void onError(int code, String err);
}
