package text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text with an outline: the text is drawn once as a stroke in the stroke colour and width, then
 * filled in the font colour on top. A null font colour keeps the view's own text colour; a null
 * stroke colour draws no outline.
 */
@SuppressLint("ViewConstructor")
public class StrokeTextView extends AppCompatTextView {

    private final Integer strokeColor;
    private final float strokeWidth;

    public StrokeTextView(Context context, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {
        super(context);
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        if (typeface != null) {
            setTypeface(typeface);
        }
        if (fontColor != null) {
            setTextColor(fontColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (strokeColor != null && strokeWidth > 0 && layout != null) {
            // The outline is drawn from the text's layout with the view's own paint, which
            // super.onDraw then resets to the fill colour.
            TextPaint paint = getPaint();
            int color = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
