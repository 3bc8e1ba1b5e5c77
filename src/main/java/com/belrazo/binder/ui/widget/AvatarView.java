/*
 * Image view that draws its drawable as a centered square filling the smaller side of the canvas,
 * over a white filled circle, optionally clipped to that circle. Geometry is recomputed from the
 * canvas on every draw, and the drawable is rasterised into a fresh size-by-size bitmap each time.
 * In circle mode that bitmap is composited onto a white disc with SRC_IN. If size is zero or a
 * bitmap allocation runs out of memory, nothing beyond the measurement happens.
 */
package com.belrazo.binder.ui.widget;

import app.res.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.util.Log;

public class AvatarView extends AppCompatImageView {
    private static final String TAG = AvatarView.class.getSimpleName();
    int radius;
    int offsetX;
    int offsetY;
    private Paint circlePaint = new Paint();
    private Drawable drawable;
    private Paint bitmapPaint = new Paint();
    private Rect bounds;
    private int size;
    /**
     * Read from the borderWidth attribute, defaulting to 33 from setDefaults.
     */
    private int borderWidth;
    private boolean circle;
    private int defaultAttr;

    public AvatarView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        init(paramContext, paramAttributeSet);
    }

    private void readAttributes(TypedArray paramTypedArray) {
        borderWidth = paramTypedArray.getInt(R.styleable.AvatarView_borderWidth, defaultAttr);
    }

    private Bitmap makeCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            Bitmap localBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(localBitmap);
            localCanvas.drawARGB(0, 0, 0, 0);
            // A white disc is drawn first, then the source bitmap with SRC_IN keeps its pixels
            // only where the disc is, so the corners become transparent; bounds is both source and
            // destination, so pixels map one to one.
            localCanvas.drawCircle(this.radius, this.radius, this.radius, this.circlePaint);
            localCanvas.drawBitmap(bitmap, this.bounds, this.bounds, this.bitmapPaint);
            return localBitmap;
        } catch (OutOfMemoryError localOutOfMemoryError) {
            Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
            return null;
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            Bitmap localBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(localBitmap);
            // The drawable is stretched to size by size whatever its own aspect ratio.
            drawable.setBounds(0, 0, this.size, this.size);
            drawable.draw(localCanvas);
            return localBitmap;
        } catch (OutOfMemoryError localOutOfMemoryError) {
            Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
            return null;
        }
    }

    private void init(Context context, AttributeSet attributeSet) {
        TypedArray typedArray;
        // setDefaults must run first, because defaultAttr is the fallback on both branches.
        setDefaults();
        if (attributeSet != null) {
            typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.AvatarView, 0, 0);
            try {
                readAttributes(typedArray);
            } finally {
                typedArray.recycle();
            }
        } else {
            borderWidth = defaultAttr;
        }
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStyle(Paint.Style.FILL);
        this.circlePaint.setColor(Color.WHITE);
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setColor(this.getResources().getColor(R.color.avatar_bitmap_color));
        this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    private void measure(Canvas canvas) {
        int w = canvas.getHeight();
        int h = canvas.getWidth();
        // For example, a canvas 120 wide and 80 tall gives size 80, offsetX 20, offsetY 0 and
        // radius 40.
        int i = Math.min(h, w);
        this.size = i;
        offsetX = (h - i) / 2;
        offsetY = (w - i) / 2;
        this.radius = this.size / 2;
        this.bounds = new Rect(0, 0, this.size, this.size);
        onSizeChanged();
        // The drawable is fetched only when there is room to draw it; with size 0, onDraw returns
        // right after measuring.
        if (this.size != 0) {
            this.drawable = getDrawable();
        }
    }

    private void setDefaults() {
        defaultAttr = 33;
    }

    /**
     * Called after every measure once size, radius and bounds are set; it does nothing here.
     */
    void onSizeChanged() {
    }


    @Override
    public void onDraw(Canvas canvas) {
        this.measure(canvas);
        if (this.size == 0) {
            return;
        }
        Bitmap bitmap = null;

        if (this.circle) {
            // Circle mode rasterises first and then masks; an out-of-memory in either step yields
            // null and skips drawing.
            bitmap = this.makeCircleBitmap(this.drawableToBitmap(this.drawable));
        } else {
            bitmap = this.drawableToBitmap(this.drawable);
        }
        if (bitmap == null) {
            return;
        }
        canvas.translate(offsetX, offsetY);
        // The white circle is drawn in both modes and shows through only where the bitmap is
        // transparent.
        canvas.drawCircle(this.radius, this.radius, this.radius, this.circlePaint);
        canvas.drawBitmap(bitmap, 0, 0, null);
        this.setDrawingCacheEnabled(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Deprecated

    public void setBorderColor(int paramInt) {
        Log.w(TAG, "setBorderColor: not supported!");
    }


    /**
     * Takes effect on the next onDraw, since this setter does not invalidate.
     */
    public void setCircle(boolean paramBoolean) {
        this.circle = paramBoolean;
    }
}
