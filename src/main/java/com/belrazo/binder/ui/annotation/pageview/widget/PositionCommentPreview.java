package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The page preview of a position comment: the page image, turned by the page's rotation and
 * fitted into the view, with the comment's numbered marker at its position on the page. The
 * position is in page coordinates (the page's width and height); a page size of 0 falls back to
 * the image's size.
 */
public class PositionCommentPreview extends View {

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix pageMatrix = new Matrix();
    private final Matrix imageMatrix = new Matrix();
    private final float markerRadius;
    private Bitmap image;
    private int number;
    private int pageWidth;
    private int pageHeight;
    private int positionX;
    private int positionY;
    private long rotation;

    public PositionCommentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        markerRadius = 12 * density;
        markerPaint.setColor(0xFFE53935);
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(12 * density);
        numberPaint.setFakeBoldText(true);
    }

    public void setPreviewImage(Bitmap bitmap, int number, int pageWidth, int pageHeight, int x, int y, long rotation) {
        this.image = bitmap;
        this.number = number;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.positionX = x;
        this.positionY = y;
        this.rotation = rotation;
        invalidate();
    }

    /** Shows the image stored at path, decoded no larger than the view needs. */
    public void setPreviewPath(String path, int number, int pageWidth, int pageHeight, int x, int y, long rotation) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int target = Math.max(1, Math.max(getWidth(), getHeight()));
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= target && bounds.outHeight / (sample * 2) >= target) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        setPreviewImage(BitmapFactory.decodeFile(path, options), number, pageWidth, pageHeight, x, y, rotation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float pw = pageWidth > 0 ? pageWidth : image.getWidth();
        float ph = pageHeight > 0 ? pageHeight : image.getHeight();
        boolean sideways = Math.abs(rotation % 180) == 90;
        float shownWidth = sideways ? ph : pw;
        float shownHeight = sideways ? pw : ph;
        float scale = Math.min(getWidth() / shownWidth, getHeight() / shownHeight);
        // Page coordinates to view coordinates: centre the page, turn it, fit it, centre it in
        // the view.
        pageMatrix.reset();
        pageMatrix.postTranslate(-pw / 2f, -ph / 2f);
        pageMatrix.postRotate(rotation);
        pageMatrix.postScale(scale, scale);
        pageMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        imageMatrix.reset();
        imageMatrix.postScale(pw / image.getWidth(), ph / image.getHeight());
        imageMatrix.postConcat(pageMatrix);
        canvas.drawBitmap(image, imageMatrix, imagePaint);

        float[] point = {positionX, positionY};
        pageMatrix.mapPoints(point);
        canvas.drawCircle(point[0], point[1], markerRadius, markerPaint);
        float baseline = point[1] - (numberPaint.descent() + numberPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(number), point[0], baseline, numberPaint);
    }
}
