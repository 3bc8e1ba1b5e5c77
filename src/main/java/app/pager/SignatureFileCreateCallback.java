/*
 * The third step of starting a signature. It stores the created file as the presenter's
 * signatureFile. With autoStart set, it updates the file with its own name and order number and
 * hands on to SignatureFileSubmitCallback. Otherwise it hides progress and shows the created file
 * with the source file's name. Errors hide progress and show a general error.
 */
package app.pager;

import com.belrazo.util.Log;

import app.model2.SignDocument;

import app.interactor.ResultCallback;

/**
 * <p> A {@link ResultCallback} that will be invoked when the signature file has been created.
 */
class SignatureFileCreateCallback implements ResultCallback<SignDocument> {

    final SignatureFileCallback parent;

    SignatureFileCreateCallback(SignatureFileCallback signatureFileCallback) {
        this.parent = signatureFileCallback;
    }

    @Override
    public void onSuccess(SignDocument result) {
        Log.i(PagerPresenter.TAG, "createSignatureFile() - onCompleted() called with: response = {}", result);
        // Stored before either branch, so the presenter holds the new file even when the update
        // that follows fails.
        parent.presenter.signatureFile = result;
        if (parent.autoStart) {
            parent.presenter.binderService.updateSignatureFile(result, result.getName(), result.getOrderNumber(), false, new SignatureFileSubmitCallback(this, result));
        } else {
            if (parent.presenter.view != null) {
                parent.presenter.view.hideProgress();
                parent.presenter.view.showSignatureFileCreated(parent.presenter.signatureFile, parent.file.getName());
            }
        }
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(PagerPresenter.TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            parent.presenter.view.showError2();
        }
    }
}
