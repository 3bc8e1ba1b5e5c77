package app.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the user for the runtime permissions that an action needs, the action named by its request
 * code (20130 contacts, 20140 binder clip, 20150-20152 files, photos and videos, 20170 and 20171
 * taking a photo or a video, 20180 location, 20290 scanning), and runs the caller's callback with
 * that code once all of them are granted. A denied request runs nothing.
 */
public final class PermissionRequester {

    /** Run with the request code once every permission of the request is granted. */
    public interface Callback {
        void onGranted(int requestCode);
    }

    private PermissionRequester() {
    }

    /** The permissions the action of this request code needs on this release. */
    static String[] permissionsFor(int requestCode) {
        List<String> list = new ArrayList<>();
        switch (requestCode) {
            case 20130:
                list.add(Manifest.permission.READ_CONTACTS);
                break;
            case 20140:
            case 20171:
            case 20190:
                list.add(Manifest.permission.CAMERA);
                list.add(Manifest.permission.RECORD_AUDIO);
                break;
            case 20170:
            case 20210:
            case 20290:
                list.add(Manifest.permission.CAMERA);
                break;
            case 20180:
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case 20150:
            case 20151:
            case 20152:
            case 20160:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                break;
            default:
                break;
        }
        return list.toArray(new String[0]);
    }

    /** Whether the user has granted the permission to the app. */
    public static boolean hasPermission(@NonNull android.content.Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the callback at once when everything is granted; else asks the user through a
     * fragment without a view that is added to the activity for the time of the request.
     */
    public static void requestPermission(@NonNull FragmentActivity activity, int requestCode, @NonNull Callback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissionsFor(requestCode)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(requestCode);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.requestCode = requestCode;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "permission_request_" + requestCode)
                .commitAllowingStateLoss();
    }

    /** Launches one request when created and removes itself when the user has answered. */
    public static final class RequestFragment extends Fragment {
        String[] permissions;
        int requestCode;
        Callback callback;

        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onAnswer);

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated without its request (the callback is gone with the old process).
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            launcher.launch(permissions);
        }

        private void onAnswer(Map<String, Boolean> granted) {
            boolean all = !granted.isEmpty();
            for (Boolean value : granted.values()) {
                all &= Boolean.TRUE.equals(value);
            }
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (all && callback != null) {
                callback.onGranted(requestCode);
            }
        }
    }
}
