package media2;

import android.app.Activity;

import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.SignDocument;
import fileinfo.FilePresenter;

/**
 * Opens the preview of a page, a signature document or a file: the presenter fetches the file's
 * content and the callback shows it.
 */
public final class FilePreviewHelper {

    private FilePreviewHelper() {
    }

    /** A page is previewed through the file it belongs to. */
    public static void openPagePreview(Activity activity, FilePresenter presenter, BinderPage page, ResultCallback<String> callback) {
        FileItem file = page.getFileResource();
        if (file == null) {
            file = page.getFile();
        }
        open(activity, presenter, file, callback);
    }

    public static void openSignaturePreview(Activity activity, FilePresenter presenter, SignDocument document, ResultCallback<String> callback) {
        open(activity, presenter, document, callback);
    }

    public static void openFilePreview(Activity activity, FilePresenter presenter, FileItem file, ResultCallback<String> callback) {
        open(activity, presenter, file, callback);
    }

    private static void open(Activity activity, FilePresenter presenter, FileItem file, ResultCallback<String> callback) {
        if (activity == null || activity.isFinishing() || presenter == null) {
            return;
        }
        if (file == null) {
            callback.onError2(404, "no file to preview");
            return;
        }
        presenter.downloadFile(file, callback);
    }
}
