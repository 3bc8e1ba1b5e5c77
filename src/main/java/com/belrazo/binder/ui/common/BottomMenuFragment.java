package com.belrazo.binder.ui.common;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * A dialog fragment that can be set to close itself when the user touches outside it (auto
 * dismiss). Until it is set, the dialog keeps its own default.
 */
public class BottomMenuFragment extends AppCompatDialogFragment {

    public void setAutoDismiss(boolean autoDismiss) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(autoDismiss);
        }
    }
}
