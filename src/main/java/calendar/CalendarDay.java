/*
 * Wraps a DateValue as a parcelable calendar day. Instances come from the of/today/wrap factories
 * or are rebuilt from a Parcel. writeToParcel writes the year, month and day in that order, and
 * the Parcel constructor reads them back in the same order into DateValue.of. Equality, ordering
 * and range checks all delegate to the wrapped DateValue, while hashCode packs the year, month and
 * day into one integer.
 */
package calendar;

import android.os.Parcel;
import android.os.Parcelable;

import date.DateValue;

public final class CalendarDay implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates an empty typed
     * array.
     */
    public static final Creator<CalendarDay> CREATOR = new Creator<CalendarDay>() {
        @Override
        public CalendarDay createFromParcel(Parcel source) {
            return new CalendarDay(source);
        }

        @Override
        public CalendarDay[] newArray(int size) {
            return new CalendarDay[size];
        }
    };

    private final DateValue date;

    private CalendarDay(int year, int month, int day) {
        this.date = DateValue.of(year, month, day);
    }

    public static CalendarDay today() {
        return wrap(DateValue.now());
    }

    public static CalendarDay of(int year, int month, int day) {
        return new CalendarDay(year, month, day);
    }

    public static CalendarDay wrap(DateValue date) {
        // A null date yields null rather than a wrapper around null, so the other methods never
        // see a null field through this path.
        return date == null ? null : new CalendarDay(date);
    }

    private static int toKey(int year, int month, int day) {
        // Packs the fields as decimal digits, so year 12, month 3 and day 7 give 12*10000 + 3*100
        // + 7 = 120307; distinct days get distinct keys while month and day stay below 100.
        return year * 10000 + month * 100 + day;
    }

    public boolean isInRange(CalendarDay min, CalendarDay max) {
        // A null bound skips that side's check. The day counts as in range unless min is after it
        // or max is before it.
        return !(min != null && min.isAfter(this)) && !(max != null && max.isBefore(this));
    }

    public DateValue getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without touching the field.
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        return this.date.equals(((CalendarDay) o).getDate());
    }

    public int getDay() {
        return date.getDay();
    }

    @Override
    public int hashCode() {
        return toKey(this.date.getYear(), this.date.getMonth(), this.date.getDay());
    }

    public int getMonth() {
        return this.date.getMonth();
    }

    public int getYear() {
        return this.date.getYear();
    }

    @Override
    public String toString() {
        return "CalendarDay{" + this.date.getYear() + "-" + this.date.getMonth() + "-" + this.date.getDay() + "}";
    }

    public boolean isBefore(CalendarDay other) {
        // other must be non-null, because getDate is called on it directly.
        return date.isBefore(other.getDate());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below.
        dest.writeInt(date.getYear());
        dest.writeInt(date.getMonth());
        dest.writeInt(date.getDay());
    }

    public boolean isAfter(CalendarDay other) {
        return date.isAfter(other.getDate());
    }

    public CalendarDay(Parcel in) {
        // Java evaluates arguments left to right, so the three reads return the year, month and
        // day in the order they were written.
        this(in.readInt(), in.readInt(), in.readInt());
    }

    private CalendarDay(DateValue date) {
        this.date = date;
    }
}
