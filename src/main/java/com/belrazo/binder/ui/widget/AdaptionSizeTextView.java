/*
 * Text view that shrinks its font until the whole text, measured as one line, fits its content
 * width, stepping down one pixel at a time to a floor of 15 px. The size captured at construction
 * is restored whenever the text changes. Fitting runs after every draw, so an adjusted size shows
 * on a later draw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AdaptionSizeTextView extends AppCompatTextView {

    private float textSize;
    private Paint textPaint;
    private CharSequence lastText;
    private float originalTextSize;

    public AdaptionSizeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        saveOriginalTextSize();
    }

    private void saveOriginalTextSize() {
        originalTextSize = super.getTextSize();
    }

    private void fitTextToWidth(String text, int textWidth) {
        if (text == null || textWidth <= 0) {
            return;
        }
        textPaint = new Paint();
        textPaint.set(super.getPaint());
        int width = super.getWidth() - super.getPaddingLeft() - super.getPaddingRight();
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        int textWidthF = rect.width();
        textSize = super.getTextSize();
        // The loop stops once the text leaves at least 10 px spare, or at size 15. For example,
        // with a content width of 200 and text 260 px wide at 40 px, it shrinks until the text is
        // at most 190 px wide or the size reaches 15.
        while (textWidthF > (width - 10) && textSize > 15.0f) {
            textSize -= 1.0f;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), rect);
            textWidthF = rect.width();
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.equals(lastText, getText())) {
            lastText = getText();
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }
        fitTextToWidth(lastText.toString(), super.getWidth());
    }
}
