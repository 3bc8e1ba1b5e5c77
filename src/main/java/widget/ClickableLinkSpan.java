package widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable run of text in a colour of its own (0 keeps the text colour), without underline;
 * a tap goes to its listener with the span.
 */
public class ClickableLinkSpan extends ClickableSpan {

    /** Hears taps on the span. */
    public interface OnLinkClickListener {
        void onLinkClick(View view, ClickableLinkSpan span);
    }

    private final int color;
    private final OnLinkClickListener listener;

    public ClickableLinkSpan(int color, OnLinkClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClick(widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (color != 0) {
            ds.setColor(color);
        }
        ds.setUnderlineText(false);
    }
}
