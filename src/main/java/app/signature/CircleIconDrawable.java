/*
 * Paints a round badge: a white disc, a second disc in the given color inset four pixels inside
 * it, and a bitmap resource centered on top. The radius is recomputed on every draw from the
 * canvas's shorter side, so the badge is anchored at the canvas's top-left corner.
 */
package app.signature;

import app.interactor.AppContext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draw a circle icon
 */
public class CircleIconDrawable extends Drawable {
    private Paint borderPaint = new Paint();
    private Paint fillPaint;
    private int radius;
    private int iconResId;

    public CircleIconDrawable(int color, int iconResId) {
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);

        this.iconResId = iconResId;
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: a 100x60 canvas gives radius 30, so both circles center at (30,30) and the
        // white disc shows as a 4-pixel ring.
        radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        canvas.drawCircle(radius, radius, radius, borderPaint);
        canvas.drawCircle(radius, radius, radius - 4, fillPaint);
        // The icon is decoded again on each draw call.
        Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getAppContext().getResources(), iconResId);
        canvas.drawBitmap(bitmap, radius - bitmap.getWidth() / 2f, radius - bitmap.getHeight() / 2f, new Paint());
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circles is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
