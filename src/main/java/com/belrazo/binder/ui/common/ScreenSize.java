package com.belrazo.binder.ui.common;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * A screen's width and height in pixels; {@link #size} holds the device's own, width first.
 */
public class ScreenSize {

    public static final int[] size;

    /** The type badges' colours, one per service request type in turn. */
    public static final String[] colors = {"#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#E53935", "#00897B"};

    /** The same table as colors. */
    public static final String[] badgeColors = colors;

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
