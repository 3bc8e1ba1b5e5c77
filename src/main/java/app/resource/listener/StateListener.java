/*
 * Controls a component's visibility and reports whether it is showing.
 */
package app.resource.listener;

public interface StateListener {
    void dismiss();

    void show();

    void hide();

    boolean isShowing();
}
