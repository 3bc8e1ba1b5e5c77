package app.callback;

/**
 * The result of an asynchronous call: the value on success, or an error code and message.
 */
public interface BooleanCallback<T> {
    void onSuccess(T result);

    void onError(int errorCode, String message);
}
