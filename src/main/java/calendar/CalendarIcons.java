/*
 * Groups fixed integer ids under icon-named constants in one holder.
 */
package calendar;

public final class CalendarIcons {
    public static final int ICON_FIRST = 2131231832;
    public static final int ICON_SECOND = 2131231833;
}
