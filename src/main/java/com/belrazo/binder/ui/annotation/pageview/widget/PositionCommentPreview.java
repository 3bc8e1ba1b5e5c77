package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The preview of a position comment: the page's image with a marker where the comment sits. The
 * position is in page units (x of the page's width, y of its height); the page's rotation in
 * degrees turns the image and the marker with it.
 */
public class PositionCommentPreview extends AppCompatImageView {

    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageWidth;
    private int pageHeight;
    private int positionX;
    private int positionY;

    public PositionCommentPreview(Context context) {
        this(context, null);
    }

    public PositionCommentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        markerPaint.setColor(Color.parseColor("#FFE53935"));
    }

    /** Shows the bitmap as the page, with the marker at (x, y); the label is the comment's tag. */
    public void setImagePreview(Bitmap bitmap, long label, int pageWidth, int pageHeight, int x, int y, long rotation) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.positionX = x;
        this.positionY = y;
        setRotation(rotation % 360);
        setImageBitmap(bitmap);
        invalidate();
    }

    /** Same as setImagePreview, with the page image read from a local path. */
    public void setImagePreviewUrl(String path, long label, int pageWidth, int pageHeight, int x, int y, long rotation) {
        setImagePreview(path == null ? null : BitmapFactory.decodeFile(path), label, pageWidth, pageHeight, x, y, rotation);
    }

    public void setPreviewImage(Bitmap bitmap, long label, int pageWidth, int pageHeight, int x, int y, long rotation) {
        setImagePreview(bitmap, label, pageWidth, pageHeight, x, y, rotation);
    }

    public void setPreviewPath(String path, long label, int pageWidth, int pageHeight, int x, int y, long rotation) {
        setImagePreviewUrl(path, label, pageWidth, pageHeight, x, y, rotation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageWidth <= 0 || pageHeight <= 0) {
            return;
        }
        float cx = getWidth() * (positionX / (float) pageWidth);
        float cy = getHeight() * (positionY / (float) pageHeight);
        canvas.drawCircle(cx, cy, 6f * getResources().getDisplayMetrics().density, markerPaint);
    }
}
