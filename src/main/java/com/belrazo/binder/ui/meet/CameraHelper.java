package com.belrazo.binder.ui.meet;

import android.content.Context;

import com.belrazo.mxvideo.util.MXCamerasUtil;

/**
 * Camera checks for the meet screens.
 */
public final class CameraHelper {

    private CameraHelper() {
    }

    /** Whether the device has a camera that faces the user. */
    public static boolean isFrontCameraSupported(Context context) {
        return MXCamerasUtil.getFrontCameraId() >= 0;
    }
}
