package app.util;

import android.app.Activity;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Hands a screen the heights of the system bars over and under its window.
 */
public final class WindowInsetsUtils {

    /** Told the top and the bottom system bar insets, in pixels. */
    public interface InsetsListener {
        void onInsets(int top, int bottom);
    }

    private WindowInsetsUtils() {
    }

    public static void setInsetsListener(Activity activity, InsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(), (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            listener.onInsets(bars.top, bars.bottom);
            return insets;
        });
    }
}
