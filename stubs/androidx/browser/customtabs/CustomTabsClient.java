/*
 * Stand-in for androidx.browser (Custom Tabs), which the package registries reachable here don't
 * serve. Only the members the app calls, written from its callers.
 */
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class CustomTabsClient {

    /** The action a browser's Custom Tabs service answers to. */
    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private CustomTabsClient() {
    }

    /**
     * The first of the given packages that provides a Custom Tabs service, or null when none
     * does.
     */
    public static String getPackageName(Context context, List<String> packages) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : packages) {
            Intent service = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
            List<ResolveInfo> services = pm.queryIntentServices(service, 0);
            if (services != null && !services.isEmpty()) {
                return packageName;
            }
        }
        return null;
    }
}
