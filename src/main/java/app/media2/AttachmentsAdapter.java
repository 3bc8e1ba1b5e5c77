package app.media2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.UiUtils;

/**
 * Writes to an org's support: an email to the address, with the subject and text when given, in
 * an email app.
 */
public final class AttachmentsAdapter {

    private AttachmentsAdapter() {
    }

    public static void openSupportEmail(Activity activity, String email, String subject, String body) {
        if (activity == null || TextUtils.isEmpty(email)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (UiUtils.canResolveIntent(activity, intent)) {
            activity.startActivity(intent);
        }
    }
}
