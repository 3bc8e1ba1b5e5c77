/*
 * Shows a date picker and then a time picker, and passes the combined moment to DateTimeCallback
 * as epoch milliseconds. Both dialogs share one Calendar. The date listener writes year, month and
 * day into it and opens a time picker seeded from it; the time listener then writes hour and
 * minute. Dates before today cannot be picked, and on today neither can times before now.
 */
package app.reminder;

import app.datepicker.DatePickerDialogWithButton;
import app.media2.TimeSetListenerProxy;
import app.res.R;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.DialogUtils;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import theme.ColorUtils;

import java.util.Calendar;
import java.util.Date;

public class ReminderDateTimePicker {
    public static void showReminderPicker(final Context context, final Fragment fragment, long remindDateTime, String tag, DatePickerDialogWithButton.CustomButtonListener customButtonListener, final DateTimeCallback callback) {
        DatePickerDialogWithButton datePickerDlg = new DatePickerDialogWithButton();
        final Calendar calendar = Calendar.getInstance();
        // A positive remindDateTime seeds the picker and shows the custom button; zero or less
        // starts at the current time without the button.
        if (remindDateTime > 0) {
            calendar.setTimeInMillis(remindDateTime);
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            datePickerDlg.setArguments(args);
        }
        datePickerDlg.setListener(customButtonListener);
        datePickerDlg.initialize(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // The month is 0-based here, matching the Calendar.MONTH value the picker was
                // started with.
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickDlg = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy((hourOfDay, minute, second) -> {
                    applyTime(calendar, callback, hourOfDay, minute, second);
                }), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                // The time dialog cannot be dismissed by cancelling, so a picked date is always
                // followed by a time choice.
                timePickDlg.setCancelable(false);
                // Hours step by 1 and minutes by 5.
                timePickDlg.setTimeInterval(1, 5);
                Calendar now = Calendar.getInstance();
                // On today the earliest time is now: picked at 14:37:20, the minimum is 14:37:20.
                // Other days allow any time from 00:00:00.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    timePickDlg.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                } else {
                    timePickDlg.setMinTime(0, 0, 0);
                }
                timePickDlg.setAccentColor(ColorUtils.resolveColor(context, R.attr.accent, 0));
                // The dark theme follows the system setting only on Android 10 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    timePickDlg.setThemeDark(DialogUtils.isDarkMode(context));
                }
                DialogUtils.showDialogFragment(fragment, timePickDlg, "REMIND_TIME_PICKER_DLG");
            }

            // The second value is not applied, so seconds and milliseconds keep what the calendar
            // held: the current ones, or those of remindDateTime.
            private void applyTime(Calendar calendar, DateTimeCallback callback, int hour, int minute, int second) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                if (callback != null) {
                    callback.onDateTimeSelected(calendar.getTimeInMillis());
                }
            }

            public void Zb(DatePickerDialog dialog, Calendar calendar) {
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Now is set as the earliest selectable date.
        Calendar max = Calendar.getInstance();
        max.setTime(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDlg.setThemeDark(DialogUtils.isDarkMode(context));
        }
        datePickerDlg.setMinDate(max);
        datePickerDlg.setAccentColor(ColorUtils.resolveColor(context, R.attr.accent, 0));
        DialogUtils.showDialogFragment(fragment, datePickerDlg, tag);
    }

    public interface DateTimeCallback {
        void onDateTimeSelected(long dateTime);
    }
}
