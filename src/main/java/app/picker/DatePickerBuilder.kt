package app.picker

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import java.util.Calendar

/** Builds and shows a date picker dialog. */
class DatePickerBuilder private constructor() {

    /**
     * The picker's settings. onDateSet hears the picked date with valid = true on the positive
     * button, and valid = false on the neutral button (which clears the date).
     */
    class Builder(private val context: Context) {
        private var mode = 0
        private var accentColor = 0
        private var positiveText: String? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var negativeText: String? = null
        private var negativeListener: DialogInterface.OnClickListener? = null
        private var neutralText: String? = null
        private var neutralListener: DialogInterface.OnClickListener? = null
        private var minDate: Calendar? = null
        private var selectedDate: Calendar? = null
        private var title: String? = null
        private var dateSetListener: ((Int, Int, Int, Boolean) -> Unit)? = null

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

        fun show(): DatePickerDialog {
            val date = selectedDate ?: Calendar.getInstance()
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
            if (neutralText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText) { d, which ->
                    val picker = dialog.datePicker
                    dateSetListener?.invoke(picker.year, picker.month, picker.dayOfMonth, false)
                    neutralListener?.onClick(d, which)
                }
            }
            dialog.show()
            if (accentColor != 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(accentColor)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(accentColor)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(accentColor)
            }
            return dialog
        }
    }
}
