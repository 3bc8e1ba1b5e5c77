/*
 * Formats an epoch-millisecond timestamp for display with DateUtils.formatDateTime, using the
 * application context and a fixed set of format flags.
 */
package app.util;

import android.text.format.DateUtils;


import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import java.util.Calendar;

public class TimeFormatUtil {
    public static String formatTimestamp(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return DateUtils.formatDateTime(AppContext.getAppContext(), calendar.getTimeInMillis(), 524308);
    }
}
