/*
 * Last step of the signature action 4 flow. When offline signing succeeds, it tells the view the
 * element was created, pairing the view-side id with the server id. It then reports the element
 * signed if a name and path were given, and finally completes the caller's callback. It reaches
 * the presenter, view and callback through the SelfSignCallback and CreateSignatureCallback that
 * built it, and errors go to handleError.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;

class SignNowCallback implements ResultCallback<Void> {

    final SelfSignCallback selfSignCallback;

    SignNowCallback(SelfSignCallback selfSignCallback) {
        this.selfSignCallback = selfSignCallback;
    }

    @Override
    public void onSuccess(Void response) {
        Log.i(ImageElementPresenter.TAG, "signElementOffline_self_sign - onCompleted() called with: response = {}", response);
        if (selfSignCallback.createCallback.presenter.view != null)
        {
            selfSignCallback.createCallback.presenter.view.onElementCreated(selfSignCallback.createCallback.id, selfSignCallback.element.getId());
        }

        if ((selfSignCallback.createCallback.presenter.view != null) && (selfSignCallback.name != null) && (selfSignCallback.path != null)) {
            // The signed notice uses the server id, the same id the created notice above maps the
            // view-side id to.
            selfSignCallback.createCallback.presenter.view.onElementSigned(selfSignCallback.id);
        }

        if (selfSignCallback.createCallback.callback != null)
            selfSignCallback.createCallback.callback.onSuccess(null);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(ImageElementPresenter.TAG, "signElementOffline_Sign_Now - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        selfSignCallback.createCallback.presenter.handleError(errorCode, errorMessage, selfSignCallback.createCallback.callback);
    }
}
