package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap helpers for stamps: a scanned or photographed stamp keeps its ink and loses its paper.
 */
public final class BitMapUtils {

    /** Pixels at least this bright (average of red, green and blue) count as background. */
    private static final int BRIGHTNESS_THRESHOLD = 200;

    private BitMapUtils() {
    }

    /**
     * Returns a mutable ARGB copy of the bitmap in which every pixel of high brightness is fully
     * transparent; the other pixels keep their colour.
     */
    public static Bitmap makeHighBrightnessPixelsTransparent(Bitmap bitmap) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int brightness = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
            if (brightness >= BRIGHTNESS_THRESHOLD) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
