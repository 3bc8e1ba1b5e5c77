/*
 * Builds and shows a platform DatePickerDialog from the settings gathered on a Builder. It either
 * picks one date, or, in mode 3 with a range listener set, opens two dialogs in a row for a
 * range's first and last day. Each setter stores one value and returns the Builder, and show reads
 * them all once. The positive and neutral buttons read the picker's current year, month and day,
 * pass them to the date-set listener with valid true or false, then run the caller's own button
 * listener.
 */
package app.picker

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import java.util.Calendar

/** Builds and shows a date picker dialog. */
class DatePickerBuilder private constructor() {

    /** Hears a picked range: its first and last day, or an empty list when the range is cleared. */
    fun interface DateRangeListener {
        /**
         * isStartCal is true only when the first dialog's neutral button clears the range; every
         * answer from the second dialog passes false, whether it holds both days or is empty.
         */
        fun onDateRangeSelected(dates: List<Calendar>, isStartCal: Boolean)
    }

    /**
     * The picker's settings. onDateSet hears the picked date with valid = true on the positive
     * button, and valid = false on the neutral button (which clears the date).
     */
    class Builder(private val context: Context) {
        /**
         * Only the value 3 changes what show does, and only when a range listener is also set.
         */
        private var mode = 0
        /**
         * 0 leaves the buttons' text colours as the platform draws them.
         */
        private var accentColor = 0
        /**
         * A null text falls back to the platform's OK for the positive button and Cancel for the
         * negative one; a null neutral text adds no neutral button.
         */
        private var positiveText: String? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var negativeText: String? = null
        private var negativeListener: DialogInterface.OnClickListener? = null
        private var neutralText: String? = null
        private var neutralListener: DialogInterface.OnClickListener? = null
        private var minDate: Calendar? = null
        /**
         * Null opens the picker on today.
         */
        private var selectedDate: Calendar? = null
        private var title: String? = null
        /**
         * Month is zero-based, as in Calendar.MONTH and DatePicker.
         */
        private var dateSetListener: ((Int, Int, Int, Boolean) -> Unit)? = null
        private var rangeListener: DateRangeListener? = null
        /**
         * Read only by showRange; a time of 0 counts as unset.
         */
        private var rangeStart: Calendar? = null
        private var rangeEnd: Calendar? = null

        fun pickerMode(mode: Int) = apply { this.mode = mode }

        fun accentColor(color: Int) = apply { accentColor = color }

        fun positiveText(text: String?, listener: DialogInterface.OnClickListener?) = apply {
            positiveText = text
            positiveListener = listener
        }

        fun negativeText(text: String?, listener: DialogInterface.OnClickListener?) = apply {
            negativeText = text
            negativeListener = listener
        }

        fun neutralText(text: String?, listener: DialogInterface.OnClickListener?) = apply {
            neutralText = text
            neutralListener = listener
        }

        fun minDate(date: Calendar?) = apply { minDate = date }

        fun selectedDate(date: Calendar?) = apply { selectedDate = date }

        fun title(title: String?) = apply { this.title = title }

        fun onDateSet(listener: (year: Int, month: Int, dayOfMonth: Int, valid: Boolean) -> Unit) =
            apply { dateSetListener = listener }

        // The forms the range pickers call; mode 3 picks a range.
        fun setType(mode: Int) = pickerMode(mode)

        fun setHeaderColor(color: Int) = accentColor(color)

        fun setPositiveButton(text: String?, listener: DialogInterface.OnClickListener?) = positiveText(text, listener)

        fun setNegativeButton(text: String?, listener: DialogInterface.OnClickListener?) = negativeText(text, listener)

        fun setNeutralButton(text: String?, listener: DialogInterface.OnClickListener?) = neutralText(text, listener)

        fun setTitle(title: String?) = title(title)

        fun setListener(listener: DateRangeListener?) = apply { rangeListener = listener }

        /** The range shown first; a time of 0 means no range. */
        fun setRange(start: Calendar?, end: Calendar?) = apply {
            rangeStart = start
            rangeEnd = end
        }

        /** The first day, then the last day (from the first day on); the neutral button clears the range. */
        private fun showRange(listener: DateRangeListener): DatePickerDialog =
            sameButtons().selectedDate(rangeStart?.takeIf { it.timeInMillis != 0L })
                .onDateSet { year, month, day, valid ->
                    if (!valid) {
                        // Clearing in the first dialog ends the pick there; the second dialog
                        // never opens.
                        listener.onDateRangeSelected(emptyList(), true)
                        return@onDateSet
                    }
                    // clear() zeroes every field first, so start is midnight of the picked day in
                    // the default time zone, with no time left over from now.
                    val start = Calendar.getInstance().apply { clear(); set(year, month, day) }
                    // The second dialog gets the same title, colour and buttons, and the start as
                    // its earliest day. It opens on the given end when that is set and not before
                    // the start, else on the start itself. For example, an end three days before
                    // the picked start opens on the start.
                    sameButtons().minDate(start)
                        .selectedDate(rangeEnd?.takeIf { it.timeInMillis != 0L && !it.before(start) } ?: start)
                        .onDateSet { endYear, endMonth, endDay, endValid ->
                            val end = Calendar.getInstance().apply { clear(); set(endYear, endMonth, endDay) }
                            listener.onDateRangeSelected(if (endValid) listOf(start, end) else emptyList(), false)
                        }
                        .show()
                }
                .show()

        /**
         * A fresh Builder copies only the context, colour, title and the three buttons' texts and
         * listeners. Mode, range listener, dates and date-set listener are left out, so its show
         * takes the single-date path.
         */
        private fun sameButtons() = Builder(context).accentColor(accentColor).title(title)
            .positiveText(positiveText, positiveListener)
            .negativeText(negativeText, negativeListener)
            .neutralText(neutralText, neutralListener)

        fun show(): DatePickerDialog {
            // The range path returns the first of its two dialogs.
            rangeListener?.takeIf { mode == 3 }?.let { return showRange(it) }
            val date = selectedDate ?: Calendar.getInstance()
            // No date-set callback is passed; the positive button set below reads the picker
            // directly instead.
            val dialog = DatePickerDialog(
                context, null,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)
            )
            minDate?.let { dialog.datePicker.minDate = it.timeInMillis }
            title?.let { dialog.setTitle(it) }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText ?: context.getString(android.R.string.ok)) { d, which ->
                val picker = dialog.datePicker
                dateSetListener?.invoke(picker.year, picker.month, picker.dayOfMonth, true)
                positiveListener?.onClick(d, which)
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText ?: context.getString(android.R.string.cancel)) { d, which ->
                negativeListener?.onClick(d, which)
            }
            // A neutral button exists only when a text for it was given.
            if (neutralText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText) { d, which ->
                    val picker = dialog.datePicker
                    dateSetListener?.invoke(picker.year, picker.month, picker.dayOfMonth, false)
                    neutralListener?.onClick(d, which)
                }
            }
            dialog.show()
            // The colour is set after show because getButton returns null before the dialog is
            // shown; the null-safe calls also cover a missing neutral button.
            if (accentColor != 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(accentColor)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(accentColor)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(accentColor)
            }
            return dialog
        }
    }
}
