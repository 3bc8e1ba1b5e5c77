package com.belrazo.binder.ui.pageview;

import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;

/**
 * Shows the fetched content of a page, file or signature document that the page view previews: a PDF in the PDF viewer
 * (after its password, where it needs one), any other file through the page view's open/share
 * choice.
 */
class OpenPreviewCallback implements ResultCallback<String> {
    private final PageViewFragment fragment;
    private final Entity entity;

    OpenPreviewCallback(PageViewFragment fragment, Entity entity) {
        this.fragment = fragment;
        this.entity = entity;
    }

    @Override
    public void onSuccess(String path) {
        if (!fragment.isAdded()) {
            return;
        }
        FileItem file = entity instanceof BinderPage ? ((BinderPage) entity).getFileResource() : (FileItem) entity;
        if (path != null && path.toLowerCase().endsWith(".pdf")) {
            if (fragment.isPasswordRequired(path)) {
                fragment.showPasswordDialog(file);
            } else {
                fragment.openDownloadedFile(file, path, null);
            }
        } else {
            fragment.onFileReady(file, path, null, null);
        }
    }

    @Override
    public void onError2(int errorCode, String message) {
        if (fragment.isAdded()) {
            fragment.showErrorToast(errorCode, message);
        }
    }
}
