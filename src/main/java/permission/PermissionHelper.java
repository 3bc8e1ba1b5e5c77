package permission;

import android.Manifest;

import app.interactor.AppContext;
import app.permission.PermissionRequester;

/** Whether the app holds what a page-view clip needs: the camera and the microphone. */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static boolean isPermissionGranted() {
        return PermissionRequester.hasPermission(AppContext.getAppContext(), Manifest.permission.CAMERA)
                && PermissionRequester.hasPermission(AppContext.getAppContext(), Manifest.permission.RECORD_AUDIO);
    }
}
