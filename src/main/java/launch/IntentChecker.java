package launch;

import android.content.Intent;

import app.util.ClipboardUriHandler;

/**
 * Decides whether an intent that started the login activity carries a link the host app is told
 * of: a meeting link (join or view, see ClipboardUriHandler.parseAction).
 */
public final class IntentChecker {

    private IntentChecker() {
    }

    public static boolean shouldHandle(Intent intent) {
        return intent != null
                && ClipboardUriHandler.parseAction(intent.getData()) != ClipboardUriHandler.UriAction.NONE;
    }
}
