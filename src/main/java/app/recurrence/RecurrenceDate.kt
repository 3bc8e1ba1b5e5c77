package app.recurrence

import java.util.Locale

/**
 * A local date and time in a recurrence exception list (exdate). toString gives the
 * yyyyMMdd'T'HHmmss form that RecurrenceCalculator reads back; month is 1-based.
 */
class RecurrenceDate(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
) {
    override fun toString(): String =
        String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", year, month, day, hour, minute, second)
}
