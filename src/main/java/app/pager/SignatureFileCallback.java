/*
 * The second step of starting a signature. Given the unique name from resolveSignatureNames, it
 * has the presenter's binderService create a signature file from the source file, with the
 * presenter's withAnnotation flag. It hands itself to SignatureFileCreateCallback, so later steps
 * reach the presenter, file and autoStart through it. A naming failure hides progress and shows an
 * error in the view.
 */
package app.pager;

import com.belrazo.util.Log;

import app.model2.FileItem;

import app.interactor.ResultCallback;

/**
 * <p> A {@link ResultCallback} that will be invoked with the unique name for the new signature file.
 */
class SignatureFileCallback implements ResultCallback<String> {

    final PagerPresenter presenter;
    final FileItem file;
    /**
     * Decides whether the new file is updated and refreshed at once, or only shown as created.
     */
    final boolean autoStart;

    SignatureFileCallback(PagerPresenter pagerPresenter, FileItem fileItem, boolean mode) {
        this.presenter = pagerPresenter;
        this.file = fileItem;
        this.autoStart = mode;
    }

    @Override
    public void onSuccess(String resolvedName) {
        presenter.binderService.createSignatureFile(file, presenter.withAnnotation, resolvedName, new SignatureFileCreateCallback(this));
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(PagerPresenter.TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, message);
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showError2();
        }
    }
}
