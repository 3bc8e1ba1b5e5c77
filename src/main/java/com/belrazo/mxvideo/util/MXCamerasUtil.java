package com.belrazo.mxvideo.util;

import android.hardware.Camera;

/**
 * Looks up the device's cameras.
 */
public final class MXCamerasUtil {

    private MXCamerasUtil() {
    }

    /** The id of the first camera that faces the user, or -1 when the device has none. */
    @SuppressWarnings("deprecation")
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }
}
