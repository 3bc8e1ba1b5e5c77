/*
 * Holds a single fixed integer id under a layout-named constant.
 */
package calendar;

public final class CalendarLayout {
    public static final int LAYOUT_MAIN = 2131558512;
}
