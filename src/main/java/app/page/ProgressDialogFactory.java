package app.page;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.dialog.AlertDialogBuilder;

/**
 * The progress dialog that BaseActivity and BaseFragment show while a request runs: a spinner that
 * the user cannot cancel.
 */
final class ProgressDialogFactory {

    private ProgressDialogFactory() {
    }

    static AlertDialog create(Context context) {
        ProgressBar bar = new ProgressBar(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);
        return new AlertDialogBuilder(context).setView(bar).setCancelable(false).create();
    }
}
