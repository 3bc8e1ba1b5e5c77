package com.belrazo.binder.ui.common;

import android.content.Context;
import android.widget.Toast;

/**
 * The one toast the screens show at a time: a new one replaces the one shown, and it can be
 * taken down before its time.
 */
public final class Toaster {

    private static Toast current;

    private Toaster() {
    }

    public static void show(Context context, CharSequence text) {
        cancelAll();
        if (context == null) {
            return;
        }
        current = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        current.show();
    }

    /** Takes down the toast a screen showed, as the screen goes. */
    public static void cancel(Context context) {
        cancelAll();
    }

    public static void cancelAll() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }
}
