package page;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The "+N more" label at the end of a shortened name list in a chat event: drawn in the given
 * colour without an underline, and handing a tap on it to its listener.
 */
public class MoreNamesSpan extends ClickableSpan {

    /** Hears a tap on the label. */
    public interface OnClickListener {
        void onClick(View widget, MoreNamesSpan span);
    }

    private final int color;
    private final OnClickListener listener;

    public MoreNamesSpan(int color, OnClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
