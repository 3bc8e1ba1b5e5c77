/*
 * Keeps per-key groups of views in static maps so that everything registered under one key can be
 * released together. trackView adds a view to its key's list and creates the map and list on first
 * use. recycleViews and recycleImages later walk a key's list, release each still-reachable view,
 * then empty and drop the list. The map is a WeakHashMap and the lists hold weak references, so
 * this registry alone keeps neither a key nor a view alive.
 */
package app.media2;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageRecycler {
    private static final String TAG = "d0";
    private static Map<Object, List<WeakReference<ImageView>>> imagesByKey;
    private static Map<Object, List<WeakReference<View>>> viewsByKey;

    public static void trackView(Object key, View view) {
        if (view == null) {
            return;
        }
        if (viewsByKey == null) {
            viewsByKey = new WeakHashMap<Object, List<WeakReference<View>>>();
        }

        List<WeakReference<View>> views = viewsByKey.get(key);
        if (views == null) {
            views = new ArrayList<WeakReference<View>>();
            viewsByKey.put(key, views);
        }
        // Duplicates are not checked, so tracking the same view twice under one key makes
        // recycleViews process it twice.
        views.add(new WeakReference<View>(view));
    }

    public static void recycleBitmap(final Bitmap bmp) {
        // The isRecycled check makes a second call on the same bitmap do nothing.
        if (bmp != null && (!bmp.isRecycled())) {
            bmp.recycle();
        }
    }

    public static void clearImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(null);
    }

    public static void recycleImages(final Object key) {
        if (null == imagesByKey) {
            return;
        }
        List<WeakReference<ImageView>> wrImages = imagesByKey.get(key);
        if (wrImages == null) {
            return;
        }

        Log.d(TAG, "recycle() with key: " + key);
        // wrImage.get() is null once an ImageView has been collected, and clearImage returns early
        // on null, so stale entries are skipped.
        for (WeakReference<ImageView> wrImage : wrImages) {
            ImageView imageView = wrImage.get();
            clearImage(imageView);
        }
        wrImages.clear();
        imagesByKey.remove(key);
    }

    public static void recycleViews(final Object key) {
        if (null == viewsByKey) {
            return;
        }
        List<WeakReference<View>> subViews = viewsByKey.get(key);
        if (subViews == null) {
            return;
        }

        for (WeakReference<View> wrView : subViews) {
            View view = wrView.get();
            DialogUtils.recycleView(view);
        }
        subViews.clear();
        viewsByKey.remove(key);
    }
}
