/*
 * Hosts the web note editor and guards leaving it. On back, the primary fragment commits its
 * edits, and if it is still dirty the user must confirm before it closes. The back-pressing flag
 * in DialogUtils stays set for the whole decision and is cleared on every exit path, including
 * both dialog buttons.
 */
package com.belrazo.binder.ui.webnote;

import app.res.R;

import app.dialog.AlertDialogBuilder;

import android.content.DialogInterface;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

public class WebNoteActivity extends MXStackActivity {
    private static final String TAG = WebNoteActivity.class.getSimpleName();

    @Override
    protected boolean isStackEnabled() {
        return true;
    }

    @Override
    protected boolean isEditorActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        DialogUtils.setBackPressing(true, WebNoteActivity.this);
        final WebNoteFragment fragment = (WebNoteFragment) getFragmentByTag("fragment_tag_primary");
        if (fragment != null) {
            // dirty is read only after commitEdits has run.
            fragment.commitEdits();
            if (fragment.dirty) {
                Log.d(TAG, "The editor is dirty.");
                AlertDialogBuilder dialog = new AlertDialogBuilder(this);
                dialog.setMessageRes(R.string.webnote_exit_message)
                        .setPositiveButton(R.string.webnote_exit_confirm, (dialogInterface, which) -> onPositiveClick(fragment, dialogInterface, which))
                        .setNegativeButton(R.string.webnote_exit_cancel, (dialogInterface, which) -> onNegativeClick(dialogInterface, which))
                        .showDialog();
                // Returns with the back-pressing flag still set; whichever dialog button is chosen
                // clears it.
                return;
            } else {
                fragment.close();
            }
        }
        // Reached when the fragment is missing or was clean.
        DialogUtils.setBackPressing(false, WebNoteActivity.this);
    }

    private void onPositiveClick(final WebNoteFragment fragment, DialogInterface dialog, int which) {
        DialogUtils.setBackPressing(false, WebNoteActivity.this);
        fragment.close();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        DialogUtils.setBackPressing(false, WebNoteActivity.this);
    }
}
