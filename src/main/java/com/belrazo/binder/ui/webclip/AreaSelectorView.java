package com.belrazo.binder.ui.webclip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * The overlay with which the web clip screen picks an area of the page: after startSelection(),
 * a drag inside the bounds draws the area, and lifting the finger hands it to the listener as
 * dragged (from the start point to the end point, so left may exceed right). A touch that does
 * not drag cancels the selection.
 */
public class AreaSelectorView extends View {

    /** Notified of the area the user drew, or that the selection was cancelled. */
    public interface AreaSelectorListener {
        void onSelectionCancelled();

        void onRectSelected(Rect rect);
    }

    /** The size of the corner handles, in pixels. */
    public final int handleSize;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private AreaSelectorListener listener;
    private Rect bounds;
    private boolean selecting;
    private boolean dragging;
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    public AreaSelectorView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        handleSize = Math.round(16 * density);
        touchSlop = Math.round(8 * density);
        dimPaint.setColor(0x66000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        handlePaint.setColor(0xFF1E88E5);
    }

    public void setOnRectSelectedListener(AreaSelectorListener listener) {
        this.listener = listener;
    }

    /** Limits the area to these bounds, in this view's coordinates. */
    public void setBounds(Rect bounds) {
        this.bounds = new Rect(bounds);
    }

    public void startSelection() {
        selecting = true;
        dragging = false;
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selecting) {
            return false;
        }
        int x = clampX((int) event.getX());
        int y = clampY((int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = endX = x;
                startY = endY = y;
                dragging = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                endX = x;
                endY = y;
                if (Math.abs(endX - startX) > touchSlop || Math.abs(endY - startY) > touchSlop) {
                    dragging = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                endX = x;
                endY = y;
                invalidate();
                if (listener != null) {
                    if (dragging) {
                        listener.onRectSelected(new Rect(startX, startY, endX, endY));
                    } else {
                        listener.onSelectionCancelled();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onSelectionCancelled();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!selecting) {
            return;
        }
        if (!dragging) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            return;
        }
        int left = Math.min(startX, endX);
        int top = Math.min(startY, endY);
        int right = Math.max(startX, endX);
        int bottom = Math.max(startY, endY);
        // Dims everything around the area, then frames it and marks its corners.
        canvas.drawRect(0, 0, getWidth(), top, dimPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, top, left, bottom, dimPaint);
        canvas.drawRect(right, top, getWidth(), bottom, dimPaint);
        canvas.drawRect(left, top, right, bottom, framePaint);
        float r = handleSize / 2f;
        canvas.drawCircle(left, top, r, handlePaint);
        canvas.drawCircle(right, top, r, handlePaint);
        canvas.drawCircle(left, bottom, r, handlePaint);
        canvas.drawCircle(right, bottom, r, handlePaint);
    }

    private int clampX(int x) {
        return bounds == null ? x : Math.max(bounds.left, Math.min(bounds.right, x));
    }

    private int clampY(int y) {
        return bounds == null ? y : Math.max(bounds.top, Math.min(bounds.bottom, y));
    }
}
