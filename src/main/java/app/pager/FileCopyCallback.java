/*
 * Receives a unique file name for a copy into another binder's folder and starts that copy. It
 * builds a new file-folder interactor subscribed to the presenter's board and sets the custom
 * content handler as its listener. It then asks the interactor to create the single file in the
 * target binder under that name, passing the clear-signatures feature flag. The copy result goes
 * to FileCopyResultCallback. A naming failure is reported to the view under the target binder id.
 */
package app.pager;

import android.text.TextUtils;

import java.util.Collections;

import app.config.BooleanResourceCache;

import app.feature.FeatureKeys;

import app.livechat.MEPClientDelegate;

import app.model2.FileItem;
import app.model2.FolderItem;

import app.interactor.BoardInteractor;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.ResultCallback;

/**
 * <p> A {@link ResultCallback} that will be invoked with the unique name for the copied file.
 */
class FileCopyCallback implements ResultCallback<String> {

    final PagerPresenter presenter;
    final FileItem file;
    /**
     * Holds the target binder id that queryBinder passes in. createBinder receives it as the
     * destination, and failures are reported under it.
     */
    final String binderName;
    final FolderItem folder;

    FileCopyCallback(PagerPresenter pagerPresenter, FileItem fileItem, String name, FolderItem folderItem) {
        this.presenter = pagerPresenter;
        this.file = fileItem;
        this.binderName = name;
        this.folder = folderItem;

    }

    @Override
    public void onSuccess(String name) {
        boolean clearSignatures = BooleanResourceCache.getInstance().isEnabled(FeatureKeys.CLEAR_SIGNATURES);
        BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        pageService.subscribeEvents(presenter.binder, null, null);
        pageService.setListener(MEPClientDelegate.getCustomContentHandler());

        // lookupSubFiles answers null when the folder listing fails. The copy then keeps the
        // file's own name instead of a deduplicated one.
        if (TextUtils.isEmpty(name)) {
            name = file.getName();
        }

        pageService.createBinder(Collections.singletonList(file), binderName, folder, Collections.singletonList(name), clearSignatures, false, null, new FileCopyResultCallback(this));

    }

    @Override
    public void onError2(int errorCode, String message) {
        if (presenter.view != null) {
            presenter.view.onBinderQueryFailed(binderName, folder, file, errorCode == 3000);
        }
    }

}
