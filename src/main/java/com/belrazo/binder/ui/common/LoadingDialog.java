package com.belrazo.binder.ui.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one blocking "loading" dialog of the app: show puts it over the given screen (replacing one
 * already shown), dismiss takes it away.
 */
public final class LoadingDialog {

    private static ProgressDialog dialog;

    private LoadingDialog() {
    }

    public static void show(Context context) {
        dismiss();
        if (context == null) {
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
