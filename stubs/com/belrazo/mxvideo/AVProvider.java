/*
 * Stand-in for the device's audio/video engine (camera capture and preview can't be had here):
 * there is one instance at a time, and a camera preview fails with NO_ENGINE, so the screens fall
 * back to showing the user's cover.
 */
package com.belrazo.mxvideo;

import android.content.Context;

import com.belrazo.meetsdk.RenderViewGroup;

public final class AVProvider {

    /** Why the engine failed. */
    public enum AVErrorCode {
        NO_ENGINE,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD,
        INVALID_PARAM,
        INTERNAL,
        ERR_VIDEO_NO_DEVICE,
        INTERNAL_SERVER,
        TIMEOUT_JOINSERVER
    }

    /** Told when the engine fails a request. */
    public interface Callback {
        void onError(AVErrorCode code);
    }

    private static AVProvider instance;

    private AVProvider() {
    }

    /** The engine instance, created on first use; the callback (may be null) hears its failures. */
    public static synchronized AVProvider getInstance(Context context, Callback callback) {
        if (instance == null) {
            instance = new AVProvider();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    /** Previews the camera of the id in the view; without an engine this always fails. */
    public void previewCamera(int cameraId, RenderViewGroup view, Callback callback) {
        if (callback != null) {
            callback.onError(AVErrorCode.NO_ENGINE);
        }
        throw new IllegalStateException("No audio/video engine for the camera preview");
    }

    /** Stops the preview in the view; nothing runs without an engine. */
    public void stopPreviewCamera(RenderViewGroup view, Callback callback) {
    }
}
