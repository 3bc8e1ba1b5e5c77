package share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import app.annotation.AnnotationStore;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FileResource;
import app.media2.FileUriHelper;
import com.belrazo.util.Log;

/**
 * Shares a page's file or a file with another app: start() fetches the file's content and offers
 * it through the system's share sheet. reset() clears what an earlier share left; the store, the
 * screen and the entity are set before start().
 */
public final class ShareHelper {
    private static final String TAG = "ShareHelper";
    private static final ShareHelper INSTANCE = new ShareHelper();

    private AnnotationStore annotationStore;
    private Activity context;
    private Entity entity;

    private ShareHelper() {
    }

    public static ShareHelper getInstance() {
        return INSTANCE;
    }

    /** Fills the shared instance afresh and starts the share, as the page viewer's startFileShare does (the files tab's Share). */
    public static void shareFile(Activity activity, AnnotationStore store, Entity entity) {
        INSTANCE.reset();
        INSTANCE.setAnnotationStore(store);
        INSTANCE.setContext(activity);
        INSTANCE.setEntity(entity);
        INSTANCE.start();
    }

    public void reset() {
        annotationStore = null;
        context = null;
        entity = null;
    }

    public void setAnnotationStore(AnnotationStore store) {
        this.annotationStore = store;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    /** As setContext. */
    public void setActivity(Activity activity) {
        setContext(activity);
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public void start() {
        final Activity activity = context;
        final FileItem file = entity instanceof BinderPage ? ((BinderPage) entity).getFileResource()
                : entity instanceof FileItem ? (FileItem) entity : null;
        final FileResource resource = file != null ? file.getOriginalResource() : null;
        if (activity == null || resource == null) {
            Log.w(TAG, "start: nothing to share");
            return;
        }
        final String name = file.getName();
        resource.updateContentPath(new Entity.Callback() {
            @Override
            public void onSuccess(String key, String path) {
                if (path != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> share(activity, new File(path), name));
                }
            }

            @Override
            public void onProgress(String key, long total, long received) {
            }

            @Override
            public void onError(String key, int code, String message) {
                Log.w(TAG, "start: code={}, message={}", code, message);
            }
        });
    }

    /** As start(): the file goes out as it is, so the callers' share options change nothing. */
    public void start(boolean original, boolean flatten, String password, int pageIndex) {
        start();
    }

    private static void share(Activity activity, File file, String name) {
        Uri uri = FileUriHelper.getUriForFile(activity, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("*/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send, name));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "share: no app takes {}", name);
        }
    }
}
