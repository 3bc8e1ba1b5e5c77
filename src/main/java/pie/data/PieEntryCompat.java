/*
 * Entry subclass whose getX is deprecated but still returns Entry's value.
 */
package pie.data;

public class PieEntryCompat extends Entry {
    @Override
    @Deprecated
    public float getX() {
        return super.getX();
    }
}
