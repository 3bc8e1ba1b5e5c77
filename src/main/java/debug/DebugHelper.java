package debug;

import android.app.Activity;

import app.dialog.AlertDialogBuilder;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * The build information shown on a long press of the login page's logo: version name and build
 * number.
 */
public final class DebugHelper {

    private DebugHelper() {
    }

    public static void showDebugInfo(Activity activity) {
        if (activity == null) {
            return;
        }
        String versionName;
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        new AlertDialogBuilder(activity)
                .setMessage(DialogUtils.formatVersionName(activity, versionName) + " (" + DialogUtils.getBuildNumber(activity) + ")")
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
