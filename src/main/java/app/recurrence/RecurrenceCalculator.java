/*
 * Expands a repeat rule into the start times of a series that fall inside a time window.
 * calculateOccurrences parses the rule and the exception list, then walks the series period by
 * period: a day, week, month or year, stepped by the rule's interval. For each period,
 * periodCandidates gives its sorted starts and addIfInside filters each one by window and
 * exceptions. The count and the end date are applied to every start from dtStart on, even starts
 * that are outside the window or excluded.
 */
package app.recurrence;

import app.core.ICalFactory;
import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Expands a meet's repeat rule (RRULE) into occurrence start times, in the meet's time zone.
 */
public class RecurrenceCalculator {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus Calendar.SUNDAY, so index 0 is Sunday; weekly rules
     * compare these codes with the rule's selected days.
     */
    private static final String[] WEEK_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    /**
     * Caps the walk, which matters for monthly and yearly rules, since their empty periods do not
     * end it; for example, a monthly rule whose only day is 40 never yields a start.
     */
    private static final int MAX_PERIODS = 100000;

    /**
     * The starts (milliseconds, ascending) of the occurrences of the series that begins at dtStart
     * and lie between fromTime and toTime, less the EXDATE list (comma separated). inclusive
     * keeps starts equal to fromTime or toTime. An empty rule is the single occurrence dtStart.
     */
    public long[] calculateOccurrences(String timezone, String rrule, String exdate, long dtStart,
                                       long fromTime, long toTime, boolean inclusive) {
        TimeZone zone = timezone == null || timezone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
        RepeatEntity rule = new ICalFactory.RepeatParser().parse(rrule);
        Set<Long> excluded = parseExdates(exdate, zone);
        List<Long> result = new ArrayList<>();
        // A frequency type of zero or less means no repetition, so only dtStart itself is checked.
        if (rule.getFreqType() <= 0) {
            addIfInside(result, dtStart, fromTime, toTime, inclusive, excluded);
            return toArray(result);
        }
        // Without an end date or a count, the limits are the largest values, so only toTime or
        // MAX_PERIODS ends the walk.
        long until = rule.getEndType() == RepeatEntity.END_BY_DATE && rule.getEndDate() != null ? rule.getEndDate().getTime() : Long.MAX_VALUE;
        int count = rule.getEndType() == RepeatEntity.END_BY_COUNT ? rule.getCount() : Integer.MAX_VALUE;
        int interval = Math.max(1, rule.getInterval());

        Calendar start = Calendar.getInstance(zone);
        start.setTimeInMillis(dtStart);
        int generated = 0;
        for (int period = 0; period < MAX_PERIODS; period++) {
            // Period p lies p * interval units after dtStart's period, so a weekly rule with
            // interval 2 visits weeks 0, 2, 4 and so on.
            List<Long> candidates = periodCandidates(rule, start, period * interval);
            // An empty period ends a daily or weekly series. An unknown type always yields
            // nothing, so it ends in period 0. A month or year can lack the chosen day while later
            // ones have it, so those two types go on.
            if (candidates.isEmpty() && rule.getFreqType() != 3 && rule.getFreqType() != 4) {
                break;
            }
            boolean pastWindow = false;
            for (long time : candidates) {
                // The first period begins at the start of dtStart's week or month, so it can hold
                // starts earlier than dtStart.
                if (time < dtStart) {
                    continue;
                }
                if (time > until || generated >= count) {
                    return toArray(result);
                }
                // Counted before the window and exception checks, so starts before fromTime and
                // excluded starts still use up the count.
                generated++;
                // Starts only grow from here on, so the first start after toTime ends both loops.
                if (time > toTime) {
                    pastWindow = true;
                    break;
                }
                addIfInside(result, time, fromTime, toTime, inclusive, excluded);
            }
            if (pastWindow) {
                break;
            }
        }
        return toArray(result);
    }

