/*
 * Callback that receives a calendar view and a list of selected days.
 */
package calendar;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

public interface DatesChangeListener {

    void onDatesSelected(MaterialCalendarView view, List<CalendarDay> dates);
}
