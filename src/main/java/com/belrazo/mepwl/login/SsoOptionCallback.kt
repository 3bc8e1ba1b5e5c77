/*
 * Turns the SSO-option fetch callback into a suspending result. The Continuation is resumed with
 * the option on success.
 */
package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import com.belrazo.util.Log
import app.model2.SsoOption
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class SsoOptionCallback(val continuation: Continuation<SsoOption?>) :
    ResultCallback<SsoOption> {
    override fun onSuccess(ssoOption: SsoOption?) {
        Log.v("LoginViewModel", "suspendFetchSSOOption() omCompleted")
        continuation.resume(ssoOption)
    }

    override fun onError2(errorCode: Int, errorMsg: String?) {
        Log.w(
            "LoginViewModel",
            "suspendFetchSSOOption() onError, errorCode=$errorCode, message=$errorMsg"
        )
        // On error the caller just gets null and cannot tell it apart from a group that has no SSO
        // option.
        continuation.resume(null)
    }

}
