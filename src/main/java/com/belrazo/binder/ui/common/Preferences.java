package com.belrazo.binder.ui.common;

import app.media2.PreferenceStore;
import app.res.MEPClient;

/**
 * Flags the screens keep between runs, in the app's preferences.
 */
public final class Preferences {

    private Preferences() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceStore.get(MEPClient.getAppContext(), key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        PreferenceStore.put(MEPClient.getAppContext(), key, value);
    }
}
