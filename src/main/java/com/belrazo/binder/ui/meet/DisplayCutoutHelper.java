package com.belrazo.binder.ui.meet;

import android.view.WindowManager;

/**
 * Writes a field that exists only from API 28, so every call must sit behind a version check.
 */
public final class DisplayCutoutHelper {
    // callers make sure the device runs API 28 or later
    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
