/*
 * Decides for each CalendarDay whether to decorate it, and is notified when the range changes.
 */
package calendar;

public interface DayFilter {
    void onRangeChanged(com.prolificinteractive.materialcalendarview.h_2 range);

    boolean shouldDecorate(CalendarDay calendarDay);
}
