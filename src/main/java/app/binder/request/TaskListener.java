/*
 * A callback interface with a single method, onDone, that takes no arguments.
 */
package app.binder.request;

public interface TaskListener {

    void onDone();
}
