/*
 * The last step of an auto-started signature. Once the update of the new file succeeds, the
 * presenter refreshes it by fetching the user's submission, and that refresh hides the progress. A
 * failed update hides progress and shows an error.
 */
package app.pager;

import app.model2.SignDocument;

import app.interactor.ResultCallback;

/**
 * <p> A {@link ResultCallback} that will be invoked when the new signature file has been updated.
 */
class SignatureFileSubmitCallback implements ResultCallback<Void> {

    final SignDocument file;
    final SignatureFileCreateCallback parent;

    SignatureFileSubmitCallback(SignatureFileCreateCallback signatureFileCreateCallback, SignDocument fileItem) {
        this.parent = signatureFileCreateCallback;
        this.file = fileItem;
    }

    @Override
    public void onSuccess(Void result) {
        // The presenter is reached through two parents: SignatureFileCreateCallback, then
        // SignatureFileCallback.
        parent.parent.presenter.refreshSignatureFile(file);
    }

    @Override
    public void onError2(int errorCode, String message) {
        if (parent.parent.presenter.view != null) {
            parent.parent.presenter.view.hideProgress();
            parent.parent.presenter.view.showError2();
        }
    }

}
