package app.interactor;

/**
 * error_code is either a server code or a local one, such as 400 or 500.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError2(int error_code, String error_msg);
}
