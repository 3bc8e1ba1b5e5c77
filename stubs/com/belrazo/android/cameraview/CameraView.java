package com.belrazo.android.cameraview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the camera preview view (the device's camera can't be had here): it keeps which
 * camera faces the user and whether the preview runs, and shows an empty frame.
 */
public class CameraView extends FrameLayout {
    private int facing;

    public CameraView(Context context) {
        super(context);
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void start() {
    }

    public void stop() {
    }

}
