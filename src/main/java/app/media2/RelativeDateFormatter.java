package app.media2;

import app.interactor.AppContext;

import app.interactor.MyProfileInteractorImpl;
import app.res.R;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.DialogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that turn epoch millis into display strings through DateUtils, using the context
 * from AppContext. Day and year comparisons use the device's default time zone and the clock at
 * call time.
 */
public class RelativeDateFormatter {

    /**
     * Format the date in format system defined, print year if time is not in current year
     * @param time the time in millis
     * @return date in String
     */
    public static String formatDateWithYearIfNeeded(long time) {
        // Same flags as formatDateNoWeekday and formatDateShortYear, so all three return the same
        // text.
        int dateFlags = DateUtils.FORMAT_SHOW_DATE;
        if (!isThisYear(time)) {
            dateFlags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        dateFlags |= DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
    }

    /**
     * This method construct time string in such formats:
     * TODAY
     * TOMORROW
     * YESTERDAY
     * ELSE -> date, with year if not in current year
     */
    public static String formatRelativeDate(long time) {
        return formatRelativeDay(time, false, false);
    }

    /**
     * This method construct date string in such formats:
     * THIS_YEAR -> abbreviated month and day
     * ELSE -> numeric date if numericDate is set, else abbreviated date with year
     */
    public static String formatDateOrTime(long time, boolean numericDate) {
        // numericDate only matters outside the current year. Times in the current year always get
        // an abbreviated month and day.
        int dateFlags;
        if (isThisYear(time)) {
            dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        } else if (numericDate) {
            dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        } else {
            dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        }

        return DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
    }

    /**
     * This method construct time string in such formats:
     * TODAY
     * TOMORROW
     * YESTERDAY
     * THIS_WEEK -> WEEKDAY
     *
     * @param time Time in millis
     * @param todayPrefix If true the time is shown for TODAY
     * @param weekdayLongFormat If true show the weekday for dates within the last week
     * @return Relative Date String
     */
    public static String formatRelativeDay(long time, boolean todayPrefix, boolean weekdayLongFormat) {
        return formatRelativeDayFull(time, todayPrefix, weekdayLongFormat, false);
    }

    /**
     * This method construct time string in such formats:
     * TODAY
     * TOMORROW
     * YESTERDAY
     * THIS_WEEK -> WEEKDAY
     *
     * @param time Time in millis
     * @param todayPrefix If true the time is shown for TODAY
     * @param weekdayLongFormat If true show the weekday for dates within the last week
     * @param monthDayLongFormat If true use a numeric date for dates not in current year
     * @return Relative Date String
     */
    public static String formatRelativeDayFull(long time, boolean todayPrefix, boolean weekdayLongFormat, boolean monthDayLongFormat) {
        return formatRelativeOrDate(time, todayPrefix, weekdayLongFormat, monthDayLongFormat, true);
    }

    /**
     * This method construct time string in such formats:
     * TODAY
     * TOMORROW
     * YESTERDAY
     * THIS_WEEK -> WEEKDAY
     *
     * @param time Time in millis
     * @param todayPrefix If true the time is shown for TODAY
     * @param weekdayLongFormat If true show the weekday for dates within the last week
     * @param monthDayLongFormat If true use a numeric date for dates not in current year
     * @param showYesterday If true yesterday is show in text
     * @return Relative Date String
     */
    public static String formatRelativeOrDate(long time, boolean todayPrefix, boolean weekdayLongFormat,
                                              boolean monthDayLongFormat, boolean showYesterday) {
        // The clock is read once per call. Every label is relative to that moment, so a stored
        // result can be wrong after local midnight.
        long currentTime = System.currentTimeMillis();
        long diffDays = daysBetween(currentTime, time);
        String label;
        Context context = AppContext.getAppContext();
        // Branches are tested in order and the first match wins. The weekday and year branches
        // only see times not matched above.
        if (diffDays == 0) {
            if (todayPrefix) {
                // This branch is today, so formatTodayTime with true returns only the time of day.
                label = formatTodayTime(time, true);
            } else {
                label = context.getString(R.string.today);
            }

        } else if (diffDays == -1 && showYesterday) {
            label = context.getString(R.string.yesterday);

        } else if (diffDays == 1) {
            label = context.getString(R.string.tomorrow);

        } else if (isWithinLastWeek(time) && weekdayLongFormat) {
            label = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY);

        } else if (isThisYear(time)) {
            int dateFlags = DateUtils.FORMAT_SHOW_DATE;
            label = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_ALL | dateFlags);

        } else {
            int dateFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            if (monthDayLongFormat) {
                // Replaces the flags entirely, so FORMAT_ABBREV_ALL and FORMAT_SHOW_YEAR are both
                // dropped in favour of a numeric date.
                dateFlags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE;
            }
            label = DateUtils.formatDateTime(context, time, dateFlags);
        }
        return label;
    }

    /**
     * <p>This method construct date display.</p>
     *
     * Format THIS YEAR: Nov 30 no Year
     * Format ELSE: Nov 30 with Year
     *
     * @param time Time in millis
     * @return Date String
     */
    public static String formatDateNoWeekday(long time) {
        int dateFlags = DateUtils.FORMAT_SHOW_DATE;
        if (!isThisYear(time)) {
            dateFlags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        dateFlags |= DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
    }

    /**
     * <p>This method construct time string in such formats:</p>
     *
     * Format TODAY: TODAY 12:34aM
     * Format YESTERDAY: YESTERDAY 12:34AM
     * Format ELSE: MM/DD/YYYY 12:34AM

     * @param time Time in millis
     * @return Relative Date String with Time
     */
    public static String formatRelativeDateTime(long time) {
        return formatRelativeDateTimeOpt(time, true);
    }


    /**
     * <p>This method construct time string in such formats:</p>
     *
     * Format TODAY: TODAY 12:34aM
     * Format YESTERDAY: YESTERDAY 12:34AM
     * Format ELSE: MM/DD/YYYY 12:34AM

     * @param time Time in millis
     * @param showWeekDay If true show the weekday for dates within the last week
     * @return Relative Date String with Time
     */
    public static String formatRelativeDateTimeOpt(long time, boolean showWeekDay) {
        return formatRelativeDateTimeFull(time, true, showWeekDay);
    }

    /**
     * <p>This method construct time string in such formats:</p>
     *
     * Format TODAY: TODAY 12:34aM
     * Format YESTERDAY: YESTERDAY 12:34AM
     * Format TOMORROW: TOMORROW 12:34AM
     * Format This Week: SAT 12:34AM
     * Format This Year: OCT 3, 12:34AM
     * Format ELSE: MM/DD/YYYY 12:34AM

     * @param time Time in millis
     * @param withTodayText If true TODAY is prepended in case of TODAY, else return 12:34AM only
     * @param showWeekDay If true show 'SAT' before date else not
     * @return Relative Date String with Time
     */
    public static String formatRelativeDateTimeFull(long time, boolean withTodayText, boolean showWeekDay) {
        Context context = AppContext.getAppContext();

        String todayText = context.getString(R.string.today);
        String yesterdayText = context.getString(R.string.yesterday);
        String tomorrowText = context.getString(R.string.tomorrow);
        String text;

        // Today is tested with DateUtils.isToday, while the later branches use daysBetween. Both
        // work on the local calendar day.
        if (DateUtils.isToday(time)) {
            int dateFlags = DateUtils.FORMAT_SHOW_TIME |
                            DateUtils.FORMAT_NUMERIC_DATE |
                            DialogUtils.getTimeFormatFlag(context); // i18n-based
            // With withTodayText false, today returns only the time, the same text as
            // formatTodayTime with showHoursOnly.
            if (withTodayText) {
                text = todayText + ", " + DateUtils.formatDateTime(context, time, dateFlags);
            } else {
                text = DateUtils.formatDateTime(context, time, dateFlags);
            }
        } else if (isYesterday(time)) {
            int dateFlags = DateUtils.FORMAT_SHOW_TIME |
                            DateUtils.FORMAT_NUMERIC_DATE |
                            DialogUtils.getTimeFormatFlag(context); // i18n-based
            text = yesterdayText + ", " + DateUtils.formatDateTime(context, time, dateFlags);
        } else if (isTomorrow(time)) {
            int dateFlags = DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_NUMERIC_DATE |
                    DialogUtils.getTimeFormatFlag(context); // i18n-based
            text = tomorrowText + ", " + DateUtils.formatDateTime(context, time, dateFlags);
        } else if (isWithinLastWeek(time) && showWeekDay) {
            text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY) + ", " +
                    DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DialogUtils.getTimeFormatFlag(context));
        } else if (!isThisYear(time)) { // not this year
            text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DialogUtils.getTimeFormatFlag(context));
        } else {
            text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DialogUtils.getTimeFormatFlag(context));
        }
        return text;
    }

    /**
     * This method construct time string in such formats:
     *
     * THIS YEAR: June 18, 11:12 am
     * ELSE: June 17, 2019, 11:12 am
     *
     * @param time Time in millis
     * @return Date String with Time
     */
    public static String formatDateTimeCompact(long time) {
        String text;
        Context context = AppContext.getAppContext();
        int dateFlags;
        if (isThisYear(time)) {
            dateFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DialogUtils.getTimeFormatFlag(context);
        } else { // not this year
            dateFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DialogUtils.getTimeFormatFlag(context);
        }
        text = DateUtils.formatDateTime(context, time, dateFlags);
        return text;
    }

    /**
     * <p>This method construct time string in such formats:</p>
     *
     * THIS YEAR: Jun 18
     * ELSE: Jun 18, 2017
     *
     * @param time Time in millis
     * @return Date String
     */
    public static String formatDateShortYear(long time) {
        int dateFlags = DateUtils.FORMAT_SHOW_DATE;
        if (!isThisYear(time)) {
            dateFlags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        dateFlags |= DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
    }

    /**
     * <p>This method construct time string in such formats:</p>
     *
     * 6W 5D
     *
     *
     * @param time Time in millis
     * @return Duration String in weeks and days
     */
    public static String formatElapsedDuration(Context context, long time) {
        // Splits a positive duration into whole weeks and leftover whole days, and drops hours.
        // Zero, negative or under-one-day input returns an empty string. Example: 45 days gives 6
        // weeks, then 3 days, joined by a space.
        String onBehalf = "";
        int week = 0;
        int day = 0;
        if (time > 0) {
            if (time >= 7 * DateUtils.DAY_IN_MILLIS) {
                week = (int) (time / (DateUtils.DAY_IN_MILLIS * 7));
                onBehalf += context.getResources().getQuantityString(
                        R.plurals.weeks, week, week);
                // Keeping only the remainder under a week means the day count below is 0 to 6.
                time = time % (7 * DateUtils.DAY_IN_MILLIS);
            }
            if (time >= 1 * DateUtils.DAY_IN_MILLIS) {
                day = (int) (time / (DateUtils.DAY_IN_MILLIS));
                // The space is added only after a week part, so a days-only result has no leading
                // space.
                if (!TextUtils.isEmpty(onBehalf)) {
                    onBehalf += " ";
                }
                onBehalf += context.getResources().getQuantityString(
                        R.plurals.days, day, day);
            }
        }
        return onBehalf;
    }

    /**
     * Formats the time as a relative date with time, see {@link #formatRelativeDateTime(long)}.
     *
     * @param time Time in millis
     * @return Time in pre-defined format
     */
    public static String formatTodayOrDateTime(long time) {
        return formatTodayTime(time, false);
    }

    /**
     * This method construct time string in such formats:
     *
     * TODAY: hh:mm a ( e.g. 6:12 p.m. )
     * otherwise relative date with time
     *
     * @param time timestamp
     * @param showHoursOnly in the case of today is to return hours only
     * @return the relative string of formatted date time.
     */

    public static String formatTodayTime(long time, boolean showHoursOnly) {
        String finalTime;
        // Both conditions must hold to get the bare time. Otherwise the full
        // formatRelativeDateTime form is used, which for today puts the today label in front.
        if (DateUtils.isToday(time) && showHoursOnly) {
            int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE |
                            DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
            finalTime = DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
        } else {
            finalTime = formatRelativeDateTime(time);
        }
        return finalTime;
    }

    public static String formatTimeWithFlags(long time) {
        int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE |
                DialogUtils.getTimeFormatFlag(AppContext.getAppContext()); // i18n-based
        return DateUtils.formatDateTime(AppContext.getAppContext(), time, dateFlags);
    }

    /**
     * Format the time into relative time label
     * Today:
     * Yesterday:
     * Past:
     * Future:
     *
     * @param timestamp the timestamp in millis
     * @return String after formatting
     */
    public static String formatRelativeLabel(Context context, long timestamp, boolean includeTime) {
        // With includeTime, the label is always due_on around formatDateOrTime, and the
        // past/future split below is skipped. None of formatDateOrTime's flag sets shows a time of
        // day.
        if (includeTime) {
            return context.getString(R.string.due_on, formatDateOrTime(timestamp, false));
        } else {
            if (isToday(timestamp)) {
                return context.getString(R.string.due_today);
            } else if (isTomorrow(timestamp)) {
                return context.getString(R.string.due_one_day);
            } else {
                // From here the timestamp is neither today nor the next day. isYesterday below
                // (difference -1) picks out the day before today, which is always earlier than
                // current.
                long current = System.currentTimeMillis();
                if (timestamp < current) {
                    // in the past
                    if (isYesterday(timestamp)) {
                        return context.getString(R.string.overdue_one_day);
                    } else {
                        return context.getString(R.string.overdue_since,
                            formatRelativeOrDate(timestamp, false, false, false, false));
                    }
                } else {
                    return context.getString(R.string.due_on,
                        formatRelativeOrDate(timestamp, false, false, false, false));
                }
            }
        }
    }

    /**
     * Counts calendar-day boundaries, not 24-hour spans. Both instants are cut to local midnight
     * in the default time zone before subtracting. The result is positive when millis2 falls on a
     * later day than millis1 and negative when it falls on an earlier day. Example: millis1 at
     * 00:10 and millis2 at 23:50 the evening before give -1, although they are only 20 minutes
     * apart.
     */
    public static long daysBetween(long millis1, long millis2) {
        Calendar day1 = Calendar.getInstance(Locale.getDefault());
        day1.setTimeInMillis(millis1);
        day1.set(Calendar.HOUR_OF_DAY, 0);
        day1.set(Calendar.MINUTE, 0);
        day1.set(Calendar.SECOND, 0);
        day1.set(Calendar.MILLISECOND, 0);
        long day1InMillis = day1.getTimeInMillis();
        // The same Calendar is reused for the second instant, so day1InMillis has to be read
        // before this call.
        day1.setTimeInMillis(millis2);
        day1.set(Calendar.HOUR_OF_DAY, 0);
        day1.set(Calendar.MINUTE, 0);
        day1.set(Calendar.SECOND, 0);
        day1.set(Calendar.MILLISECOND, 0);
        long day2InMillis = day1.getTimeInMillis();
        return (day2InMillis - day1InMillis) / DateUtils.DAY_IN_MILLIS;
    }

    /**
     * True for times from today's date up to 6 days after it: the mirror of isWithinLastWeek
     * with today included.
     */
    public static boolean isNearFuture(long millis) {
        long diff = daysBetween(System.currentTimeMillis(), millis);
        return diff >= 0 && diff < 7;
    }

    /**
     * True only for times 1 to 6 days before today's date. Today and exactly seven days back are
     * excluded. Example: on a Friday, the previous Saturday counts and the previous Friday does
     * not.
     */
    public static boolean isWithinLastWeek(long millis) {
        long diff = daysBetween(System.currentTimeMillis(), millis);
        return diff > -7 && diff < 0;
    }

    public static boolean isSameYear(long millis1, long millis2) {
        Calendar day1 = Calendar.getInstance();
        day1.setTime(new Date(millis2));

        Calendar day2 = Calendar.getInstance();
        day2.setTimeInMillis(millis1);
        return day2.get(Calendar.YEAR) == day1.get(Calendar.YEAR);
    }

    /**
     * Check if task is due this year
     * @param millis Due time in millis
     * @return True if is this year else False
     */
    public static boolean isThisYear(long millis) {
        // Compares the calendar YEAR in the default time zone, not a twelve-month window. On Jan
        // 1, a time from the day before already counts as another year, so callers print its year.
        Calendar day1 = Calendar.getInstance();
        day1.setTime(new Date(System.currentTimeMillis()));

        Calendar day2 = Calendar.getInstance();
        day2.setTimeInMillis(millis);
        return day2.get(Calendar.YEAR) == day1.get(Calendar.YEAR);
    }

    public static boolean isToday(long millis) {
        long currentMillis = System.currentTimeMillis();
        long diff = daysBetween(currentMillis, millis);
        return diff == 0;
    }

    public static boolean isYesterday(long millis) {
        long currentMillis = System.currentTimeMillis();
        long diff = daysBetween(currentMillis, millis);
        return diff == -1;
    }

    public static boolean isTomorrow(long millis) {
        long currentMillis = System.currentTimeMillis();
        long diff = daysBetween(currentMillis, millis);
        return diff == 1;
    }
}
