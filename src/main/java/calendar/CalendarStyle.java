/*
 * Holds three consecutive fixed integer ids under style-named constants.
 */
package calendar;

public final class CalendarStyle {
    public static final int STYLE_FIRST = 2132083543;
    public static final int STYLE_SECOND = 2132083544;
    public static final int STYLE_THIRD = 2132083545;
}
