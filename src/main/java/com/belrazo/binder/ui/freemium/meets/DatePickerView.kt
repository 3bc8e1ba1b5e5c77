/*
 * Shows one selected day as a button label between previous and next arrows, with an expandable
 * calendar area that hosts a d_2 fragment. The shared calendar field holds the selected date. The
 * arrows and resetToToday change it, then notifyDateChange passes the year, month and day to the
 * fragment and refreshes the label. Dates picked in the fragment come back through ve. Until
 * attachFragment runs, datePickerFragment is null and every call to the fragment is skipped.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import app.media2.DateTimeUtils
import app.res.R
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.DialogUtils
import com.wdullaer.materialdatetimepicker.date.d_2
import theme.ColorUtils
import java.util.Calendar

class DatePickerView(
    context: Context,
    attrs: AttributeSet?,
) : ConstraintLayout(context, attrs), d_2.b_2 {

    /**
     * Callbacks for the host view. Only ve calls onDateChanged; arrow navigation and resetToToday
     * never do.
     */
    interface DatePickerListener {
        fun onCalendarVisibilityChanged(visible: Boolean)
        fun onFirstDayChanged(firstDayOfMonth: Calendar)
        fun onDateChanged()
    }

    var mListener: DatePickerListener? = null
    /**
     * The selected date, changed in place by every navigation path. It starts at the moment the
     * view is built.
     */
    val calendar: Calendar = Calendar.getInstance()
    private var datePickerFragment: d_2? = null

    private val dayButton: MaterialButton
    private val prevButton: Button
    private val nextButton: Button

    private val calendarLayout: ViewGroup
    private val dayGroup: Group
    private val defaultTintList: ColorStateList?

    init {
        // Inflating with this as the root attaches the layout to this view. Each lookup below
        // throws during construction if its id is missing.
        val view = LayoutInflater.from(context).inflate(R.layout.view_date_picker, this)

        dayButton = view.findViewById<MaterialButton>(R.id.btn_day)!!
        prevButton = view.findViewById<Button>(R.id.btn_prev)!!
        nextButton = view.findViewById<Button>(R.id.btn_next)!!
        calendarLayout = view.findViewById<ViewGroup>(R.id.calendar_layout)!!
        dayGroup = view.findViewById<Group>(R.id.day_group)!!
        dayGroup.visibility = View.GONE

        // Stored so that collapsing the calendar can restore the day button's original tint.
        defaultTintList = dayButton.backgroundTintList
    }

    private fun updateDayLabel() {
        // Picks one of three label forms. Today gives the today string. A date that
        // DateTimeUtils.isThisYear accepts gives the weekday and date with a short month. Any
        // other date gives the date with its year and abbreviated fields.
        val dateString =
            if (DateUtils.isToday(calendar.timeInMillis)) {
                context.getString(R.string.today)
            } else if (DateTimeUtils.isThisYear(calendar.timeInMillis)) {
                val format = DateUtils.FORMAT_SHOW_WEEKDAY or
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                DateUtils.formatDateTime(context, calendar.timeInMillis, format)
            } else {
                val format = DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL
                DateUtils.formatDateTime(context, calendar.timeInMillis, format)
            }
        dayButton.text = dateString
    }

    override fun onAttachedToWindow() {
        dayButton.setOnClickListener {
            toggleCalendar(it)
        }
        prevButton.setOnClickListener {
            onPrevClick(it)
        }
        nextButton.setOnClickListener {
            onNextClick(it)
        }
        // Refreshing the label on each attach keeps the today wording correct when the view comes
        // back to a window.
        updateDayLabel()
        super.onAttachedToWindow()
    }

    private fun toggleCalendar(v: View) {
        // Opening pushes the current date to the fragment and disables both arrows, so while the
        // calendar is shown the day changes only through ve. Closing restores the tint and the
        // arrows.
        if (dayGroup.visibility == View.GONE) {
            dayGroup.visibility = View.VISIBLE
            mListener?.onCalendarVisibilityChanged(true)
            notifyDateChange()
            dayButton.setBackgroundTintList(
                ColorStateList.valueOf(ColorUtils.getThemeColor(v, R.attr.dayButtonActiveTint))
            )
            setNavigationEnabled(false, false)
        } else {
            dayGroup.visibility = View.GONE
            mListener?.onCalendarVisibilityChanged(false)
            dayButton.setBackgroundTintList(defaultTintList)
            setNavigationEnabled(true, true)
        }
    }

    private fun onPrevClick(v: View) {
        previousDay()
    }

    private fun onNextClick(v: View) {
        nextDay()
    }

    private fun previousDay() {
        // Calendar.add carries over into the previous month or year, so one day back from March 1
        // is the last day of February.
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        notifyDateChange()
    }

    private fun nextDay() {
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        notifyDateChange()
    }

    private fun notifyDateChange() {
        Log.d(TAG, "notifyDateChange: calendar=$calendar")
        // Calendar months are zero-based, so March is passed as 2.
        datePickerFragment?.fc(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )

        updateDayLabel()
    }

    private fun setNavigationEnabled(prevEnabled: Boolean, nextEnabled: Boolean) {
        prevButton.isEnabled = prevEnabled
        nextButton.isEnabled = nextEnabled
    }

    fun attachFragment(fm: FragmentManager) {
        // A d_2 already held under this tag is reused and given this view through ej. Otherwise Yi
        // builds one from this view and the calendar, and it is placed in calendar_layout under
        // the same tag.
        datePickerFragment = fm.l0("fragment_date_picker") as? d_2
        if (datePickerFragment == null) {
            datePickerFragment = d_2.Yi(this, calendar, true)
            fm.q().c(
                R.id.calendar_layout,
                datePickerFragment!!, "fragment_date_picker"
            ).j()
        } else {
            datePickerFragment!!.ej(this)
        }
        datePickerFragment?.gj(DialogUtils.isDarkTheme(context))
        datePickerFragment?.aj(ColorUtils.getThemeColor(context, R.attr.datePickerAccent, 0))
    }

    override fun ve(view: d_2?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        Log.d(TAG, "onDateSet: ")
        // Kotlin's indexed assignment calls Calendar.set(year, month, day), which leaves the time
        // of day unchanged.
        calendar[year, monthOfYear] = dayOfMonth
        updateDayLabel()
        mListener?.onDateChanged()
    }

    val isCalendarVisible: Boolean
        get() = dayGroup.visibility == View.VISIBLE

    fun resetToToday() {
        Log.d(TAG, "resetToToday: ")
        // Sets the time of day to now as well as the date.
        calendar.timeInMillis = System.currentTimeMillis()
        notifyDateChange()
    }

    fun setHighlightedDays(highlightedDays: List<Calendar?>?) {
        datePickerFragment?.jj(highlightedDays?.toTypedArray())
    }

    override fun Zb(view: d_2?, firstDay: Calendar?) {
        // The first day is forwarded only when there is a listener and the day is non-null.
        mListener?.let {
            if (firstDay != null) {
                it.onFirstDayChanged(firstDay)
            }
        }
    }

    companion object {
        private val TAG = "DatePickerView"
    }
}
