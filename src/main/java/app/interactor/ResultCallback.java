package app.interactor;

/**
 * error_code is either a server code or a local one, such as 400 or 500.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);
    default void onError2(int error_code, String error_msg) {
        onError(error_code, error_msg);
    }

    /** onError2 under the name that some callbacks write; onError2 hands the error on to it. */
    default void onError(int error_code, String error_msg) {
    }
}
