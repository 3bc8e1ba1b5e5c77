/*
 * Holds a single fixed integer id under a string-named constant.
 */
package calendar;

public final class CalendarString {
    public static final int STRING_MAIN = 2132019644;
}
