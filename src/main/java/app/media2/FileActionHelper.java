package app.media2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.List;

import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.FileResource;
import app.res.R;
import com.belrazo.binder.ui.util.UiUtils;

/**
 * Opens a file's link in another app, and starts sharing a file: by a link to its original when it
 * has one, else by a link to its pages.
 */
public final class FileActionHelper {

    /** Hears which link a share asks the presenter for; the path names the file in the link. */
    public interface ShareCallback {
        void onPublicUrlRequested(String sharePath, List<BinderPage> pages, boolean containsMedia);

        void onFileLinkRequested(String sharePath, FileResource resource);
    }

    private FileActionHelper() {
    }

    /** Opens uri in an app that views the type that path's extension names. */
    public static void openFile(Activity activity, Uri uri, String path) {
        if (activity == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = MimeTypeMap.getFileExtensionFromUrl(path != null ? path : "");
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type != null) {
            intent.setDataAndType(uri, type);
        } else {
            intent.setData(uri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showShortToastRes(activity, R.string.open_file_failed);
        }
    }

    /** Asks for the link of file's original, or of its pages when it has no original. */
    public static void share(Activity activity, Object presenter, FileItem file, ShareCallback callback) {
        if (file == null || callback == null) {
            return;
        }
        FileResource resource = file.getOriginalResource();
        if (resource != null) {
            callback.onFileLinkRequested(sharePath(resource.getFullName()), resource);
        } else {
            callback.onPublicUrlRequested(sharePath(file.getName()), file.getPages(),
                    MediaUtils.isMediaItem(file));
        }
    }

    private static String sharePath(String name) {
        return "/" + Uri.encode(name != null ? name : "") + "?";
    }
}
