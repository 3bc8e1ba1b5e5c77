/*
 * Stand-in for androidx.browser (Custom Tabs), which the package registries reachable here don't
 * serve. Only the members the app calls, written from its callers: a VIEW intent that carries the
 * tab options as extras.
 */
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {

    public static final int SHARE_STATE_DEFAULT = 0;
    public static final int SHARE_STATE_ON = 1;
    public static final int SHARE_STATE_OFF = 2;

    static final String EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE";

    /** The intent that opens the tab; callers may set its package. */
    public final Intent intent;

    CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /** Opens the url with this intent. */
    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final class Builder {
        private int shareState = SHARE_STATE_DEFAULT;

        public Builder setShareState(int shareState) {
            this.shareState = shareState;
            return this;
        }

        public CustomTabsIntent build() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(EXTRA_SHARE_STATE, shareState);
            return new CustomTabsIntent(intent);
        }
    }
}
