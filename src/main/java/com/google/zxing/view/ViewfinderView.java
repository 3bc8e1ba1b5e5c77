package com.google.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The view laid over the camera preview while a code is scanned: it shows the points where the
 * decoder saw a possible code (handed in through a), each as a dot, until the next drawing.
 */
public final class ViewfinderView extends View {

    private static final int POINT_COLOR = 0xC0FFBD21;
    private static final int MAX_POINTS = 20;
    private static final float POINT_RADIUS = 6.0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possibleResultPoints = new ArrayList<>(5);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(POINT_COLOR);
    }

    /** Adds a point where a code may be; the oldest goes once there are too many. Any thread. */
    public void a(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
            if (possibleResultPoints.size() > MAX_POINTS) {
                possibleResultPoints.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                canvas.drawCircle(point.getX(), point.getY(), POINT_RADIUS, paint);
            }
            possibleResultPoints.clear();
        }
    }
}
