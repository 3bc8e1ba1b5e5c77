package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's alert dialog builder: the Material one, styled by the app's theme.
 */
public class AlertDialogBuilder extends MaterialAlertDialogBuilder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder withMessage(CharSequence message) {
        setMessage(message);
        return this;
    }

    public AlertDialogBuilder withPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    public AlertDialogBuilder withNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, listener);
        return this;
    }

    public AlertDialogBuilder withItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        setItems(items, listener);
        return this;
    }

    /** Returns this builder, so a chain that sets the negative button by resource id stays typed. */
    @Override
    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    /** Returns this builder, so a chain that sets the title text stays typed. */
    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    /** Whether back and outside taps dismiss the dialog. */
    public AlertDialogBuilder setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        return this;
    }

    public AlertDialogBuilder title(int titleId) {
        setTitle(titleId);
        return this;
    }

    public AlertDialogBuilder message(int messageId) {
        setMessage(messageId);
        return this;
    }

    public AlertDialogBuilder setMessageRes(int messageId) {
        setMessage(messageId);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    public AlertDialogBuilder messageText(CharSequence message) {
        setMessage(message);
        return this;
    }

    public AlertDialogBuilder setMessageText(CharSequence message) {
        setMessage(message);
        return this;
    }

    public AlertDialogBuilder cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder dismissListener(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    public AlertDialogBuilder singleChoiceItems(CharSequence[] items, int checkedItem,
                                                DialogInterface.OnClickListener listener) {
        setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    /** Returns this builder, so a chain that starts with the custom view stays typed. */
    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    /** Builds and shows the dialog. */
    public void showDialog() {
        show();
    }
}
