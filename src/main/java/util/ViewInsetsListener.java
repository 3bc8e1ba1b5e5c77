package util;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Hears the system-bar (and keyboard) insets of a screen's window: the top and the bottom inset,
 * each time they change.
 */
public interface ViewInsetsListener {

    void onInsetsChanged(int topInset, int bottomInset);

    /** Listens on the activity's window content and asks for the insets once. */
    static void observe(Activity activity, ViewInsetsListener listener) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null || listener == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            listener.onInsetsChanged(bars.top, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(content);
    }
}
