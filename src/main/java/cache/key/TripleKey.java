/*
 * Key made of two Item parts and an optional Slot, compared null-safely on all three so it works
 * in hash-based lookups. The hasThird flag is stored but plays no part in equality or hashing, so
 * keys that differ only in it are equal.
 */
package cache.key;

import cache.part.Item;
import cache.part.Slot;

final class TripleKey {
    private final Item first;
    private final Item second;
    private final Slot third;
    private final boolean hasThird;

    TripleKey(Item first, Item second, Slot third, boolean hasThird) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.hasThird = hasThird;
    }

    /**
     * A null matches only another null; otherwise the first object's equals decides.
     */
    private static boolean equalsNullSafe(Object a, Object b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    private static int hashCodeNullSafe(Object a) {
        if (a == null) {
            return 0;
        } else {
            return a.hashCode();
        }
    }

    Slot getThird() {
        return third;
    }

    Item getFirst() {
        return first;
    }

    Item getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TripleKey)) {
            return false;
        }
        TripleKey k2 = (TripleKey) obj;
        return equalsNullSafe(first, k2.first) &&
                equalsNullSafe(second, k2.second) &&
                equalsNullSafe(third, k2.third);
    }

    public boolean isSecondNull() {
        return second == null;
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes, with null counting as 0; swapping first and second keeps the
        // hash, but equals still tells the two keys apart because it compares by position.
        return hashCodeNullSafe(first) ^
                hashCodeNullSafe(second) ^
                hashCodeNullSafe(third);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the Slot by its index rather than by its own toString, and prints null when the
        // Slot is absent.
        sb.append("[ ").append(first).append(" , ").append(second).append(" : ").
                append(third == null ? "null" : third.getIndex()).append(" ]");
        return sb.toString();
    }
}
