/*
 * Converts between epoch milliseconds and "year-month-day" strings in the device's default time
 * zone; parseDate reads the form that formatDate writes and returns local midnight of that day.
 */
package app.media2;

import java.util.Calendar;
import java.util.Date;

public class AppDateUtils {
    public static String formatDate(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        String dateString;
        // Calendar months count from 0, so 1 is added here. Month 3 and day 7 print as "03" and
        // "07", while the year is never padded.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        dateString = cal.get(Calendar.YEAR) + "-" +
                (month < 10 ? "0" + month : month) + "-" +
                (day < 10 ? "0" + day : day);
        return dateString;
    }

    public static Date parseDate(String dateString) {
        Calendar cal = Calendar.getInstance();
        String[] dateTokens = dateString.split("-");
        int year = Integer.parseInt(dateTokens[0]);
        int month = Integer.parseInt(dateTokens[1]) - 1;
        int day = Integer.parseInt(dateTokens[2]);
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
