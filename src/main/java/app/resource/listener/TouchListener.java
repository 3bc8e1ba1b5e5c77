/*
 * Receives raw touch events plus selection, reset and refresh notifications.
 */
package app.resource.listener;

import app.resource2.Selection;

import android.view.MotionEvent;

public interface TouchListener {
    void onTouch(MotionEvent motionEvent);

    void onSelect(Selection selection);

    void onReset();

    void onRefresh();
}
