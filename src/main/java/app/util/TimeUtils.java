/*
 * Formats timestamps as absolute dates or relative "ago" text, works out when that relative text
 * will next change, and maps presence status codes to colours and string resources.
 * formatRelativeTime and getNextUpdateDelay share the same elapsed-time bands: under a minute, an
 * hour, a day, a week, and four weeks. A caller can therefore re-render a label after the returned
 * delay, and -1 marks the absolute-date band, whose text no longer changes.
 */
package app.util;

import app.interactor.AppContext;
import app.res.R;
import com.google.android.material.color.MaterialColors;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

public final class TimeUtils {
    public static String formatDateTime(final long time) {
        final Context context = AppContext.getAppContext();
        // Shows a date with the year and an abbreviated month, and no time of day.
        final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * Elapsed time is rounded down to whole units. For example, 2 h 30 min gives "2 hours", and
     * anything under a minute, including future times, reads as one minute. From 28 days on, a
     * numeric date is inserted into the onDate string.
     */
    public static String formatRelativeTime(final long time) {
        String relativeText;
        final long now = System.currentTimeMillis();
        final long elapsed = now - time;
        if (elapsed < 1 * DateUtils.MINUTE_IN_MILLIS) {
            relativeText = AppContext.getFormattedString(R.string.minutesAgo, 1);
        } else if (elapsed < 1 * DateUtils.HOUR_IN_MILLIS) {
            long minute = Math.floorDiv(elapsed, DateUtils.MINUTE_IN_MILLIS);
            relativeText = AppContext.getFormattedString(R.string.minutesAgo, minute);
        } else if (elapsed < 1 * DateUtils.DAY_IN_MILLIS) {
            long hour = Math.floorDiv(elapsed, DateUtils.HOUR_IN_MILLIS);
            relativeText = AppContext.getFormattedString(R.string.hoursAgo, hour);
        } else if (elapsed < DateUtils.WEEK_IN_MILLIS) {
            long day = Math.floorDiv(elapsed, DateUtils.DAY_IN_MILLIS);
            relativeText = AppContext.getFormattedString(R.string.daysAgo, day);
        } else if (elapsed < DateUtils.WEEK_IN_MILLIS * 4) {
            long weeks = Math.floorDiv(elapsed, DateUtils.WEEK_IN_MILLIS);
            relativeText = AppContext.getFormattedString(R.string.weeksAgo, weeks);
        } else {
            Context context = AppContext.getAppContext();
            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
            String dateText = DateUtils.formatDateTime(context, time, flags);
            relativeText = AppContext.getFormattedString(R.string.onDate, dateText);
        }
        return relativeText;
    }

    /**
     * Returns the milliseconds left until the next unit boundary, which is when the label's number
     * next changes. For example, 90 s elapsed gives 60000 − 30000 = 30000 ms, when the label goes
     * from 1 to 2 minutes, and 3 h 20 min elapsed gives 40 min.
     */
    public static long getNextUpdateDelay(final long time) {
        long delay;
        final long now = System.currentTimeMillis();
        final long elapsed = now - time;
        long millis;
        if (elapsed < 1 * DateUtils.MINUTE_IN_MILLIS) {
            millis = DateUtils.MINUTE_IN_MILLIS;
            // In the first band this is simply the time left until one full minute has passed. A
            // future timestamp makes elapsed negative, so the delay is longer than a minute.
            delay = millis - elapsed;
        } else if (elapsed < 1 * DateUtils.HOUR_IN_MILLIS) {
            millis = DateUtils.MINUTE_IN_MILLIS;
            delay = millis - elapsed % DateUtils.MINUTE_IN_MILLIS;
        } else if (elapsed < 1 * DateUtils.DAY_IN_MILLIS) {
            millis = DateUtils.HOUR_IN_MILLIS;
            delay = millis - elapsed % DateUtils.HOUR_IN_MILLIS;
        } else if (elapsed < DateUtils.WEEK_IN_MILLIS) {
            millis = DateUtils.DAY_IN_MILLIS;
            delay = millis - elapsed % DateUtils.DAY_IN_MILLIS;
        } else if (elapsed < DateUtils.WEEK_IN_MILLIS * 4) {
            millis = DateUtils.WEEK_IN_MILLIS;
            delay = millis - elapsed % DateUtils.WEEK_IN_MILLIS;
        } else {
            // Ignore the relative time if it's older than 4 weeks
            delay = -1;
        }
        return delay;
    }

    /**
     * Status 100 uses the online colour and 200 the offline colour. Any other code uses the
     * theme's presenceDefault attribute, or 0 when that attribute is missing.
     */
    public static int getStatusColor(Context context, int status) {
        switch (status) {
            case 100:
                return ContextCompat.getColor(context, R.color.presenceOnline);
            case 200:
                return ContextCompat.getColor(context, R.color.presenceOffline);
            default:
                return MaterialColors.getColor(context, R.attr.presenceDefault, 0);
        }
    }

    /**
     * Returns a string resource id, not text. Status 200 reads as away only when presence is
     * exactly "away", 400 reads as busy, and unknown codes read as none.
     */
    public static int getStatusText(int status, String presence) {
        switch (status) {
            case 100:
                return R.string.presenceOnline;
            case 200:
                if ("away".equals(presence)) {
                    return R.string.presenceAway;
                } else {
                    return R.string.presenceOffline;
                }
            case 400:
                return R.string.presenceBusy;
            default:
                return R.string.presenceNone;
        }
    }

    /** The time-of-day format flag of the device's setting (12 or 24 hours). */
    public static int getDateFlags(Context context) {
        return com.belrazo.binder.ui.util.DialogUtils.getTimeFormatFlag(context);
    }

    /** A duration in months, weeks, days, hours and minutes. */
    public static String formatDuration(Context context, long duration) {
        return TimeUtils2.buildDurationString(context.getResources(), duration);
    }
}
