package theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.color.MaterialColors;

/**
 * Colours that the current theme gives to an attribute.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour the view's theme sets for attr; 0 (transparent) when the theme sets none. */
    public static int getThemeColor(View view, int attr) {
        TypedValue value = new TypedValue();
        if (!view.getContext().getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.data;
    }

    /** The colour the context's theme sets for attr; defaultValue when the theme sets none. */
    public static int getColor(Context context, int attr, int defaultValue) {
        return MaterialColors.getColor(context, attr, defaultValue);
    }
}
