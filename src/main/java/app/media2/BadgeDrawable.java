/*
 * Draws the drawer-toggle arrow and, when a positive count was set, a badge bitmap near its right
 * edge. setCount only toggles visibility and requests a redraw; the number itself is never drawn.
 */
package app.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

public class BadgeDrawable extends DrawerArrowDrawable {

    private Paint paint;
    private Bitmap bitmap;
    private boolean visible = false;

    public BadgeDrawable(Context context, int badgeResId) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Decoded once here and reused on every draw.
        bitmap = BitmapFactory.decodeResource(context.getResources(),
                badgeResId);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A recycled bitmap is skipped so drawing does not touch it.
        if (visible && !bitmap.isRecycled()) {
            Rect bounds = getBounds();
            float width = bounds.right - bounds.left;

            // Position the badge in the top-right quadrant of the icon.
            float radius = ((float) bitmap.getWidth()) / 2.0f;
            // Example: bounds 48 px wide and a 16 px wide bitmap give radius 8, so the bitmap's
            // top-left corner lands at (40, 8).
            float centerX = width - radius;
            float centerY = radius;

            canvas.drawBitmap(bitmap, centerX, centerY, paint);
        }

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setCount(int count) {
        // Any count of zero or less hides the badge.
        visible = count > 0;
        invalidateSelf();
    }
}
