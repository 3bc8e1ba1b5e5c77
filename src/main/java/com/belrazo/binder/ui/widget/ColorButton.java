package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * A colour swatch of the annotation toolbar: a dot filled with the pen colour, whose size follows
 * the current stroke size. It observes the toolbar's size notifier, which hands it the new size as
 * an Integer.
 */
public class ColorButton extends View implements Observer {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int filledColor = 0xFF000000;
    private int strokeSize = 1;

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFF9E9E9E);
        ringPaint.setStrokeWidth(2f);
        setClickable(true);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int color) {
        this.filledColor = color;
        invalidate();
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    public void setStrokeSize(int size) {
        this.strokeSize = size;
        invalidate();
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof Integer) {
            setStrokeSize((Integer) arg);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (max <= 0) {
            return;
        }
        // The dot grows with the stroke size, from a third of the swatch up to all of it.
        float radius = Math.min(max, max / 3f + strokeSize * (max / 3f) / 10f);
        fillPaint.setColor(filledColor);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, max, ringPaint);
        if (isSelected()) {
            canvas.drawCircle(cx, cy, max - 3f, ringPaint);
        }
    }
}
