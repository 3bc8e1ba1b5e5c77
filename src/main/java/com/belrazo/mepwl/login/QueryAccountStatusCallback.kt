package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import app.model2.AccountEntity
import com.belrazo.util.Log
import kotlin.coroutines.Continuation

/**
 * @class QueryAccountStatusCallback
 *
 * Callback for suspendQueryAccountStatus()
 *
 * @constructor
 */
class QueryAccountStatusCallback(
    private val cont: Continuation<AccountEntity.Status>,
    private val account: AccountEntity
) : ResultCallback<Void> {

    /**
     * Query Account status success
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.v("LoginViewModel", "suspendQueryAccountStatus() omCompleted")
        cont.resumeWith(Result.success(account.status))
    }

    /**
     * Query Account status failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        Log.w(
            "LoginViewModel",
            "suspendQueryAccountStatus() onError, errorCode=$errorCode, message=$message"
        )
        // Errors also resume with success and the account's current status, so the suspended
        // caller never gets an exception and cannot tell a failed query from a successful one.
        cont.resumeWith(Result.success(account.status))
    }
}
