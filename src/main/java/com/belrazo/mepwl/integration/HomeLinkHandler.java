/*
 * Accepts every link, because canHandle returns true. handle ignores the loaded group and only
 * reports success to the callback when one was given; the callback interface adds onSuccess to the
 * base handler callback.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import app.model2.Group2;
import pending.UriHandler;

import com.belrazo.util.Log;

class HomeLinkHandler extends UriHandler {
    private static final String logTag = "g";
    private final HomeLinkCallback callback;

    @Override
    public boolean canHandle() {
        return true;
    }

    @Override
    public void handle(Group2 home) {
        Log.d(logTag, "handleLink: ");
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public HomeLinkHandler(Uri encodedUri, HomeLinkCallback callback) {
        super(encodedUri);
        Log.d(logTag, "HomeLinkHandler: ");
        this.callback = callback;
    }
    public interface HomeLinkCallback extends UriHandler.UriHandlerCallback {
        void onSuccess();
    }
}
