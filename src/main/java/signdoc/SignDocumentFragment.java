/*
 * Builds the screen in code rather than from a layout. The document's name and signer rows appear
 * only when the arguments carry the document, while the decline button is always added. Declining
 * goes from the button through the instance askReason() to the static dialog, whose callback sets
 * the activity's result and finishes it.
 */
package signdoc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.AlertDialogBuilder;
import app.media2.DisplayNames;
import app.model2.SignDocument;
import app.model2.Submission;
import app.res.R;

/**
 * The sign flow of the signature document in "KEY_SIGN_FILE": its name and its signers in order,
 * and a decline action. Declining asks for a reason and returns it under "KEY_DECLINE_REASON"
 * with RESULT_OK; closing returns RESULT_CANCELED.
 */
public class SignDocumentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // One padding value serves both as the root's padding on all four sides and as the gap
        // above the signers label.
        int pad = getResources().getDimensionPixelSize(R.dimen.pv_row_padding);
        root.setPadding(pad, pad, pad, pad);

        // With no arguments, or no document under the key, this is null and the screen shows only
        // the decline button.
        SignDocument document = getArguments() != null ? getArguments().getParcelable("KEY_SIGN_FILE") : null;
        if (document != null) {
            TextView name = new TextView(inflater.getContext());
            name.setText(document.getName());
            root.addView(name);
            TextView signersLabel = new TextView(inflater.getContext());
            signersLabel.setText(R.string.pv_signers);
            signersLabel.setPadding(0, pad, 0, 0);
            root.addView(signersLabel);
            for (Submission signee : document.getOrderedSignees()) {
                TextView row = new TextView(inflater.getContext());
                // A signee with no actor is shown by its order number instead of a name.
                row.setText(signee.getActor() != null ? DisplayNames.userDisplayName(signee.getActor()) : signee.getOrderNumber());
                root.addView(row);
            }
        }
        Button decline = new Button(inflater.getContext());
        decline.setText(R.string.Decline);
        decline.setOnClickListener(v -> askReason());
        root.addView(decline);
        return root;
    }

    private void askReason() {
        // getActivity() is null when the fragment is not attached; the static askReason then
        // returns without showing a dialog.
        final Activity activity = getActivity();
        askReason(activity, reason -> {
            Intent data = new Intent();
            data.putExtra("KEY_DECLINE_REASON", reason);
            // The reason is passed on exactly as typed, so an empty text still returns RESULT_OK
            // with an empty reason.
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        });
    }

    /** Asks for the reason of declining (a text input, with Decline and Cancel); Decline hands the reason on. */
    public static void askReason(Activity activity, java.util.function.Consumer<String> onDecline) {
        // Lets callers that have no activity skip the null check.
        if (activity == null) {
            return;
        }
        final EditText reason = new EditText(activity);
        reason.setHint(R.string.pv_decline_reason);
        // Cancel has no listener, so it only dismisses the dialog: no result is set and the
        // activity stays open.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Decline)
                .setView(reason)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.Decline, (dialog, which) -> onDecline.accept(reason.getText().toString()))
                .show();
    }
}
