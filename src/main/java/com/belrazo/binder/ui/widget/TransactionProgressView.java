/*
 * Draws a circular progress ring: a full oval as the track, and over it an arc whose sweep is the
 * clamped share of progressNum over maxNum. The setters only store a value and invalidate, so they
 * may be called in any order; onDraw picks the arc colour from the status and recomputes the
 * bounds and the sweep on each pass.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring that shows how many steps of a transaction are done: a grey track and an arc of
 * progress / max of the circle from the start angle, coloured by the status.
 */
public class TransactionProgressView extends View {

    /** The state the ring is drawn in. */
    public enum Status {
        PROGRESS,
        DONE,
        CANCEL,
        DISABLE
    }

    private static final int TRACK_COLOR = Color.parseColor("#E0E0E0");
    private static final int PROGRESS_COLOR = Color.parseColor("#1E88E5");
    private static final int DONE_COLOR = Color.parseColor("#43A047");
    private static final int CANCEL_COLOR = Color.parseColor("#757575");
    private static final int DISABLE_COLOR = Color.parseColor("#BDBDBD");

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Starts at 1, so a progress set without a max is read as a share of 1.
     */
    private float maxNum = 1f;
    private float progressNum;
    private float startAngle;
    private Status status = Status.PROGRESS;

    public TransactionProgressView(Context context) {
        this(context, null);
    }

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints use the same 3 dp stroke, so the arc lies exactly on the track.
        float stroke = 3f * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(TRACK_COLOR);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
        invalidate();
    }

    public void setProgressNum(float progressNum) {
        this.progressNum = progressNum;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting the oval by half the stroke keeps the ring inside the padded area; without it,
        // the outer half of the stroke would be cut off at the view's edges.
        float half = trackPaint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(bounds, trackPaint);
        switch (status) {
            case DONE:
                arcPaint.setColor(DONE_COLOR);
                break;
            case CANCEL:
                arcPaint.setColor(CANCEL_COLOR);
                break;
            case DISABLE:
                arcPaint.setColor(DISABLE_COLOR);
                break;
            default:
                arcPaint.setColor(PROGRESS_COLOR);
                break;
        }
        // A max of zero or less draws no arc, and the share is clamped to 0..1; for example,
        // progress 2 of max 5 sweeps 144 degrees clockwise from the start angle, where 0 degrees
        // points right.
        float ratio = maxNum <= 0f ? 0f : Math.max(0f, Math.min(1f, progressNum / maxNum));
        canvas.drawArc(bounds, startAngle, 360f * ratio, false, arcPaint);
    }
}
