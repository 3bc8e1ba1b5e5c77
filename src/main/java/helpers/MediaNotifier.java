package helpers;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/** Tells the user about a media action: the title, and the text under it where there is one. */
public final class MediaNotifier {

    private MediaNotifier() {
    }

    public static void show(Context context, String title, String text) {
        if (context == null) {
            return;
        }
        String message = TextUtils.isEmpty(text) ? title : (TextUtils.isEmpty(title) ? text : title + "\n" + text);
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
