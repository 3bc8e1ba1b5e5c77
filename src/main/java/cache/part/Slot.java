package cache.part;

/** The slot part of a cache key: a numbered position. */
public final class Slot {

    private final int index;

    public Slot(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Slot && ((Slot) obj).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
