package pie.data;

import android.content.res.Resources;

/**
 * Unit conversions for the chart code.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Density-independent pixels to pixels on this device's screen.
     */
    public static float toPixels(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
