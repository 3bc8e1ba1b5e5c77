/*
 * Caches boolean resource values by resource id inside a lazily created singleton. The first
 * lookup of an id reads the value through the context passed to setContext, so that context must
 * be set before any uncached id is queried. Later lookups of the same id return the cached
 * ConfigFlag without reading resources again.
 */
package app.config;

import android.content.Context;
import android.util.SparseArray;

import flags.ConfigFlag;

/**
 * A singleton class that caches the boolean value in a resource file
 * <p/>
 */
public final class BooleanResourceCache {

    // thread-safe singleton
    private static volatile BooleanResourceCache instance;

    private SparseArray<ConfigFlag> cache;
    private Context context;

    private BooleanResourceCache() {
        this.cache = new SparseArray<>();
    }

    public static BooleanResourceCache getInstance() {
        // The outer null check skips locking once the instance exists. The inner check under the
        // class lock stops two racing threads from each creating one. The volatile field makes the
        // fully built instance visible to other threads.
        if (instance == null) {
            synchronized (BooleanResourceCache.class) {
                if (instance == null) {
                    instance = new BooleanResourceCache();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isEnabled(int res_id) {
        return loadFlag(res_id).getValue();
    }

    /**
     * Synchronized so two threads missing the cache for the same id cannot both read the resource
     * and overwrite each other's entry.
     */
    private synchronized ConfigFlag loadFlag(int res_id) {
        ConfigFlag flag = cache.get(res_id);
        if (flag != null) {
            return flag;
        }
        boolean val = context.getResources().getBoolean(res_id);
        flag = new ConfigFlag(val, true);
        cache.put(res_id, flag);
        return flag;
    }
}
