/*
 * Sets a gradient drawable's stroke from a color state list on API 21 and later. Older versions
 * get only its default color, so the stroke color no longer changes with state.
 */
package app.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

public class DrawableUtils {

    public static void setStrokeCompat(GradientDrawable drawable, int width, ColorStateList color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setStroke(width, color);
        } else {
            drawable.setStroke(width, color.getDefaultColor());
        }
    }
}
