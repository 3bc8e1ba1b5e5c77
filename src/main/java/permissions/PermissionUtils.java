package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The notification permission (API 33 and up) that a link opened in the app asks for: "local" for
 * the notifications the signed-in app posts itself, "remote" for the pushed ones that bring a
 * signed-out user back. Below API 33 notifications need no permission and both read as granted.
 */
public final class PermissionUtils {

    private static final int REQUEST_LOCAL = 20230;
    private static final int REQUEST_REMOTE = 20231;

    private PermissionUtils() {
    }

    private static boolean hasNotificationPermission(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void requestNotificationPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        }
    }

    public static boolean hasLocalPermission(Activity activity) {
        return hasNotificationPermission(activity);
    }

    public static void requestLocalPermission(Activity activity) {
        requestNotificationPermission(activity, REQUEST_LOCAL);
    }

    public static boolean hasRemotePermission(Activity activity) {
        return hasNotificationPermission(activity);
    }

    public static void requestRemotePermission(Activity activity) {
        requestNotificationPermission(activity, REQUEST_REMOTE);
    }
}
