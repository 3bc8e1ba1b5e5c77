package app.meet;

import android.app.Activity;

import androidx.core.view.ViewCompat;

import app.interactor.AppContext;

/**
 * Layout help for the screens that lay out around the current one's content.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /** Asks the current screen's views to apply the window insets again, after its content moved. */
    public static void refresh() {
        Activity activity = AppContext.getCurrentActivity();
        if (activity != null && activity.getWindow() != null) {
            ViewCompat.requestApplyInsets(activity.getWindow().getDecorView());
        }
    }
}
