/*
 * Hashable key over a copied list of TripleKey items plus a boolean flag. Equality and hash use
 * only the items and the flag, so two keys that differ only in limit are equal. The limit travels
 * with the key as extra data read through its getter, and matchesItems compares items while
 * ignoring the flag.
 */
package cache.key;

import java.util.ArrayList;
import java.util.List;

final class ListKey {
    private final List<TripleKey> items;
    private final boolean flag;
    private final int limit;

    ListKey(List<TripleKey> items, int limit, boolean flag) {
        // The copy means later edits to the caller's list cannot change this key's equality or
        // hash.
        this.items = new ArrayList<>(items);
        this.limit = limit;
        this.flag = flag;
    }

    List<TripleKey> getItems() {
        return items;
    }

    int getLimit() {
        return limit;
    }

    boolean matchesItems(List<TripleKey> items) {
        return this.items.equals(items);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ListKey)) {
            return false;
        }
        ListKey k2 = (ListKey) obj;
        return items.equals(k2.getItems()) && flag == k2.flag;
    }

    @Override
    public int hashCode() {
        return items.hashCode() ^ Boolean.valueOf(flag).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ").append(items).append(" }");
        return sb.toString();
    }
}
