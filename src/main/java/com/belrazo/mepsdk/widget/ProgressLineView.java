/*
 * Draws one filled rectangle from the left edge, as wide as the view width times progress, in a
 * fixed blue paint; setProgress clamps the value and requests a redraw.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin line filled from the left to the given progress (0 to 1).
 */
public class ProgressLineView extends View {

    private final Paint paint = new Paint();
    private float progress;

    public ProgressLineView(Context context) {
        this(context, null);
    }

    public ProgressLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    public void setProgress(float progress) {
        // Clamping keeps the bar inside the view: 1.4 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At a width of 300 px and progress 0.25, the rectangle spans 0 to 75 px at full height.
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
