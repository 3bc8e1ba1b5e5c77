/*
 * Callbacks a file-details presenter uses to open page or file viewers or a local URI and to
 * report progress or failures.
 */
package binder.fileaction;

import app.action2.FeedView;
import app.model2.BinderPage;
import app.model2.FileItem;

public interface FileActionView extends FeedView {

    void openPageViewer(BinderPage page, String url, String file, String path);

    void openFileViewer(FileItem file, String url, String file1, String path);

    void openUri(String url, String path, FileItem file);

    void onProgressUpdate(int progress, String status);

    void onOpenFailed(int errorCode, String message);

    void onCopyFailed(int errorCode, String message);
}
