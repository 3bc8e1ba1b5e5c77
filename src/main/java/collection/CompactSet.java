package collection;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A set for a few elements, kept in one array list: lookups scan it, which costs less than hashing
 * while the set stays small. Iterates in insertion order.
 */
public class CompactSet<E> extends AbstractSet<E> {

    private final ArrayList<E> elements;

    public CompactSet() {
        elements = new ArrayList<>();
    }

    public CompactSet(int initialCapacity) {
        elements = new ArrayList<>(initialCapacity);
    }

    @Override
    public boolean add(E e) {
        if (elements.contains(e)) {
            return false;
        }
        return elements.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
