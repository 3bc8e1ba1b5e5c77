package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that reports clicks on itself to a FrameClickListener.
 */
public class MXVideoFrame extends FrameLayout {
    FrameClickListener eventListener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener((v) -> onFrameClicked(v));
    }

    private void onFrameClicked(View v) {
        if (eventListener != null) {
            // The cast holds because this handler is installed only on the frame itself.
            eventListener.onFrameClick((MXVideoFrame) v);
        }
    }

    /**
     * Clean frame click listener
     */
    public void clearClickListener() {
        // Clicks stop reaching the FrameClickListener. Only the constructor installs the click
        // handler, so setOnEventListener doesn't restore it.
        setOnClickListener(null);
    }

    /**
     * Set a click listener to the video frame
     *
     * @param listener FrameClickListener
     */
    public void setOnEventListener(FrameClickListener listener) {
        eventListener = listener;
    }

    /**
     * Callback for when frame is clicked
     */
    public interface FrameClickListener {
        void onFrameClick(MXVideoFrame v);
    }
}
