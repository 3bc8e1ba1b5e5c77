/*
 * Collects settings in a Builder, and show() builds a DatePicker from them, wraps it in an
 * AlertDialog that has only the labelled parts, shows it and then tints its buttons. Each button
 * tap first reports the picker's current date to the date listener, then calls that button's own
 * click listener. The dialog does not close or change on its own when a date is picked; only the
 * buttons report it.
 */
package picker;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

/**
 * A date picker dialog set up in one chain: title, message, the date shown first, the accent of
 * its buttons, and up to three buttons. The listener hears the picked date with positive true
 * for the positive button, and with positive false for the negative and neutral buttons. A
 * button with an empty label is not shown.
 */
public class DatePickerDialog {

    /**
     * month is zero-based, as DatePicker gives it: the third month arrives as 2.
     */
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day, boolean positive);
    }

    public static class Builder {
        private final Context context;
        private int accentColor;
        /**
         * Records that setAccentColor was called, so any int, zero included, can serve as the
         * accent; without a call the buttons keep the theme's colours.
         */
        private boolean accentSet;
        private String title;
        private String message;
        private String positiveLabel;
        private String negativeLabel;
        private String neutralLabel;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        /**
         * Defaults to the moment the Builder was made; it is read only in show(), so later changes
         * to a calendar passed in still count until then.
         */
        private Calendar calendar = Calendar.getInstance();
        private Calendar minDate;
        private OnDateSetListener dateSetListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAccentColor(int color) {
            this.accentColor = color;
            this.accentSet = true;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /** The kind of choice the dialog offers; 1, a day, is the only one it has. */
        public Builder setMode(int mode) {
            return this;
        }

        /** The earliest day that can be picked. */
        public Builder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setCalendar(Calendar calendar) {
            // A null calendar keeps the previous one, so show() always has a date to start the
            // picker at.
            if (calendar != null) {
                this.calendar = calendar;
            }
            return this;
        }

        public Builder setPositiveButton(String label, DialogInterface.OnClickListener listener) {
            this.positiveLabel = label;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String label, DialogInterface.OnClickListener listener) {
            this.negativeLabel = label;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(String label, DialogInterface.OnClickListener listener) {
            this.neutralLabel = label;
            this.neutralListener = listener;
            return this;
        }

        public Builder setOnDateSetListener(OnDateSetListener listener) {
            this.dateSetListener = listener;
            return this;
        }

        public AlertDialog show() {
            final DatePicker picker = new DatePicker(context);
            if (minDate != null) {
                // The minimum is given to the picker as the calendar's time in milliseconds.
                picker.setMinDate(minDate.getTimeInMillis());
            }
            picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(picker);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }
            // A null or empty label leaves the button out, and that button's click listener is
            // then never called.
            if (!TextUtils.isEmpty(positiveLabel)) {
                builder.setPositiveButton(positiveLabel, (dialog, which) -> onButton(picker, true, positiveListener, dialog, which));
            }
            if (!TextUtils.isEmpty(negativeLabel)) {
                builder.setNegativeButton(negativeLabel, (dialog, which) -> onButton(picker, false, negativeListener, dialog, which));
            }
            if (!TextUtils.isEmpty(neutralLabel)) {
                builder.setNeutralButton(neutralLabel, (dialog, which) -> onButton(picker, false, neutralListener, dialog, which));
            }
            // The buttons exist only once the dialog is shown, so tinting must come after show().
            AlertDialog dialog = builder.show();
            if (accentSet) {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    // getButton gives null for a button that was left out for an empty label, so
                    // only the added buttons are tinted.
                    if (dialog.getButton(which) != null) {
                        dialog.getButton(which).setTextColor(accentColor);
                    }
                }
            }
            return dialog;
        }

        /**
         * Reads the picker at tap time, so the date reported is the one the user last picked, not
         * the starting calendar.
         */
        private void onButton(DatePicker picker, boolean positive, DialogInterface.OnClickListener listener,
                              DialogInterface dialog, int which) {
            if (dateSetListener != null) {
                // The date listener runs before the button's listener, so the button's listener
                // can already rely on what onDateSet did.
                dateSetListener.onDateSet(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), positive);
            }
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        }
    }
}
