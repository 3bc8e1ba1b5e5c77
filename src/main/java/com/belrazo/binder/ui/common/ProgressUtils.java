/*
 * On the first call for an activity, show builds an AlertDialog holding a ProgressBar and a
 * TextView and stores both under that activity in DIALOGS and MESSAGES. Later calls only set the
 * text and show the same dialog again. dismiss removes both entries and dismisses the dialog, so
 * the next show builds a new one.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;
import java.util.WeakHashMap;

import app.dialog.AlertDialogBuilder;

/**
 * A progress dialog with a message over an activity: a spinner that the user cannot cancel. An
 * activity shows at most one; showing again replaces its message.
 */
public final class ProgressUtils {

    private static final Map<Activity, AlertDialog> DIALOGS = new WeakHashMap<>();
    private static final Map<Activity, TextView> MESSAGES = new WeakHashMap<>();

    private ProgressUtils() {
    }

    public static void show(Activity activity, String message) {
        // A null or finishing activity gets no dialog, and nothing is stored for it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = DIALOGS.get(activity);
        if (dialog == null) {
            // 24 dp in pixels; at density 2.0 this gives 48 px, and the cast drops any fraction.
            int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
            LinearLayout content = new LinearLayout(activity);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(padding, padding, padding, padding);
            content.addView(new ProgressBar(activity));
            TextView text = new TextView(activity);
            text.setPaddingRelative(padding, 0, 0, 0);
            content.addView(text);
            dialog = new AlertDialogBuilder(activity).setView(content).setCancelable(false).create();
            DIALOGS.put(activity, dialog);
            MESSAGES.put(activity, text);
        }
        // MESSAGES got its TextView in the same step as DIALOGS, so this lookup finds it whenever
        // the dialog was found.
        MESSAGES.get(activity).setText(message);
        dialog.show();
    }

    public static void dismiss(Activity activity) {
        // A null activity takes nothing from DIALOGS; the MESSAGES.remove below is still allowed,
        // as WeakHashMap accepts null keys.
        AlertDialog dialog = activity == null ? null : DIALOGS.remove(activity);
        MESSAGES.remove(activity);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
