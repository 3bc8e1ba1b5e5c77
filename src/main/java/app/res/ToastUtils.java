package app.res;

import android.content.Context;
import android.widget.Toast;

import app.interactor.AppContext;

/**
 * Shows a plain toast: the duration is Toast's (0 short, 1 long), and a null context falls back to
 * the application's.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(CharSequence text, long duration, Context context) {
        Context ctx = context != null ? context : AppContext.getApplication();
        Toast.makeText(ctx, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** Shows the text in a short toast. */
    public static void show(Context context, CharSequence text) {
        showToast(text, 0L, context);
    }
}
