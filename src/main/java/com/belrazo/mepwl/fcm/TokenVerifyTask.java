/*
 * Holds one Play Integrity token with its callback as an EarlyRequestSender. send() logs and
 * passes both to LoginInteractorImpl.verifyGooglePlayIntegrityToken for server-side checking.
 */
package com.belrazo.mepwl.fcm;

import app.interactor.LoginInteractorImpl;
import app.interactor.ResultCallback;
import app.util.EarlyRequestSender;

import com.belrazo.util.Log;

class TokenVerifyTask extends EarlyRequestSender {

    final FcmRegistrar registrar;
    final String token;
    final ResultCallback callback;

    TokenVerifyTask(FcmRegistrar registrar, String token, ResultCallback callback) {
        super();
        this.registrar = registrar;
        this.token = token;
        this.callback = callback;
    }

    @Override
    protected void send() {
        Log.d(FcmRegistrar.TAG, "Play Integrity: verify token...");
        // A new LoginInteractorImpl is created on each send.
        new LoginInteractorImpl().verifyGooglePlayIntegrityToken(token, callback);
    }
}
