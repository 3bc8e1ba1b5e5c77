/*
 * Dialog for editing a description. newInstance stores the starting text in the arguments, and
 * onCreateDialog shows it in a six-line input with the cursor at the end. OK passes the edited
 * text to the listener set through setListener, and both buttons hide the keyboard.
 */
package com.belrazo.binder.ui.chat;

import app.res.R;

import app.dialog.AlertDialogBuilder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.util.UiUtils;

public class DescriptionEditDialogFragment extends DialogFragment {
    private DescriptionListener listener;

    /**
     * Use this factory rather than the constructor, because onCreateDialog reads the "description"
     * argument without a null check.
     */
    public static DescriptionEditDialogFragment newInstance(String desc) {
        DescriptionEditDialogFragment f = new DescriptionEditDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("description", desc);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this.requireContext());
        builder.setTitle(R.string.edit_description);
        LayoutInflater inflater = this.requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_description, null);
        final EditText input = (EditText)dialogView.findViewById(R.id.description_input);
        input.setMinLines(6);
        // A missing or null description shows as empty text.
        String desc = super.getArguments().getString("description", "");
        input.setText(desc);
        // Places the cursor after the last character; this is skipped for empty text.
        if (!TextUtils.isEmpty(desc)) {
            input.setSelection(desc.length());
        }

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is an optional plain field. Unless setListener is called on the
                // current instance, OK only hides the keyboard.
                if (DescriptionEditDialogFragment.this.listener != null) {
                    DescriptionEditDialogFragment.this.listener.onDescriptionChanged(input.getText().toString());
                }

                UiUtils.hideKeyboardFromView(DescriptionEditDialogFragment.this.requireActivity(), input);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.hideKeyboardFromView(DescriptionEditDialogFragment.this.requireActivity(), input);
            }
        });
        return builder.create();
    }

    public void setListener(DescriptionListener l) {
        this.listener = l;
    }
}
