package app.render;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Rendered page bitmaps, by page id, within an eighth of the heap; cleared when the page view closes. */
public final class RenderCache {
    private static final RenderCache INSTANCE = new RenderCache();

    private final LruCache<String, Bitmap> bitmaps =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private RenderCache() {
    }

    public static RenderCache getInstance() {
        return INSTANCE;
    }

    public void clear() {
        bitmaps.evictAll();
    }
}
