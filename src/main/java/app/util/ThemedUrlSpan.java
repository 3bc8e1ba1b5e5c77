/*
 * A URLSpan coloured from app colour resources for dark or light mode, with no underline.
 * setHighlighted toggles an optional background highlight. The dark palette applies only when dark
 * mode is reported and the device runs Android 10 or later; in every other case the light palette
 * is used.
 */
package app.util;

import app.interactor.AppContext;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class ThemedUrlSpan extends URLSpan {
    /**
     * Read during updateDrawState, so a change only shows once the text is drawn again.
     */
    private boolean highlighted;

    public ThemedUrlSpan(String url) {
        super(url);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
    }

    public void updateDrawState(TextPaint textPaint) {
        if (DialogUtils.isDarkMode(AppContext.getAppContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Is dark mode
            if (highlighted) {
                // When not highlighted, bgColor is left untouched rather than cleared.
                textPaint.bgColor = AppContext.getColor(R.color.linkHighlightDark);
            }
            textPaint.setColor(AppContext.getColor(R.color.linkDark));
        } else {
            // Is light mode
            if (highlighted) {
                textPaint.bgColor = AppContext.getColor(R.color.linkHighlightLight);
            }
            textPaint.setColor(AppContext.getColor(R.color.linkLight));
        }

        textPaint.setUnderlineText(false);
    }
}
