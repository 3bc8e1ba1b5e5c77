package app.transfer;

import android.text.TextUtils;

import app.interactor.AppContext;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.SignDocument;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the queued files: start fetches each file's original resource to a local path, with
 * its annotations when asked, and the file's status and progress follow the download (10 while
 * it runs, 30 when done, 40 on failure).
 */
public final class TransferQueue {
    private static final String TAG = "TransferQueue";
    private static final TransferQueue INSTANCE = new TransferQueue();

    private final List<FileItem> pending = new ArrayList<>();

    private TransferQueue() {
    }

    public static TransferQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void addFile(FileItem item) {
        if (item != null) {
            pending.add(item);
        }
    }

    public void addSignDocument(SignDocument document) {
        addFile(document);
    }

    /**
     * Starts the downloads of everything queued so far and empties the queue. With showTip the
     * message is shown first; withAnnotations fetches the resources with their annotations; type
     * (2 for signature files, 3 for other files) goes to the log.
     */
    public void start(boolean showTip, boolean withAnnotations, String message, int type) {
        final List<FileItem> items;
        synchronized (this) {
            items = new ArrayList<>(pending);
            pending.clear();
        }
        if (showTip && !TextUtils.isEmpty(message)) {
            UiUtils.showShortToast(AppContext.getAppContext(), message);
        }
        for (final FileItem item : items) {
            FileResource resource = item.getOriginalResource();
            if (resource == null) {
                Log.w(TAG, "start: no resource to download, type={}, file={}", type, item.getId());
                item.setStatus(40);
                continue;
            }
            Entity.Callback callback = new Entity.Callback() {
                @Override
                public void onSuccess(String key, String path) {
                    Log.i(TAG, "downloaded: type={}, file={}, path={}", type, item.getId(), path);
                    item.setStatus(30);
                    item.setProgress(100);
                }

                @Override
                public void onProgress(String key, long total, long received) {
                    item.setStatus(10);
                    item.setProgress(total > 0 ? (float) received / total : 0);
                }

                @Override
                public void onError(String key, int code, String errorMessage) {
                    Log.w(TAG, "download failed: type={}, file={}, code={}, message={}", type, item.getId(), code, errorMessage);
                    item.setStatus(40);
                }
            };
            if (withAnnotations) {
                resource.updateResourceWithAnnotationPath(callback);
            } else {
                resource.updateContentPath(callback);
            }
        }
    }
}
