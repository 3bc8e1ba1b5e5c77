/*
 * dispatchTouchEvent passes each event first to the listener, then to the GestureDetector built in
 * the constructor, and last to the normal FrameLayout dispatch. Children therefore still get every
 * touch. The detector's onSingleTapConfirmed forwards a confirmed tap to the same listener. While
 * no listener is set, events still pass through untouched.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that reports each touch event, and each confirmed single tap, to its listener.
 */
public class GestureView extends FrameLayout {

    public interface GestureListener {
        void onTouchEvent(MotionEvent e);

        void onSingleTapConfirmed(MotionEvent e);
    }

    private GestureListener listener;
    private final GestureDetector detector;

    public GestureView(Context context) {
        this(context, null);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTapConfirmed(e);
                }
                // True tells the detector the tap was handled; the view's own result still comes
                // from super.dispatchTouchEvent.
                return true;
            }
        });
    }

    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onTouchEvent(ev);
        }
        // Feeding the detector here rather than in onTouchEvent lets it see events a child goes on
        // to consume.
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
