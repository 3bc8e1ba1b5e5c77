/*
 * Draws text centred in a square drawable whose side is given in dp and whose text size is given
 * in sp, both converted to pixels with the resource display metrics. The intrinsic size reports
 * that square, while draw centres the text on whatever bounds are actually set. Alpha and the
 * color filter go to the Paint used for drawing.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class TextDrawable extends Drawable {
    private int height;
    private int width;
    private CharSequence text;
    private Paint paint;

    public TextDrawable(Resources res, int color, int textSize, float sizeInDp, CharSequence text) {
        this.text = text;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(color);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, res.getDisplayMetrics()));
        this.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, res.getDisplayMetrics());
        this.width = this.height;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = this.getBounds();
        double x = (double) r.width() / 2.0D;
        // Subtracting the mean of descent and ascent centres the glyphs vertically. Since ascent
        // is negative, ascent -30 and descent 8 put the baseline 11 px below the middle.
        double y = (double) r.height() / 2.0D - (double) ((this.paint.descent() + this.paint.ascent()) / 2.0F);
        canvas.drawText(this.text, 0, this.text.length(), (int) x, (int) y, this.paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
