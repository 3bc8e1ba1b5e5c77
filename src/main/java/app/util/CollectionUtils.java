/*
 * Stateless static helpers over collections, none of which fails on a null collection: isEmpty
 * counts null as empty, join renders it as "null", and toIdList returns an empty list.
 */
package app.util;

import app.model2.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small helpers over collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The items' strings, comma separated, for logs.
     */
    public static String join(Collection<?> items) {
        if (items == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        // first holds back the separator before the first item, so two items give "[a, b]" and an
        // empty collection gives "[]".
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(item);
            first = false;
        }
        return sb.append(']').toString();
    }

    /**
     * The ids of the given entities, in order.
     */
    public static List<String> toIdList(Collection<? extends Entity> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (Entity item : items) {
                // A null entry keeps its slot as a null id, so the result's size and positions
                // match the input.
                ids.add(item == null ? null : item.getId());
            }
        }
        return ids;
    }
}
