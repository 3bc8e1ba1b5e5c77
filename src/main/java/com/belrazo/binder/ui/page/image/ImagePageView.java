package com.belrazo.binder.ui.page.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;

/**
 * Shows a page's image, fitted to the view, with a marker at each of the page's position comments.
 * With a comment listener, a tap on a marker selects that comment, a tap elsewhere on the page asks
 * it to add a comment at that point, and dragging over the page reports the point a comment being
 * positioned moves to, all in page image coordinates.
 */
public class ImagePageView extends ImageView {
    private SignatureLayer.Callback commentListener;
    /**
     * Hears the taps on the page: the host that last set itself as the comment listener. Ending a
     * comment's positioning (a null comment listener) stops the drags only.
     */
    private SignatureLayer.Callback tapListener;
    private Bitmap pageImage;
    private final java.util.List<app.model2.CommentPositionBinder> positionComments = new java.util.ArrayList<>();
    private final android.graphics.Paint markerPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    private final android.view.GestureDetector tapDetector;

    public ImagePageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
        tapDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                SignatureLayer.Callback listener = tapListener;
                float[] point = {e.getX(), e.getY()};
                android.graphics.Matrix inverse = new android.graphics.Matrix();
                if (listener == null || pageImage == null || !getImageMatrix().invert(inverse)) {
                    return false;
                }
                app.model2.CommentPositionBinder comment = commentAt(e.getX(), e.getY());
                if (comment != null) {
                    listener.onCommentSelected(comment);
                    return true;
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

    /** The page's position comments, each shown as a marker at its point. */
    public void setPositionComments(java.util.List<app.model2.CommentPositionBinder> comments) {
        positionComments.clear();
        if (comments != null) {
            positionComments.addAll(comments);
        }
        invalidate();
    }

    /** The radius of a comment's marker, which is also how near a tap must come to select it. */
    private float markerRadius() {
        return 12f * getResources().getDisplayMetrics().density;
    }

    /** Where a position comment's marker is on this view. */
    private float[] markerPoint(app.model2.CommentPositionBinder comment) {
        float[] point = {comment.getX(), comment.getY()};
        getImageMatrix().mapPoints(point);
        return point;
    }

    /** The comment whose marker the view point (x, y) is on, or null. */
    private app.model2.CommentPositionBinder commentAt(float x, float y) {
        for (app.model2.CommentPositionBinder comment : positionComments) {
            float[] point = markerPoint(comment);
            if (Math.hypot(point[0] - x, point[1] - y) <= markerRadius()) {
                return comment;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (pageImage == null) {
            return;
        }
        markerPaint.setColor(0xFFFFA000);
        for (app.model2.CommentPositionBinder comment : positionComments) {
            float[] point = markerPoint(comment);
            canvas.drawCircle(point[0], point[1], markerRadius(), markerPaint);
        }
    }

    void setCommentListener(SignatureLayer.Callback listener) {
        this.commentListener = listener;
        if (listener != null) {
            this.tapListener = listener;
        }
    }

    /** A tap on the page: the page's click listener hears it. */
    public void handleTap() {
        performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SignatureLayer.Callback listener = commentListener;
        if (tapListener != null && tapDetector.onTouchEvent(event)) {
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
