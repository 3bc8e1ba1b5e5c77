/*
 * Text span that puts a given typeface on the paint for both drawing and measuring, so measured
 * widths match what is drawn. It also fakes any bold or italic that the paint's previous style had
 * but the new typeface lacks.
 */
package app.media2;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class BoldTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public BoldTypefaceSpan(Typeface typeface) {
        if (typeface == null) {
            throw new IllegalArgumentException("typeface is null");
        }
        this.typeface = typeface;
    }

    private void applyTypeface(Paint p) {
        Typeface oldTf = p.getTypeface();
        int oldStyle = oldTf != null ? oldTf.getStyle() : 0;

        // These are the style bits the old style has and the new typeface lacks. An old
        // BOLD_ITALIC paint with a BOLD typeface leaves ITALIC, so only the skew is faked.
        int fakeStyle = oldStyle & ~typeface.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) p.setFakeBoldText(true);
        if ((fakeStyle & Typeface.ITALIC) != 0) p.setTextSkewX(-0.25f);

        p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        applyTypeface(p);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        applyTypeface(p);
    }
}
