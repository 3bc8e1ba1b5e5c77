/*
 * The last step of the copy chain. On success it passes the source file and the first returned
 * copy to the presenter's updateFileReference, which always ends by notifying the view. On failure
 * it reports the error under the target binder id.
 */
package app.pager;

import java.util.List;

import app.model2.FileItem;

import app.interactor.ResultCallback;

/**
 * <p> A {@link ResultCallback} that will be invoked when the file has been copied.
 */
class FileCopyResultCallback implements ResultCallback<List<FileItem>> {

    final FileCopyCallback parent;

    FileCopyResultCallback(FileCopyCallback fileCopyCallback) {
        this.parent = fileCopyCallback;
    }

    @Override
    public void onSuccess(List<FileItem> result) {
        // createBinder was given a one-element list, so only the first returned item is read.
        parent.presenter.updateFileReference(parent.file, result.get(0));
    }

    @Override
    public void onError2(int errorCode, String message) {
        if (parent.presenter.view != null) {
            parent.presenter.view.onBinderQueryFailed(parent.binderName, parent.folder, parent.file, errorCode == 3000);
        }
    }
}
