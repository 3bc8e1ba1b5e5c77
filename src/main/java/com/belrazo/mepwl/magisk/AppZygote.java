/*
 * Loads the native magisk_detector library once in the app zygote, before app processes are forked
 * from it.
 */
package com.belrazo.mepwl.magisk;

import android.app.ZygotePreload;
import android.content.pm.ApplicationInfo;

public class AppZygote implements ZygotePreload {
    @Override
    public void doPreload(ApplicationInfo appInfo) {
        System.loadLibrary("magisk_detector");
    }
}
