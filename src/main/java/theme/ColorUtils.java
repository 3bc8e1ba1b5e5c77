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

    /** The colour the view's theme sets for attr, as getThemeColor. */
    public static int getColor(View view, int attr) {
        return getThemeColor(view, attr);
    }

    /** The colour the view's theme sets for attr, as getThemeColor. */
    public static int resolveColor(View view, int attr) {
        return getThemeColor(view, attr);
    }

    /** The colour the view's theme sets for attr; defaultColor when the theme sets none. */
    public static int getColorOrDefault(View view, int attr, int defaultColor) {
        return getColor(view.getContext(), attr, defaultColor);
    }

    /** The colour the context's theme sets for attr; defaultColor when the theme sets none. */
    public static int getColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        return value.data;
    }

    /** As getColor(context, attr, defaultColor). */
    public static int resolveColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    /** As getColor(context, attr, defaultColor). */
    public static int resolveColorOrDefault(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    /** True when the colour is light (its luminance is above one half), so dark content reads on it. */
    public static boolean isColorLight(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5;
    }

    /** The colour the context's theme sets for attr; defaultColor when the theme sets none. */
    public static int getThemeColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }
}
