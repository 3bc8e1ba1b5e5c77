package app.calendar;

import app.dates.DateValue;
import app.dates.WeekDate;
import app.dates.WeekSpan;
import app.dateutil.DateEditor;

/**
 * Utility for week calculation.
 */
class WeekCalc {
  /**
   * Returns week index from `side` to given `day`.
   *
   * @param side baseline
   * @param weekDate week
   * @param day day
   * @return week index
   */
  static int weekIndex(WeekDate side, WeekDate weekDate, int day) {
    // Integer division truncates toward zero. Example: side weekday 3, target weekday 1, day 10
    // gives (10 - 2 - 1) / 7 + 1 = 2.
    if (side.weekday >= weekDate.weekday) {
      return (day - (side.weekday - weekDate.weekday) - 1) / 7 + 1;
    } else {
      // When the target weekday is later than side's, the gap is 7 minus the difference. Example:
      // side 1, target 3, day 10 gives (10 - 5 - 1) / 7 + 1 = 1.
      return (day - (7 - (weekDate.weekday - side.weekday)) - 1) / 7 + 1;
    }
  }

  /**
   * Returns the day of a month in given dynamic week, if the day exists.
   *
   * @param side `side` week date
   * @param weekStart start day
   * @param dynamicWeek index of dynamic week
   * @param weekDate week date of that dynamic week
   * @param monthStart offset subtracted from the result
   * @param monthLength number of days in month
   * @return day of that month or 0 if out of range
   */
  static int dayOfMonthInWeek(WeekDate side, int weekStart, int dynamicWeek, WeekDate weekDate,
                              int monthStart, int monthLength) {
    // Adding 7 before % keeps the offset in 0..6, since Java's % keeps the sign of the dividend.
    int monthStartWeek = (weekDate.weekday + 7 - side.weekday) % 7;
    int firstDay = monthStartWeek + 1;
    int day;
    // if dynamicWeek is not positive, count backward
    if (dynamicWeek > 0) {
      // Example: week 2, firstDay 3, monthStart 0 gives day 10.
      day = (dynamicWeek - 1) * 7 + firstDay - monthStart;
    } else {
      // keep the dividend positive for the division
      monthStartWeek += 379;
      day = monthStartWeek - (monthStartWeek - weekStart + 6) / 7 * 7 + (dynamicWeek + 1) * 7
        - monthStart;
    }
    // Zero marks a day outside 1..monthLength, so callers must treat 0 as "no such day".
    if (day > 0 && day <= monthLength) {
      return day;
    }
    return 0;
  }

  /**
   * Returns week index.
   *
   * @param weekSpan week span
   * @param weekDate week date
   * @param day day of month
   * @return week index
   */
  static int weekNumber(WeekSpan weekSpan, WeekDate weekDate, int day) {
    // Shifts the index from weekIndex by the span's count plus one.
    return weekIndex(weekSpan.weekday, weekDate, day) + weekSpan.count + 1;
  }

  /**
   * Returns the first date on or after the given date that falls on the given week date.
   *
   * @param d the date
   * @param wd week date
   * @return aligned result
   */
  static DateValue alignToWeekStart(DateValue d, WeekDate wd) {
    // The outer % 7 makes the step 0 when the weekday already matches, so such a date comes back
    // unchanged. Example: weekday 5 aligned to 1 moves 3 days.
    DateEditor e = new DateEditor(d);
    // move forward to the given week date
    e.day += (7 - (WeekDate.fromDate(d).weekday - wd.weekday + 7) % 7) % 7;
    return e.build();
  }

  /**
   * Returns the elements of an array in reverse order.
   *
   * @param array source array
   * @return reversed array
   */
  static int[] reverse(int[] array) {
    return reverseRange(array, 0, array.length);
  }

  /**
   * toIndex is exclusive. The result runs from toIndex - 1 down to index, and an empty range gives
   * an empty array. Example: {1,2,3,4} with 1, 3 gives {3,2}.
   */
  static int[] reverseRange(int[] array, int index, int toIndex) {
    IntList list = new IntList();
    while (--toIndex >= index) {
      list.add(array[toIndex]);
    }
    return list.toArray();
  }
}
