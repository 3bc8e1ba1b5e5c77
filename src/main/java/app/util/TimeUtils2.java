package app.util;

import android.content.res.Resources;
import android.text.TextUtils;

import app.res.R;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils2 {

  /**
   * Rounds the time up to a 5 minutes mark.
   * 1. If the time is at or after 11:55pm, it is set to 11:55pm of the same day.
   * 2. If the minute is before :55, it is rounded up to the next 5 minutes mark in the same hour.
   * 3. Otherwise it is set to the start of the next hour.
   *
   * @param date current date time
   * @return the rounded date time
   */
  public static Date roundUpToFiveMinutes(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
    int minutes = c.get(Calendar.MINUTE);

    // This clamps to 23:55 rather than rolling into the next day, so inputs from 23:56 to 23:59
    // come back up to four minutes earlier.
    if (hourOfDay == 23 && minutes >= 55) {
      // Keep the latest 5 minutes mark of today
      c.set(Calendar.MINUTE, 55);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      return c.getTime();
    } else if (minutes < 55) {
      // Set to the next 5 mins duration.
      int i = minutes % 10;
      c.add(Calendar.MINUTE, (i == 0) || (i == 5) ? 0 : (i < 5 ? (5 - i) : (10 - i)));
      // Seconds are dropped without rounding up, so 10:15:30 becomes 10:15, not 10:20.
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      return c.getTime();
    } else {
      // Set to the start of the next hour.
      c.add(Calendar.HOUR_OF_DAY, 1);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      return c.getTime();
    }
  }

  /**
   * -1 and 0 are special values. Any other value under one minute, or any negative value, gives an
   * empty duration string inside the format.
   */
  public static String formatDurationText(Resources resources, long duration) {
    String msg;
    if (duration == -1L) {
      msg = resources.getString(R.string.duration_unlimited);
    } else if (duration == 0L) {
      msg = resources.getString(R.string.duration_none);
    } else {
      String durationText = buildDurationString(resources, duration);
      msg = resources.getString(R.string.duration_format, durationText);
    }

    return msg;
  }

  /**
   * Units are fixed blocks: a month is 30 days and a week is 7 days. For example, 40 days splits
   * into 1 month, 1 week and 3 days. A count of 1 uses the singular string.
   */
  public static String buildDurationString(Resources resources, long duration) {
    StringBuffer buffer = new StringBuffer();
    int months = (int) (duration / 2592000000L);
    if (months > 0) {
      if (months == 1) {
        buffer.append(resources.getString(R.string.duration_month, months) + ", ");
      } else if (months > 1) {
        buffer.append(resources.getString(R.string.duration_months, months) + ", ");
      }
    }

    duration = duration % 2592000000L;
    int weeks = (int) (duration / 604800000L);
    if (weeks > 0) {
      if (weeks == 1) {
        buffer.append(resources.getString(R.string.duration_week, weeks) + ", ");
      } else {
        buffer.append(resources.getString(R.string.duration_weeks, weeks) + ", ");
      }
    }

    duration = duration % 604800000L;
    int days = (int) (duration / 86400000L);
    if (days > 0) {
      if (days == 1) {
        buffer.append(resources.getString(R.string.duration_day, days) + ", ");
      } else if (days > 1) {
        buffer.append(resources.getString(R.string.duration_days, days) + ", ");
      }
    }

    duration = duration % 86400000L;
    int hours = (int) (duration / 3600000L);
    if (hours > 0) {
      if (hours == 1) {
        buffer.append(resources.getString(R.string.duration_hour, hours) + ", ");
      } else if (hours > 1) {
        buffer.append(resources.getString(R.string.duration_hours, hours) + ", ");
      }
    }

    duration = duration % 3600000L;
    int min = (int) (duration / 60000L);
    if (min > 0) {
      if (min == 1) {
        buffer.append(resources.getString(R.string.duration_minute, min) + ", ");
      } else if (min > 1) {
        buffer.append(resources.getString(R.string.duration_minutes, min) + ", ");
      }
    }

    String result = buffer.toString();
    if (!TextUtils.isEmpty(result)) {
      // Drops the trailing ", " left by the last unit appended.
      result = result.substring(0, result.length() - 2);
    }

    return result;
  }

  /**
   * Get the 9:00am time in millis
   *
   * @param millis time in millis
   * @return 9:00am time in millis
   */
  public static long getNineAmMillis(long millis) {
    // Uses the default time zone, so the result is 9:00 on that local calendar day, which may be
    // before millis.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    calendar.set(Calendar.HOUR_OF_DAY, 9);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }
}
