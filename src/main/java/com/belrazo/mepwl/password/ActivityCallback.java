/*
 * A queued action that, when run against an activity, shows the More_information_needed string in
 * a long snackbar on that activity's content view.
 */
package com.belrazo.mepwl.password;

import android.app.Activity;
import android.view.View;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;

import app.media2.PendingAction;
import app.media2.SnackbarUtils;

class ActivityCallback extends PendingAction {
    final ForgotPasswordActivity activity;

    ActivityCallback(ForgotPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        // If the content view is missing, no message is shown.
        if (view == null) {
            return;
        }
        SnackbarUtils.showSnackbarFromResId(view, R.string.More_information_needed, Snackbar.LENGTH_LONG);
    }
}