    /** The sorted starts inside the period that lies offset frequency units after dtStart's. */
    private List<Long> periodCandidates(RepeatEntity rule, Calendar start, int offset) {
        List<Long> times = new ArrayList<>();
        Calendar cal = (Calendar) start.clone();
        List<String> days = rule.getSelectDays();
        switch (rule.getFreqType()) {
            case 1:
                cal.add(Calendar.DAY_OF_MONTH, offset);
                times.add(cal.getTimeInMillis());
                break;
            case 2: {
                // Weeks begin on Monday (the RRULE default WKST).
                int back = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
                // Example: with dtStart on a Wednesday, back = (4 - 2 + 7) % 7 = 2, so cal moves
                // back to that Monday. With days MO and WE, period 0 yields that Monday, which is
                // skipped as before dtStart, and then the Wednesday.
                cal.add(Calendar.DAY_OF_MONTH, -back + offset * 7);
                for (int i = 0; i < 7; i++) {
                    Calendar day = (Calendar) cal.clone();
                    day.add(Calendar.DAY_OF_MONTH, i);
                    String code = WEEK_DAYS[day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
                    // With no selected days the series keeps dtStart's weekday; each clone of
                    // start keeps its time of day.
                    boolean selected = days == null || days.isEmpty()
                            ? day.get(Calendar.DAY_OF_WEEK) == start.get(Calendar.DAY_OF_WEEK)
                            : days.contains(code);
                    if (selected) {
                        times.add(day.getTimeInMillis());
                    }
                }
                break;
            }
            case 3: {
                // Setting the 1st before adding months prevents clamping: adding a month directly
                // to 31 January would land on February's last day.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, offset);
                int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                List<Integer> monthDays = new ArrayList<>();
                if (days != null) {
                    for (String d : days) {
                        // Only day numbers count here (a negative one counts from the month's end).
                        if (d.trim().matches("-?\\d+")) {
                            int n = Integer.parseInt(d.trim());
                            // In a 30-day month, -1 becomes 30 + 1 - 1 = 30.
                            monthDays.add(n < 0 ? max + 1 + n : n);
                        }
                    }
                }
                if (monthDays.isEmpty()) {
                    monthDays.add(start.get(Calendar.DAY_OF_MONTH));
                }
                for (int d : monthDays) {
                    // A day the month lacks (the 31st in April) gives no occurrence that month.
                    if (d >= 1 && d <= max) {
                        Calendar day = (Calendar) cal.clone();
                        day.set(Calendar.DAY_OF_MONTH, d);
                        times.add(day.getTimeInMillis());
                    }
                }
                break;
            }
            case 4: {
                // Each year uses dtStart's month and day, so a series starting on 29 February gets
                // no candidate in years without that day.
                int month = start.get(Calendar.MONTH);
                int dayOfMonth = start.get(Calendar.DAY_OF_MONTH);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.YEAR, offset);
                cal.set(Calendar.MONTH, month);
                if (dayOfMonth <= cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    times.add(cal.getTimeInMillis());
                }
                break;
            }
            default:
                break;
        }
        // Sorting is what lets the caller stop at the first start past the end date or toTime,
        // even when a monthly rule lists its days out of order.
        Collections.sort(times);
        return times;
    }

    private static void addIfInside(List<Long> result, long time, long from, long to, boolean inclusive, Set<Long> excluded) {
        // Exceptions are matched on the start cut to a whole second, so 1700000000123 is looked up
        // as 1700000000000.
        boolean inside = inclusive ? time >= from && time <= to : time > from && time < to;
        // exception dates name whole seconds (yyyyMMdd'T'HHmmss), as the editor writes them
        if (inside && !excluded.contains(time - time % 1000)) {
            result.add(time);
        }
    }

    /** EXDATE values: UTC (…Z) or local date-times of the meet's zone, or plain milliseconds. */
    private static Set<Long> parseExdates(String exdate, TimeZone zone) {
        Set<Long> set = new HashSet<>();
        if (exdate == null || exdate.trim().isEmpty()) {
            return set;
        }
        String list = exdate.trim();
        // Everything up to the last colon is dropped, so a property prefix such as
        // EXDATE;TZID=...: leaves only the values.
        int colon = list.lastIndexOf(':');
        if (colon >= 0) {
            list = list.substring(colon + 1);
        }
        for (String value : list.split(",")) {
            String v = value.trim();
            if (v.isEmpty()) {
                continue;
            }
            // A value ending in Z is skipped when parseDate returns null. A value with a T after
            // its first character is read in the meet's zone, in the form RecurrenceDate writes.
            // Nine or more digits are read as milliseconds, and anything else is ignored, such as
            // a date without a time.
            if (v.endsWith("Z")) {
                Date date = ICalFactory.parseDate(v);
                if (date != null) {
                    set.add(date.getTime());
                }
            } else if (v.indexOf('T') > 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                format.setTimeZone(zone);
                try {
                    set.add(format.parse(v).getTime());
                } catch (ParseException ignored) {
                    // an unreadable value excludes nothing
                }
            } else if (v.matches("\\d{9,}")) {
                set.add(Long.parseLong(v));
            }
        }
        return set;
    }

    private static long[] toArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
