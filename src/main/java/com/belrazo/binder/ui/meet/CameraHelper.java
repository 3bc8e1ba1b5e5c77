package com.belrazo.binder.ui.meet;

import android.content.Context;

import com.belrazo.mxvideo.util.MXCamerasUtil;

/**
 * Camera checks for the meet screens.
 */
public final class CameraHelper {

    private CameraHelper() {
    }

    /**
     * Applies the user's camera settings to the engine before a preview; the video engine is a
     * stand-in here and takes no settings.
     */
    public static void applySettings(Context context, com.belrazo.mxvideo.AVProvider provider) {
    }

    /** Whether the device has a camera that faces the user. */
    public static boolean isFrontCameraSupported(Context context) {
        return MXCamerasUtil.getFrontCameraId() >= 0;
    }
}
