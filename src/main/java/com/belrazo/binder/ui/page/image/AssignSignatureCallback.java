/*
 * Second step of creating a signature element under signature action 1. Once the element is
 * assigned to the submission, it tells the view the element changed. It then either completes the
 * caller's callback or uploads one resource for the signature. All its context (presenter, names,
 * paths, svg tag, outer callback) comes from the CreateSignatureCallback that built it.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.model2.SignatureElement;
import app.model2.SignatureField;

import app.interactor.ResultCallback;

class AssignSignatureCallback implements ResultCallback<Void> {
    final CreateSignatureCallback createCallback;
    final SignatureElement element;
    final SignatureField signature;

    AssignSignatureCallback(CreateSignatureCallback createCallback, SignatureElement element, SignatureField signature) {
        this.createCallback = createCallback;
        this.element = element;
        this.signature = signature;
    }

    @Override
    public void onSuccess(Void response) {
        if (createCallback.presenter.view != null) {
            createCallback.presenter.view.onSignatureElementChanged(element);
        }
        Log.i(ImageElementPresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", element);
        // Only the first name and first path are uploaded, and the caller's callback goes to the
        // upload call. With no names, the caller's callback succeeds with null straight away.
        if (createCallback.names == null || createCallback.names.isEmpty()) {
            if (createCallback.callback != null) createCallback.callback.onSuccess(null);
        } else {
            createCallback.presenter.repository.uploadSignatureElementResource(signature, createCallback.svgTag, (String) createCallback.names.get(0), (String) createCallback.paths.get(0), false, createCallback.callback);
        }
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(ImageElementPresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        createCallback.presenter.handleError(errorCode, errorMessage, createCallback.callback);
    }
}
