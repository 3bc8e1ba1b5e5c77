package date

import java.util.Calendar

/** Day arithmetic on epoch milliseconds, in the device's time zone. */
object DateUtils {

    /** The last millisecond of the day that holds the given time. */
    @JvmStatic
    fun endOfDay(timeMillis: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timeMillis
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return cal.timeInMillis
    }
}
