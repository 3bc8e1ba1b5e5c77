/*
 * Callback told whether the toolbar became visible or hidden.
 */
package app.pager;

public interface ToolbarVisibilityListener {
    void onVisibilityChanged(boolean visible);

}
