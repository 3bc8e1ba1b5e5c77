package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * The one progress dialog the screens show while a request runs: shown over a screen
 * (init, show, showProgress, showLoading), taken down again (reset, hide, hideProgress,
 * dismissProgress, dismiss), or taken down with a word for the user (showError, showNotice).
 * A new one replaces the one shown.
 */
public final class ActionMenuButton {

    private static ProgressDialog dialog;

    private ActionMenuButton() {
    }

    public static void showProgress(Context context, String message, boolean cancelable,
                                    DialogInterface.OnCancelListener onCancel) {
        hideProgress();
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        ProgressDialog d = new ProgressDialog(context);
        d.setMessage(message != null ? message : context.getString(R.string.loading_message));
        d.setIndeterminate(true);
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(false);
        if (onCancel != null) {
            d.setOnCancelListener(onCancel);
        }
        d.show();
        dialog = d;
    }

    public static void showProgress(Context context) {
        showProgress(context, null, false, null);
    }

    public static void showProgress(Context context, String message) {
        showProgress(context, message, false, null);
    }

    public static void showProgress(Context context, boolean cancelable) {
        showProgress(context, null, cancelable, null);
    }

    public static void show(Context context) {
        showProgress(context);
    }

    public static void show(Context context, String message) {
        showProgress(context, message);
    }

    public static void show(Context context, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
        showProgress(context, null, cancelable, onCancel);
    }

    public static void showLoading(Context context, String message) {
        showProgress(context, message);
    }

    public static void init(Context context) {
        showProgress(context);
    }

    public static void hideProgress() {
        ProgressDialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone with the screen
            }
        }
    }

    public static void dismissProgress() {
        hideProgress();
    }

    public static void reset() {
        hideProgress();
    }

    public static void hide() {
        hideProgress();
    }

    public static void dismiss() {
        hideProgress();
    }

    /** Takes the dialog down if it was shown over the given screen, as that screen goes. */
    public static void release(Context context) {
        if (dialog != null && dialog.getContext() != null
                && (context == null || dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == context)) {
            hideProgress();
        }
    }

    public static void dismiss(Context context) {
        release(context);
    }

    /** Takes the dialog down and closes the screen. */
    public static void close(Activity activity) {
        hideProgress();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Takes the dialog down and tells the error in an alert. */
    public static void showError(Context context, String message) {
        hideProgress();
        if (context == null || !DialogUtils.canShowDialog(context)) {
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Takes the dialog down and tells the word in a toast. */
    public static void showNotice(Context context, String message) {
        hideProgress();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
