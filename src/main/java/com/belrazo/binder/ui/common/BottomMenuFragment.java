package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * A dialog fragment that can be set to close itself when the user touches outside it (auto
 * dismiss). Until it is set, the dialog keeps its own default.
 */
public class BottomMenuFragment extends AppCompatDialogFragment {

    private Boolean mAutoDismiss;

    public void setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(autoDismiss);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (mAutoDismiss != null) {
            dialog.setCanceledOnTouchOutside(mAutoDismiss);
        }
        return dialog;
    }
}
