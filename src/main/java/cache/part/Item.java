package cache.part;

/** An item part of a cache key; keys compare their parts by identity. */
public final class Item {
}
