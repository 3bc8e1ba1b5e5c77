/*
 * Mutable int counter with a dirty flag; create starts with a value of 0 and dirty false, and
 * createWithValue also sets the value.
 */
package app.model;

public class Tally {
    public boolean dirty = false;
    public int value;

    public static Tally create() {
        return new Tally();
    }

    public static Tally createWithValue(int value) {
        Tally tally = create();
        tally.value = value;
        return tally;
    }
}
