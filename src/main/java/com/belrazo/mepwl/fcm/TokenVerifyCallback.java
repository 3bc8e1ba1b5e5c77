/*
 * Receives the server's verification result for a Play Integrity token. On success the returned
 * string goes to FcmRegistrar.checkVerdict with the saved context; on error the code and message
 * are only logged.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;

import app.interactor.ResultCallback;

import com.belrazo.util.Log;

class TokenVerifyCallback implements ResultCallback<String> {

    final FcmRegistrar registrar;
    final Context context;

    TokenVerifyCallback(FcmRegistrar registrar, Context context) {
        super();
        this.registrar = registrar;
        this.context = context;
    }

    @Override
    public void onSuccess(String token) {
        registrar.checkVerdict(context, token);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.w(FcmRegistrar.TAG, "Play Integrity: verify token failed, code={}, msg={}",
                errorCode, errorMessage);
    }
}
