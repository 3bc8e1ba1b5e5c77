/*
 * Queued action that shows the password-sent message as a long snackbar on the content view of the
 * activity it runs with, or does nothing without one; SetNewPasswordActivity queues it after a
 * successful token-based reset, then finishes.
 */
package com.belrazo.mepsdk.profile.password;

import app.res.R;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.media2.PendingAction;
import app.media2.SnackbarUtils;

class ShowSnackbarOnSuccess extends PendingAction {
    final SetNewPasswordActivity activity;

    ShowSnackbarOnSuccess(SetNewPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        SnackbarUtils.showSnackbarFromResId(root, R.string.mepsdk_password_reset_password_sent, Snackbar.LENGTH_LONG);
    }
}
