package app.util;

import app.res.R;
import app.theme.ColorUtils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class ColoredUrlSpan extends URLSpan {
    private Context context;

    public ColoredUrlSpan(String url, Context cx) {
        super(url);
        context = cx;
    }

    /**
     * Link color comes from a theme attribute, with 0 passed as the fallback. Underline is turned
     * off.
     */
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(ColorUtils.resolveColor(context, R.attr.linkColor, 0));
        textPaint.setUnderlineText(false);
    }
}
