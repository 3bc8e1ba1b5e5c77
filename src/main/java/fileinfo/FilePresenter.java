package fileinfo;

import app.interactor.ResultCallback;
import app.model2.FileItem;

/** A presenter that fetches a file's content to this device for a preview. */
public interface FilePresenter {

    /** Fetches the file's original content; the callback gets the local path. */
    void downloadFile(FileItem file, ResultCallback<String> callback);
}
