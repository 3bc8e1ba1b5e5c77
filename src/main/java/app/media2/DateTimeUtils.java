/*
 * Static helpers that turn epoch-millisecond timestamps into display strings and answer calendar
 * questions about them. Most formatters compare the timestamp with the current clock through
 * daysBetween, which counts local calendar-day boundaries. They then pick a DateUtils flag set or
 * a localized Today, Yesterday or Tomorrow string from AppContext; a few checks use
 * DateUtils.isToday instead. Formatters call one another: formatRelativeDay can fall through to
 * formatDateOrTimeToday, which falls through to formatSmartDateTime via formatDateTimeRelative. No
 * state is kept between calls, but every result depends on the system clock, default time zone and
 * locale at the moment of the call.
 */
package app.media2;

import app.interactor.AppContext;

import app.res.R;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.DialogUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * This method will construct the day string: TODAY, YESTERDAY, TOMORROW or the date
     */
    public static String formatRelativeDay(long time, boolean withRelativeDay, boolean shortDayOfWeek) {
        // Branches are checked in order: today, yesterday, tomorrow, then the past-week weekday
        // form, then a plain date. Yesterday must come before isWithinLastWeek because that range
        // (-6 to -1 days) also contains -1. Future days beyond tomorrow never match the week test
        // and always reach the final branch.
        long currentTime = System.currentTimeMillis();
        long diffDays = daysBetween(currentTime, time);
        String label;
        if (diffDays == 0) {
            // With withRelativeDay set, today shows the time of day from formatDateOrTimeToday
            // instead of the Today label.
            if (withRelativeDay) {
                label = formatDateOrTimeToday(time);
            } else {
                label = AppContext.getResourceString(R.string.today);
            }
        } else if (diffDays == -1) {
            label = AppContext.getResourceString(R.string.yesterday);
        } else if (diffDays == 1) {
            label = AppContext.getResourceString(R.string.tomorrow);
        } else if (isWithinLastWeek(time) && shortDayOfWeek) {
            label = DateUtils.formatDateTime(AppContext.getAppContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY);
        } else {
            int dateFlags = DateUtils.FORMAT_SHOW_DATE;
            // The year is added only for timestamps outside the current calendar year, as judged
            // by isThisYear.
            if (!isThisYear(time)) {
                dateFlags |= DateUtils.FORMAT_SHOW_YEAR;
            }
            dateFlags |= DateUtils.FORMAT_ABBREV_ALL;
            label = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        }
        return label;
    }

    /**
     * Same first three cases as formatRelativeDay, but every other date, even one in the current
     * year or the past week, gets an abbreviated date with the year.
     */
    public static String formatRelativeDayShort(long time) {
        long currentTime = System.currentTimeMillis();
        long diffDays = daysBetween(currentTime, time);
        String label;
        if (diffDays == 0) {
            label = AppContext.getResourceString(R.string.today);
        } else if (diffDays == -1) {
            label = AppContext.getResourceString(R.string.yesterday);
        } else if (diffDays == 1) {
            label = AppContext.getResourceString(R.string.tomorrow);
        } else {
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            dateFlags |= DateUtils.FORMAT_ABBREV_ALL;
            label = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        }
        return label;
    }

    /**
     * Always asks for the weekday form for the six days before today.
     */
    public static String formatDateTimeRelative(long time) {
        return formatDateTimeWithPrefix(time, true);
    }

    /**
     * The flag given here becomes the shortDayOfWeek argument of formatSmartDateTime, while its
     * Today prefix is always on.
     */
    public static String formatDateTimeWithPrefix(long time, boolean withPrefix) {
        return formatSmartDateTime(time, true, withPrefix);
    }

    /**
     * This method will construct date display.<br/>
     * Format TODAY: TODAY 12:34 PM<br/>
     * Format YESTERDAY: YESTERDAY 12:34 PM<br/>
     * Format ELSE: date with time<br/>
     */
    public static String formatSmartDateTime(long time, boolean showTime, boolean shortDayOfWeek) {
        // showTime only decides whether Today is prefixed; the time of day is shown in every
        // branch, and yesterday and tomorrow always carry their label. Example: a timestamp three
        // days ago with shortDayOfWeek true takes the weekday branch; with it false it takes the
        // this-year or other-year branch.
        String text;
        String yesterdayText = AppContext.getResourceString(R.string.yesterday);
        String tomorrowText = AppContext.getResourceString(R.string.tomorrow);
        // Today is tested with DateUtils.isToday, while yesterday and tomorrow use daysBetween on
        // the local calendar.
        if (DateUtils.isToday(time)) {
            // checking if time is today, format is: Today 12:34 PM
            int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE |
                    DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            if (showTime) {
                text = AppContext.getResourceString(R.string.today) + " " + DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
            } else {
                text = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
            }
        } else if (isYesterday(time)) {
            int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE |
                    DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            // checking if time is yesterday, format is: yesterday 12:34 PM
            text = yesterdayText + " " + DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        } else if (isTomorrow(time)) {
            int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE |
                    DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            // checking if time is tomorrow, format is: Tomorrow 12:34 PM
            text = tomorrowText + " " + DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        } else if (isWithinLastWeek(time) && shortDayOfWeek) {
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME |
                    DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            text = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        } else if (isThisYear(time)) {
            // Only reached when none of the relative cases apply; any other calendar year falls to
            // the next branch, which adds the year.
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME |
                    DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            text = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        } else {
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME |
                    DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            text = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        }
        return text;
    }

    public static Date parseDateTime(String timeString) {
        if (timeString == null) {
            return null;
        }
        // A new formatter is built per call because SimpleDateFormat instances are not
        // thread-safe; it parses in the default time zone and locale. The result is null for a
        // null input or for text the pattern cannot parse, after the stack trace is printed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = format.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Format milliseconds to an abbreviated month and day, prefixed with "Today" or "Yesterday"
     * when applicable.
     */
    public static String formatDateWithWeekday(long timestamp) {
        int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        String date = DateUtils.formatDateTime(AppContext.getAppContext(), timestamp, dateFlags);
        // Today and yesterday are judged by daysBetween on local calendar days; other dates get no
        // prefix.
        if (isToday(timestamp)) {
            date = AppContext.getResourceString(R.string.today) + ", " + date;
        } else if (isYesterday(timestamp)) {
            date = AppContext.getResourceString(R.string.yesterday) + ", " + date;
        }
        return date;
    }

    public static String formatTimeWithFlags(long timestamp) {
        int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE |
                DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
        return DateUtils.formatDateTime(AppContext.getAppContext(), timestamp, dateFlags);
    }

    /**
     * Format a date into a <i>medium</i> length format ("MMM d, yyyy", but with all month names always
     * shown (unabbreviated)).
     */
    public static String formatDateMedium(long timestamp) {
        int dateFlags;
        dateFlags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        return DateUtils.formatDateTime(AppContext.getAppContext(), timestamp, dateFlags);
    }

    /**
     * Format a date into an abbreviated format with year.
     */
    public static String formatDateWithYear(long timestamp) {
        int dateFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(AppContext.getAppContext(), timestamp, dateFlags);
    }

    public static String formatElapsedYearsMonths(long startTime) {
        // The end point is the last millisecond of today, so any start earlier today counts as 0
        // days and any time yesterday as 1, whatever the hour.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        long endTime = cal.getTimeInMillis();
        long elapsedTime = endTime - startTime;
        // Whole 24-hour periods, truncated. Example: a start at noon yesterday against
        // 23:59:59.999 today is about 36 hours, so diffDays is 1.
        int diffDays = (int) (elapsedTime / (24 * 60 * 60 * 1000));
        String text;
        if (diffDays == 0) {
            text = AppContext.getResourceString(R.string.today);
        } else if (diffDays < 31) { // < 1 month
            // A start more than a day in the future gives a negative count, which is below 31 and
            // lands in this branch.
            text = AppContext.getQuantityString(R.plurals.days_ago, diffDays, diffDays);
        } else if (diffDays / 30 < 12) { // < 1 year
            // Months are counted as 30 days and years as 360. Example: 45 days gives 1 month, 359
            // days gives 11 months, 360 days gives 12 and so fails the test and becomes 1 year,
            // and 400 days gives 13 months and also 1 year.
            int months = diffDays / 30;
            text = AppContext.getQuantityString(R.plurals.months_ago, months, months);
        } else { // >= 1 year
            int years = diffDays / 30 / 12;
            text = AppContext.getQuantityString(R.plurals.years_ago, years, years);
        }
        return text;
    }

    /**
     * <p>This method construct time string in such formats:</p>
     * <p>Format TODAY: 12:34 PM</p>
     * <p>Format ELSE: relative date with time</p>
     *
     * @param time Time in millis
     * @return Date String
     */
    public static String formatDateOrTimeToday(long time) {
        String text;

        // Outside today the result is the full smart form with a relative label or a date, via
        // formatDateTimeRelative.
        if (DateUtils.isToday(time)) { // checking if time is today, format is: 12:34 PM
            int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE
                    | DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            text = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);

        } else {
            text = formatDateTimeRelative(time);
        }
        return text;
    }

    public static String formatDateWithPattern(long date, String pattern) {
        // A zero timestamp is treated as unset and yields an empty string rather than the epoch.
        // The pattern is applied in the default locale and time zone, and an invalid pattern makes
        // the SimpleDateFormat constructor throw IllegalArgumentException.
        if (date == 0) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(new Date(date));
    }

    /**
     * Counts local calendar-day boundaries from millis1 to millis2, not elapsed 24-hour periods:
     * both instants are moved to midnight in the default time zone before subtracting. Example:
     * 23:00 today to 01:00 tomorrow is two hours apart but returns 1, and the reverse order
     * returns -1. A positive result means millis2 is the later day.
     */
    public static long daysBetween(long millis1, long millis2) {
        Calendar day1 = Calendar.getInstance(Locale.getDefault());
        day1.setTimeInMillis(millis1);
        day1.set(Calendar.HOUR_OF_DAY, 0);
        day1.set(Calendar.MINUTE, 0);
        day1.set(Calendar.SECOND, 0);
        day1.set(Calendar.MILLISECOND, 0);
        long day1InMillis = day1.getTimeInMillis();

        // The same Calendar is reused for the second instant only after the first midnight has
        // been read into day1InMillis.
        day1.setTimeInMillis(millis2);
        day1.set(Calendar.HOUR_OF_DAY, 0);
        day1.set(Calendar.MINUTE, 0);
        day1.set(Calendar.SECOND, 0);
        day1.set(Calendar.MILLISECOND, 0);
        long day2InMillis = day1.getTimeInMillis();

        return (day2InMillis - day1InMillis) / DateUtils.DAY_IN_MILLIS;
    }

    public static String formatCurrentDateTime(Context context) {
        String currentDate;
        // The seconds pattern is appended right after the locale's time format, and all three
        // parts format one Date so they describe the same instant.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(":ss");
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Date date = new Date(System.currentTimeMillis());
        currentDate = dateFormat.format(date) + ' ' +
                timeFormat.format(date) +
                simpleDateFormat.format(date);
        return currentDate;
    }

    /**
     * Local midnight, in the default time zone, of the day that contains the timestamp.
     */
    public static long startOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * This method show in format:<br/>
     * Less than 2 days apart: relative date with time<br/>
     * Else: N days ago<br/>
     */
    public static String formatDaysAgo(long currentTime, long startTime) {
        String text;
        // Unlike daysBetween this counts whole elapsed 24-hour periods. Example: 47 hours apart
        // gives 1 and the relative form, while 48 hours gives 2 and the days-ago text. A start
        // later than currentTime gives zero or a negative number and also takes the relative form.
        int diffDays = (int) ((currentTime - startTime) / 1000 / 60 / 60 / 24);

        if ((diffDays >= 2)) {
            text = String.format(AppContext.getResourceString(R.string.days_ago), diffDays);
        } else {
            text = formatDateTimeRelative(startTime);
        }

        return text;
    }

    /**
     * Tomorrow, yesterday and today are decided by local calendar days through daysBetween, so a
     * time just after the next midnight counts as tomorrow even if only minutes away.
     */
    public static boolean isTomorrow(long millis) {
        long current = System.currentTimeMillis();
        long diff = daysBetween(current, millis);

        return diff == 1;
    }

    public static boolean isYesterday(long millis) {
        long current = System.currentTimeMillis();
        long diff = daysBetween(current, millis);

        return diff == -1;
    }

    public static boolean isToday(long millis) {
        long current = System.currentTimeMillis();
        long diff = daysBetween(current, millis);

        return diff == 0;
    }

    public static String formatGmtOffset(TimeZone tz) {
        // The raw offset excludes daylight saving; one hour is added below when the zone is in
        // daylight time right now.
        long offset = (long) tz.getRawOffset(); // offset in milliseconds
        int offsetHr = (int) (offset / DateUtils.HOUR_IN_MILLIS);
        // Hours and minutes are truncated toward zero, so both keep the sign of a negative offset
        // and Math.abs strips it below. Example: -12,600,000 ms gives -3 hours and -30 minutes,
        // printed GMT-03:30, and 19,800,000 ms gives GMT+05:30.
        int offsetMin = (int) (offset % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);

        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
            offset += DateUtils.HOUR_IN_MILLIS;
            offsetHr += 1;
        }

        // The sign comes from the adjusted offset rather than offsetHr, so -1,800,000 ms, with
        // zero whole hours, still prints GMT-00:30.
        return "GMT" + (offset >= 0 ? "+" : "-") + String.format("%1$02d", Math.abs(offsetHr)) + ":" + String.format("%1$02d", Math.abs(offsetMin));
    }

    public static boolean isWithinLastWeek(long millis) {
        long diff = daysBetween(System.currentTimeMillis(), millis);
        // Covers the six calendar days before today; today itself and every future date are
        // excluded.
        return diff > -7 && diff < 0;
    }

    public static boolean isSameDay(long time1 , long time2) {
        // True for the same local calendar day, whichever argument is earlier.
        return daysBetween(time1, time2) == 0;
    }

    /**
     * Check if task is due this year
     * @param millis Due time in millis
     * @return True if is this year else False
     */
    public static boolean isThisYear(long millis) {
        // Years are compared in the default time zone, so near the turn of the year the answer
        // depends on that zone.
        Calendar day1 = Calendar.getInstance();
        day1.setTime(new Date(System.currentTimeMillis()));

        Calendar day2 = Calendar.getInstance();
        day2.setTimeInMillis(millis);
        return day2.get(Calendar.YEAR) == day1.get(Calendar.YEAR);
    }

    /**
     * Check if task is due before the start of tomorrow
     * @param millis Due time in millis
     * @return True if is before tomorrow else False
     */
    public static boolean isBeforeTomorrow(long millis) {
        // Moves the current time to the next local midnight: hour 0 today, plus one day, then
        // minutes, seconds and milliseconds cleared. The comparison is strict, so exactly that
        // midnight already counts as tomorrow, and any past time is before it.
        Calendar day1 = Calendar.getInstance();
        day1.set(Calendar.HOUR_OF_DAY, 0);
        day1.add(Calendar.DAY_OF_MONTH,  1);
        day1.set(Calendar.SECOND, 0);
        day1.set(Calendar.MINUTE, 0);
        day1.set(Calendar.MILLISECOND, 0);
        return millis < day1.getTimeInMillis();
    }
}
