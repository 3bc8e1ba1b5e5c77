package com.belrazo.binder.ui.common;

import app.media2.PreferenceStore;
import app.res.MEPClient;

/**
 * Unsent texts kept between runs under a key of the caller's (a chat's draft message), in the
 * app's preferences.
 */
public final class DraftStore {

    private DraftStore() {
    }

    public static String getString(String key, String defaultValue) {
        return PreferenceStore.get(MEPClient.getAppContext(), key, defaultValue);
    }

    public static void putString(String key, String value) {
        PreferenceStore.put(MEPClient.getAppContext(), key, value);
    }

    public static void remove(String key) {
        PreferenceStore.remove(MEPClient.getAppContext(), key);
    }
}
