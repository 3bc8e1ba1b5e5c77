package app.callback;

/**
 * Receives a value each time a listener is told of one.
 */
public interface ValueCallback<T> {
    void onValue(T value);
}
