package runtime;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks an activity's user for the storage permission that reading shared files needs, and hands
 * the answer to the caller's callback (the owner passes its onRequestPermissionsResult on to
 * handlePermissionsResult).
 */
public final class BinderSource<T> {

    /** The answer to one request. */
    public interface PermissionCallback {
        void onAllPermissionsGranted(int requestCode);

        void onAnyPermissionDenied(int requestCode, boolean needRationale);
    }

    private final T owner;
    private final boolean enabled;
    private int pendingCode = -1;
    private PermissionCallback pendingCallback;
    private Activity pendingActivity;

    private BinderSource(T owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    public static <T> BinderSource<T> create(T owner, boolean enabled) {
        return new BinderSource<>(owner, enabled);
    }

    /** The storage permissions this release needs for reading shared files (none from API 33). */
    static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[0];
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Reports at once when everything is granted (or the helper is off); else asks the user.
     */
    public void requestPermissions(Activity activity, int requestCode, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        if (enabled) {
            for (String permission : storagePermissions()) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onAllPermissionsGranted(requestCode);
            return;
        }
        pendingCode = requestCode;
        pendingCallback = callback;
        pendingActivity = activity;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * Asks for the permissions of the action with this request code (PermissionRequester's codes)
     * and runs the callback once all are granted.
     */
    public void requestPermission(android.content.Context context, int requestCode, app.permission.PermissionRequester.Callback callback) {
        if (context instanceof androidx.fragment.app.FragmentActivity) {
            app.permission.PermissionRequester.requestPermission((androidx.fragment.app.FragmentActivity) context, requestCode, callback);
        }
    }

    /** As requestPermission. */
    public void request(android.content.Context context, int requestCode, app.permission.PermissionRequester.Callback callback) {
        requestPermission(context, requestCode, callback);
    }

    /**
     * Asks the activity's user for the permissions not yet granted, under the request code; the
     * answer goes to the activity's onRequestPermissionsResult. With all granted already, the
     * callback runs at once.
     */
    public void request(Activity activity, String[] permissions, int requestCode, app.permission.PermissionRequester.Callback callback) {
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
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * Asks the owner fragment's user for the permissions not yet granted, under the request code;
     * the owner hands the answer to handlePermissionsResult. With all granted already, the
     * callback hears so at once; an owner that is no fragment can't ask, so it hears a denial.
     */
    public void request(android.content.Context context, String[] permissions, int requestCode, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onAllPermissionsGranted(requestCode);
            return;
        }
        if (!(owner instanceof androidx.fragment.app.Fragment)) {
            callback.onAnyPermissionDenied(requestCode, false);
            return;
        }
        androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) owner;
        pendingCode = requestCode;
        pendingCallback = callback;
        pendingActivity = fragment.getActivity();
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /** Hands the user's answer for the pending request to its callback. */
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != pendingCode || pendingCallback == null) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        Activity activity = pendingActivity;
        pendingCallback = null;
        pendingActivity = null;
        pendingCode = -1;
        if (grantResults.length == 0) {
            callback.onAnyPermissionDenied(requestCode, false);
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                boolean rationale = activity != null
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                callback.onAnyPermissionDenied(requestCode, rationale);
                return;
            }
        }
        callback.onAllPermissionsGranted(requestCode);
    }
}
