package com.belrazo.binder.ui.page.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;

/**
 * Shows a page's image, fitted to the view. With a comment listener, a tap on the page asks it to
 * add a comment at that point, and dragging over the page reports the point a comment being
 * positioned moves to, both in page image coordinates.
 */
public class ImagePageView extends ImageView {
    private SignatureLayer.Callback commentListener;
    private Bitmap pageImage;

    private final android.view.GestureDetector tapDetector;

    public ImagePageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
        tapDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                SignatureLayer.Callback listener = commentListener;
                float[] point = {e.getX(), e.getY()};
                android.graphics.Matrix inverse = new android.graphics.Matrix();
                if (listener == null || pageImage == null || !getImageMatrix().invert(inverse)) {
                    return false;
                }
                inverse.mapPoints(point);
                listener.onAddCommentAt(point[0], point[1]);
                return true;
            }
        });
    }

    public void setPageImage(Bitmap bitmap) {
        this.pageImage = bitmap;
        setImageBitmap(bitmap);
    }

    void setCommentListener(SignatureLayer.Callback listener) {
        this.commentListener = listener;
    }

    /** A tap on the page: the page's click listener hears it. */
    public void handleTap() {
        performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SignatureLayer.Callback listener = commentListener;
        if (listener != null && tapDetector.onTouchEvent(event)) {
            return true;
        }
        if (listener != null && pageImage != null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float[] point = {event.getX(), event.getY()};
            android.graphics.Matrix inverse = new android.graphics.Matrix();
            if (getImageMatrix().invert(inverse)) {
                inverse.mapPoints(point);
                listener.onCommentPositionChanged(point[0], point[1]);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
