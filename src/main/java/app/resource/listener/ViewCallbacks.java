/*
 * Lets a view ask whether scrolling or zooming is allowed at a point, and report bounds changes,
 * moves, messages, the active tool and its enabled state.
 */
package app.resource.listener;

import app.resource2.SvgElement;

import android.graphics.RectF;

public interface ViewCallbacks {
    boolean canScrollTo(float x, float y);

    boolean canZoomAt(float x, float y);

    void onBoundsChanged(RectF bounds);

    void showMessage(String message);

    void onMove(float x, float y);

    void setTool(SvgElement element);

    boolean isEnabled();
}
