/*
 * Third step of the signature action 4 flow started by CreateSignatureCallback. After the new
 * field is assigned, it signs that field offline with the first name and path chosen there, then
 * passes the result to SignNowCallback. Errors go to the presenter's handleError with the caller's
 * original callback. It keeps the created element and its server id so SignNowCallback can report
 * them to the view.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.model2.SignatureElement;
import app.model2.SignatureField;

import app.interactor.ResultCallback;

class SelfSignCallback implements ResultCallback<Void> {

    final CreateSignatureCallback createCallback;
    final SignatureField signature;
    /**
     * name and path are null when no resource was given, and SignNowCallback then skips the signed
     * notice.
     */
    final String name;
    final String path;
    final SignatureElement element;
    final String id;

    SelfSignCallback(CreateSignatureCallback createCallback, SignatureField signature, String name, String path, SignatureElement element, String id) {
        this.createCallback = createCallback;
        this.signature = signature;
        this.name = name;
        this.path = path;
        this.element = element;
        this.id = id;
    }

    @Override
    public void onSuccess(Void response) {
        Log.i(ImageElementPresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);

        //3. need also finish sign//
        createCallback.presenter.repository.signElementOffline(signature, createCallback.svgTag, name, path, new SignNowCallback(this));
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(ImageElementPresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        createCallback.presenter.handleError(errorCode, errorMessage, createCallback.callback);
    }
}
