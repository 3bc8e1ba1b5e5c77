package collection;

import java.util.TreeMap;

/**
 * A map kept in key order whose values are collections of items (the timeline's grouped meets by
 * session key).
 */
public class SortedMultiMap<K, V> extends TreeMap<K, V> {
}
