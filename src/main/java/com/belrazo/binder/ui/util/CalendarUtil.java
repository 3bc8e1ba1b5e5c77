package com.belrazo.binder.ui.util;

import java.util.Calendar;

/**
 * Calendar helpers for repeating meets.
 */
public final class CalendarUtil {

    private static final String[] WEEK_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private CalendarUtil() {
    }

    /**
     * The recurrence-rule code (SU, MO ... SA) of a Calendar.DAY_OF_WEEK value, as a weekly
     * repeat lists its selected days.
     */
    public static String getWeekDay(int dayOfWeek) {
        return WEEK_DAYS[dayOfWeek - Calendar.SUNDAY];
    }
}
