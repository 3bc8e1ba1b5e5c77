/*
 * Adds an optional extra button to the library date picker dialog, shown only when the fragment
 * arguments set "showCustomButton" to true. onCreateView builds the library view and inserts the
 * button into its button container. The overridden onClick sends that button's clicks to a handler
 * that dismisses the dialog and passes the fragment tag to the listener; all other clicks go to
 * the library.
 */
package app.datepicker;

import app.resource.ViewIds;
import app.res.R;

import theme.ColorUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

public class DatePickerDialogWithButton extends DatePickerDialog {
    private CustomButtonListener listener;

    /**
     * The dialog is dismissed before notifying, and with no listener set, the click just closes
     * it.
     */
    private void onCustomButtonClicked(View v) {
        super.dismiss();
        if (this.listener != null) {
            this.listener.onCustomButtonClick(getTag(), v);
        }
    }

    private boolean shouldShowCustomButton() {
        // A dialog created without arguments never shows the button.
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean("showCustomButton", false);
    }

    public void setListener(CustomButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.customButton) {
            onCustomButtonClicked(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup viewGroup = ((ViewGroup) view.findViewById(ViewIds.buttonContainer));
        // If the inflated layout has no view with that container id, the button is skipped
        // silently.
        if (viewGroup != null && shouldShowCustomButton()) {
            Button button = (Button) inflater.inflate(R.layout.dialog_button, null, false);
            // Using this dialog as the handler routes the click to onClick, which tells the button
            // apart by its id.
            button.setOnClickListener(this);
            button.setTextColor(ColorUtils.resolveColor(button, R.attr.buttonTextColor));
            button.setText(R.string.customButtonText);

            // Inserted as the second child of the button container
            viewGroup.addView(button, 1);
        }
        return view;
    }

    public interface CustomButtonListener {
        void onCustomButtonClick(String tag, View view);
    }
}
