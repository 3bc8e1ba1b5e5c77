/*
 * Extends ResultCallback with onMessage, which receives a single string.
 */
package app.interactor;

public interface StringErrorCallback<T> extends ResultCallback<T> {
    void onMessage(String message);
}
