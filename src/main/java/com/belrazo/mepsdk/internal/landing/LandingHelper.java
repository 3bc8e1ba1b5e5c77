package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.res.MEPClient;

/**
 * The landing part of the home page: tells whether the home screen was opened by the app itself
 * (its own sign-in or screens) or by another app, and runs the new-chat button, which opens the
 * new-chat screen unless a callback takes the tap.
 */
public class LandingHelper {

    /** Takes the tap on the new-chat button in place of the new-chat screen. */
    public interface LandingCallback {
        void onNewChatClicked();
    }

    private final Activity activity;
    private LandingCallback callback;
    private boolean launchedFromApp;

    public LandingHelper(Activity activity, View root) {
        this.activity = activity;
    }

    /** Reads who opened the screen: no referrer, or this app's, is the app itself. */
    public void setup() {
        Uri referrer = activity.getReferrer();
        launchedFromApp = referrer == null || activity.getPackageName().equals(referrer.getHost());
    }

    public boolean isLaunchedFromApp() {
        return launchedFromApp;
    }

    public void setCallback(LandingCallback callback) {
        this.callback = callback;
    }

    public void bindFab(FloatingActionButton fab) {
        if (fab == null) {
            return;
        }
        fab.setOnClickListener(v -> {
            if (callback != null) {
                callback.onNewChatClicked();
            } else {
                MEPClient.createFlowConversation(activity, null);
            }
        });
    }
}
