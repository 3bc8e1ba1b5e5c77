/*
 * Turns a list of days, each holding its time slots, into a vertical stack of plain text rows: a
 * date header per day, then one row per slot. Every setter stores its value and rebuilds the whole
 * stack, so the setters may be called in any order and the last values win.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.meet.TimeSlot

/**
 * Lists the free times of a meet request, one row per day and its slots. With no slots it shows
 * the no-slots text. Rows can be picked only while the view is selectable.
 */
class MrDatePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var fragmentManager: FragmentManager? = null
    private var availabilities: List<TimeSlot> = emptyList()
    private var selectable = true
    private var noSlotsText: String? = null

    init {
        orientation = VERTICAL
    }

    fun setFragmentManager(fm: FragmentManager?) {
        fragmentManager = fm
    }

    fun setAvailabilities(timeSlots: List<TimeSlot>?) {
        // A null list counts as empty, so render falls through to the no-slots text.
        availabilities = timeSlots ?: emptyList()
        render()
    }

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
        render()
    }

    fun setNoSlotsText(text: String?) {
        noSlotsText = text
        render()
    }

    private fun render() {
        // Rebuilding from nothing keeps repeated calls from stacking duplicate rows.
        removeAllViews()
        // Days whose slot list is empty get no header; if every day is like that, the no-slots
        // case is shown instead.
        val days = availabilities.filter { it.slots.isNotEmpty() }
        if (days.isEmpty()) {
            if (!noSlotsText.isNullOrEmpty()) {
                addView(TextView(context).apply { text = noSlotsText })
            }
            return
        }
        for (day in days) {
            addView(TextView(context).apply {
                text = DateUtils.formatDateTime(context, day.date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY)
            })
            for (slot in day.slots) {
                addView(TextView(context).apply {
                    text = DateUtils.formatDateRange(context, slot.startTime, slot.endTime, DateUtils.FORMAT_SHOW_TIME)
                    // Only slot rows follow selectable, read at render time, which is why
                    // setSelectable re-renders.
                    isClickable = selectable
                    isEnabled = selectable
                })
            }
        }
    }
}
