/*
 * Draws a rounded progress bar in two passes over one reused rectangle: first the full padded area
 * as the track, then the same rectangle cut to the done share as the fill. setState and
 * updateProgress only store values and invalidate; onDraw works out the colour and the fill width
 * from them on each pass.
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
 * The bar of a step group's row: a grey track with done / total of it filled. The state picks the
 * fill colour: 100 for a completed group, 200 for the group whose turn it is, 0 otherwise.
 */
public class MXGroupStepsProgressView extends View {

    private static final int TRACK_COLOR = Color.parseColor("#E0E0E0");
    private static final int PROGRESS_COLOR = Color.parseColor("#1E88E5");
    private static final int COMPLETED_COLOR = Color.parseColor("#43A047");
    private static final int CURRENT_COLOR = Color.parseColor("#FB8C00");

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int state;
    private int progress;
    private int total;

    public MXGroupStepsProgressView(Context context) {
        this(context, null);
    }

    public MXGroupStepsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(TRACK_COLOR);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void updateProgress(int progress, int total) {
        this.progress = progress;
        this.total = total;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the padded height, so both ends of the track and of the fill are semicircles.
        float radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(bounds, radius, radius, trackPaint);
        if (state == 100) {
            barPaint.setColor(COMPLETED_COLOR);
        } else if (state == 200) {
            barPaint.setColor(CURRENT_COLOR);
        } else {
            barPaint.setColor(PROGRESS_COLOR);
        }
        // A total of zero or less shows no fill, and the share is clamped to 0..1, so a progress
        // above the total fills the whole track and a negative one fills none; for example, 3 of 4
        // on a 200 px track gives a fill 150 px wide.
        float ratio = total <= 0 ? 0f : Math.max(0f, Math.min(1f, progress / (float) total));
        bounds.right = bounds.left + bounds.width() * ratio;
        canvas.drawRoundRect(bounds, radius, radius, barPaint);
    }
}
