/*
 * Frame layout that watches every touch passing through it for a confirmed single tap and reports
 * it to an optional listener, without consuming any event itself.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.AppContext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

public class LiveMeetFragmentContainer extends FrameLayout {

    /**
     * Built on the application context. onSingleTapConfirmed returns false, though
     * dispatchTouchEvent ignores the detector's result anyway.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(AppContext.getAppContext(),
                                                                       new GestureDetector.SimpleOnGestureListener() {
                                                                           @Override
                                                                           public boolean onSingleTapConfirmed(MotionEvent e) {
                                                                               if (tapListener != null) {
                                                                                   tapListener.onSingleTap();
                                                                               }
                                                                               return false;
                                                                           }
                                                                       });
    private TapListener     tapListener;

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do, so taps are noticed even when a
        // child consumes them. Returning super's result leaves normal dispatch unchanged.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passing null stops tap reports. The listener is read at tap time, so it can be swapped at
     * any moment.
     */
    void setMotionEventListener(TapListener listener) {
        this.tapListener = listener;
    }

    /**
     * A callback interface for communication with LiveMeetFragmentContainer.
     */
    public interface TapListener {
        void onSingleTap();
    }
}
