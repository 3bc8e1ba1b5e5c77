/*
 * Opens the platform SMS flow with a prefilled message, either addressed to one number or as a
 * plain-text share.
 */
package app.media2;

import app.interactor.AppContext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

public class SmsSender {

    public static void sendSms(Context context, String msg) {
        sendSmsTo(context, msg, null);
    }

    // toNumber -- recipient phone number; when empty, the text is shared via the default SMS app
    public static void sendSmsTo(Context context, String msg, String toNumber) {
        Intent _p;
        if (!TextUtils.isEmpty(toNumber)) {
            // An smsto: URI with the sms_body extra targets the given number in a messaging app.
            Uri uri = Uri.parse("smsto:" + toNumber);
            _p = new Intent(Intent.ACTION_SENDTO, uri);
            _p.putExtra("sms_body", msg);
        } else {
            // When a default SMS app exists the share goes straight to it; when pack is null the
            // system resolves any app that accepts text/plain.
            String pack = Telephony.Sms.getDefaultSmsPackage(AppContext.getAppContext());
            _p = new Intent(Intent.ACTION_SEND);
            _p.setType("text/plain");
            _p.putExtra(Intent.EXTRA_TEXT, msg);
            if (pack != null) {
                _p.setPackage(pack);
            }
        }
        // Needed because the given context may not be an Activity.
        _p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(_p);
    }

}
