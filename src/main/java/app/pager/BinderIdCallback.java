/*
 * Runs when a local board sync answers with an id. It asks the binder interactor for the user
 * binder under that id and hands the answer to BinderQueryResultCallback, which reads the
 * presenter, folder and file back from this object. On failure it logs the error and reports the
 * original id, folder and file to the presenter's view, if one is attached.
 */
package app.pager;

import com.belrazo.util.Log;

import app.model2.FileItem;
import app.model2.FolderItem;

import app.interactor.ResultCallback;

import app.core.InteractorFactory;

/**
 * <p> A {@link ResultCallback} that will be invoked when the binder id has been resolved.
 */
class BinderIdCallback implements ResultCallback<String> {

    /**
     * The id that queryBinder was called with. This class and BinderQueryResultCallback report
     * failures under this id, not under the id the sync returned.
     */
    final String binderId;
    final FolderItem folder;
    final FileItem file;
    final PagerPresenter presenter;

    BinderIdCallback(PagerPresenter pagerPresenter, String id, FolderItem folderItem, FileItem fileItem) {
        this.presenter = pagerPresenter;
        this.binderId = id;
        this.folder = folderItem;
        this.file = fileItem;
    }

    @Override
    public void onSuccess(String queryId) {
        InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(queryId, new BinderQueryResultCallback(this, queryId));
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(PagerPresenter.TAG, "errorCode=" + errorCode + ", message==" + message);
        if (presenter.view != null) {
            presenter.view.onBinderQueryFailed(binderId, folder, file, errorCode == 3000);
        }
    }
}
