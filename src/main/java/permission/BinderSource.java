package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a fragment's user for runtime permissions and runs the caller's action once all of them
 * are granted (the fragment passes its onRequestPermissionsResult on to handlePermissionResult).
 */
public final class BinderSource {

    /** Run with the request code once every permission asked for is granted. */
    public interface Callback {
        void onGranted(int requestCode);
    }

    /** The answer to a request made through a PermissionRequester. */
    public interface PermissionCallback extends app.permission.PermissionRequester.Callback {
    }

    /** Whether the permission is granted already. */
    public static boolean checkPermission(android.content.Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private final Fragment owner;
    private int pendingCode = -1;
    private Callback pendingCallback;

    private BinderSource(Fragment owner) {
        this.owner = owner;
    }

    public static BinderSource from(Fragment owner) {
        return new BinderSource(owner);
    }

    /** Runs the callback at once when everything is granted; else asks the user through the owner. */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, Callback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(requestCode);
            return;
        }
        pendingCode = requestCode;
        pendingCallback = callback;
        owner.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /** Runs the pending callback when the user granted every permission of that request. */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != pendingCode || pendingCallback == null) {
            return;
        }
        Callback callback = pendingCallback;
        pendingCallback = null;
        pendingCode = -1;
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onGranted(requestCode);
    }
}
