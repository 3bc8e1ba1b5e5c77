/*
 * A URLSpan that draws its link text in the theme's linkColor attribute, falling back to 0 when
 * the attribute is missing, with no underline; clicks behave as in URLSpan.
 */
package app.util;

import app.res.R;
import com.google.android.material.color.MaterialColors;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class ColoredUrlSpan extends URLSpan {
    private Context context;

    public ColoredUrlSpan(String url, Context cx) {
        super(url);
        context = cx;
    }

    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(MaterialColors.getColor(context, R.attr.linkColor, 0));
        textPaint.setUnderlineText(false);
    }
}
