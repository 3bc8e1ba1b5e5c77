/*
 * Forwards the two link requests raised by FileActionHelper.share to the fragment's presenter. The
 * presenter field is read on each call, so requests arriving after onDestroy clears it are
 * dropped.
 */
package binder.fileaction;

import app.action2.FileSharePresenter;
import app.media2.FileActionHelper;
import app.model2.BinderPage;
import app.model2.FileResource;

import java.util.List;

class FileListCallback implements FileActionHelper.ShareCallback {

    final FileActionFragment fragment;

    FileListCallback(FileActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPublicUrlRequested(String title, List<BinderPage> items, boolean canReEnable) {
        if (fragment.presenter != null) {
            ((FileSharePresenter) fragment.presenter).requestPublicViewUrl(title, items, canReEnable);
        }
    }

    @Override
    public void onFileLinkRequested(String title, FileResource file) {
        if (fragment.presenter != null) {
            ((FileSharePresenter) fragment.presenter).shareFileViaLink(title, file);
        }
    }

}
