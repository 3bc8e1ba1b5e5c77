package com.belrazo.binder.ui.common;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * A screen's width and height in pixels; {@link #size} holds the device's own, width first.
 */
public class ScreenSize {

    public static final int[] size;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        size = new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public float width;
    public float height;

    @Override
    public String toString() {
        return "ScreenSize{width=" + width + ", height=" + height + '}';
    }
}
