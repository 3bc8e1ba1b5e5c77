/*
 * Callback that receives one day, the calendar view and whether that day is selected.
 */
package calendar;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public interface DateSelectionListener {

    void onDateSelected(MaterialCalendarView view, CalendarDay date, boolean selected);
}
