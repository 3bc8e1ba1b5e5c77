/*
 * Stand-in for the camera helper of the meeting engine's video part (the engine can't be had
 * here): it finds the front camera through the platform's camera API.
 */
package com.belrazo.mxvideo.util;

import android.hardware.Camera;

public final class MXCamerasUtil {

    private MXCamerasUtil() {
    }

    /** The id of the first front-facing camera, or -1 when the device has none. */
    @SuppressWarnings("deprecation")
    public static int getFrontCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }
}
