package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.res.R;

/**
 * A bottom sheet with the two ways to go on with a signature: the first option signs, the second
 * signs with a note added. The sheet closes when an option is picked.
 */
public class SignOptionsSheet {

    public interface Listener {
        void onFirstOption();

        void onSecondOption();
    }

    private final BottomSheetDialog dialog;
    private Listener listener;

    public SignOptionsSheet(Context context) {
        dialog = new BottomSheetDialog(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(optionButton(context, R.string.sign_option_sign, true));
        content.addView(optionButton(context, R.string.sign_option_sign_with_note, false));
        dialog.setContentView(content);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    private Button optionButton(Context context, int labelRes, boolean first) {
        Button button = new Button(context);
        button.setText(labelRes);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                if (first) {
                    listener.onFirstOption();
                } else {
                    listener.onSecondOption();
                }
            }
        });
        return button;
    }
}
