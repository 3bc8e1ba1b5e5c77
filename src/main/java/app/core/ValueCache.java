/*
 * Process-wide cache, backed by a ConcurrentHashMap, from an org id and unique id pair to any
 * object. The key is the two ids concatenated, with null treated as empty, so ("ab","c") and
 * ("a","bc") share the key "abc". put ignores null values and an empty key. get returns null for a
 * missing key, and remove does nothing when the key is absent.
 */
package app.core;

import android.text.TextUtils;

import app.media2.UrlUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存类
 */
public final class ValueCache {

    private ConcurrentHashMap<String, Object> cache;

    public static ValueCache getInstance() {
        return InstanceHolder.instance;
    }

    private ValueCache() {
        if (this.cache == null) {
            this.cache = new ConcurrentHashMap<>();
        }
    }

    private String buildKey(String orgId, String uniqueId) {
        return UrlUtils.emptyIfNull(orgId) + UrlUtils.emptyIfNull(uniqueId);
    }

    public Object get(String orgId, String uniqueId) {
        String key = buildKey(orgId, uniqueId);
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        return null;
    }

    public void put(String orgId, String uniqueId, Object value) {
        String key = buildKey(orgId, uniqueId);
        if (!TextUtils.isEmpty(key) && value != null) {
            cache.put(key, value);
        }
    }

    /**
     * remove 缓存
     */
    public void remove(String orgId, String uniqueId) {
        String key = buildKey(orgId, uniqueId);
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
    }

    private static class InstanceHolder {
        private static final ValueCache instance = new ValueCache();
    }
}
