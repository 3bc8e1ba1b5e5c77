package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * An alert (title, message or a view of the listener's, a positive and a negative button) kept
 * as a dialog fragment, so it outlives a configuration change. The screen that asked for it is
 * its listener: the positive button reaches it as onDialogResult, a negative button or a
 * dismissal as onDialogDismissed. The Builder's extras come back as the dialog's arguments, and
 * the tag it was shown under tells the listener which dialog answered.
 */
public class AlertDialogFragment extends BottomMenuFragment {

    /** The screen an alert answers to. */
    public interface DialogListener {
        /** The positive button was pressed. */
        void onDialogResult(AlertDialogFragment dialog);

        /** The negative button was pressed, or the alert was cancelled. */
        void onDialogDismissed(AlertDialogFragment dialog);

        /** A view shown in place of the message, or null for none. */
        View createRecurringMeetConfirmView(AlertDialogFragment dialog);
    }

    private static final String KEY_TITLE = "alert_title";
    private static final String KEY_MESSAGE = "alert_message";
    private static final String KEY_POSITIVE = "alert_positive";
    private static final String KEY_NEGATIVE = "alert_negative";
    private static final String KEY_POSITIVE_COLOR = "alert_positive_color";

    private DialogListener listener() {
        Fragment target = getTargetFragment();
        if (target instanceof DialogListener) {
            return (DialogListener) target;
        }
        if (getActivity() instanceof DialogListener) {
            return (DialogListener) getActivity();
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        CharSequence title = args.getCharSequence(KEY_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        DialogListener listener = listener();
        View content = listener != null ? listener.createRecurringMeetConfirmView(this) : null;
        if (content != null) {
            builder.setView(content);
        } else {
            builder.setMessage(args.getCharSequence(KEY_MESSAGE));
        }
        CharSequence positive = args.getCharSequence(KEY_POSITIVE);
        if (positive != null) {
            builder.setPositiveButton(positive, (dialog, which) -> {
                DialogListener l = listener();
                if (l != null) {
                    l.onDialogResult(this);
                }
            });
        }
        CharSequence negative = args.getCharSequence(KEY_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                DialogListener l = listener();
                if (l != null) {
                    l.onDialogDismissed(this);
                }
            });
        }
        AlertDialog alert = builder.create();
        if (args.containsKey(KEY_POSITIVE_COLOR)) {
            int color = args.getInt(KEY_POSITIVE_COLOR);
            alert.setOnShowListener(d -> alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color));
        }
        return alert;
    }

    /** Enables or disables the positive button of the shown alert. */
    public void setPositiveButtonEnabled(boolean enabled) {
        if (getDialog() instanceof AlertDialog) {
            android.widget.Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        DialogListener l = listener();
        if (l != null) {
            l.onDialogDismissed(this);
        }
    }

    /** Collects the alert's texts and extras; build or create makes the fragment. */
    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private Fragment target;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        private CharSequence text(int resId) {
            return context.getText(resId);
        }

        private void listen(Object listener) {
            if (listener instanceof Fragment) {
                target = (Fragment) listener;
            }
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence(KEY_TITLE, title);
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(text(titleId));
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence(KEY_MESSAGE, message);
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(text(messageId));
        }

        /** A second paragraph under the message. */
        public Builder setSubMessage(int messageId) {
            CharSequence message = args.getCharSequence(KEY_MESSAGE);
            return setMessage(message == null ? text(messageId) : message + "\n\n" + text(messageId));
        }

        public Builder setPositiveButton(CharSequence label, Object listener) {
            args.putCharSequence(KEY_POSITIVE, label);
            listen(listener);
            return this;
        }

        public Builder setPositiveButton(int labelId, Object listener) {
            return setPositiveButton(text(labelId), listener);
        }

        /** A positive button whose label has the given colour, e.g. red for a delete. */
        public Builder setPositiveButton(int labelId, Object listener, int textColor) {
            args.putInt(KEY_POSITIVE_COLOR, textColor);
            return setPositiveButton(text(labelId), listener);
        }

        public Builder setNegativeButton(CharSequence label, Object listener) {
            args.putCharSequence(KEY_NEGATIVE, label);
            listen(listener);
            return this;
        }

        public Builder setNegativeButton(int labelId, Object listener) {
            return setNegativeButton(text(labelId), listener);
        }

        public Builder setNegativeButton(CharSequence label) {
            return setNegativeButton(label, null);
        }

        public Builder setNegativeButton(int labelId) {
            return setNegativeButton(text(labelId), null);
        }

        /** The screen that answers the alert. */
        public Builder setListener(Object listener) {
            listen(listener);
            return this;
        }

        /** The screen told when the alert is cancelled (onDialogDismissed). */
        public Builder setCancelListener(Object listener) {
            listen(listener);
            return this;
        }

        /** Whether back or a tap outside may cancel the alert. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Values the listener reads back from the dialog's arguments. */
        public Builder setExtras(Bundle extras) {
            if (extras != null) {
                args.putAll(extras);
            }
            return this;
        }

        @SuppressWarnings("deprecation")
        public AlertDialogFragment build() {
            AlertDialogFragment fragment = newFragment();
            fragment.setArguments(new Bundle(args));
            fragment.setCancelable(cancelable);
            if (target != null) {
                fragment.setTargetFragment(target, 0);
            }
            return fragment;
        }

        /** The fragment that build fills; a subclass's builder makes its own kind. */
        protected AlertDialogFragment newFragment() {
            return new AlertDialogFragment();
        }

        public AlertDialogFragment create() {
            return build();
        }

        public AlertDialogFragment show(FragmentManager manager, String tag) {
            AlertDialogFragment fragment = build();
            fragment.show(manager, tag);
            return fragment;
        }
    }
}
