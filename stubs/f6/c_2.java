package f6;

/**
 * Stand-in for an RFC 2445 (iCalendar) library's date-time value, which no served package
 * provides: a floating date-time (no time zone) built from its fields, month 1-based, whose
 * string form is the iCalendar DATE-TIME, yyyyMMdd'T'HHmmss, as an EXDATE list takes it.
 */
public final class c_2 {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public c_2(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%04d%02d%02dT%02d%02d%02d", year, month, day, hour, minute, second);
    }
}
