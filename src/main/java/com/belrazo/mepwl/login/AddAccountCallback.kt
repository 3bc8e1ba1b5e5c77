/*
 * Turns the callback of an add-account request into the result of a suspended coroutine. Success
 * resumes the waiting Continuation with a COMPLETED Resource, and error resumes it with a FAILED
 * Resource that holds the error code and message.
 */
package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model2.AccountEntity
import resource.Resource

class AddAccountCallback(val continuation: Continuation<Resource<AccountEntity>>) :
    ResultCallback<AccountEntity> {
    override fun onSuccess(accountEntity: AccountEntity?) {
        Log.d("LoginViewModel", "suspendAddAccount() onCompleted")
        // A null entity skips the session-timeout and timestamp updates. The coroutine is still
        // resumed with a COMPLETED Resource holding null, so callers must check the data as well
        // as the status.
        accountEntity?.let { account ->
            AccountManager.removeSessionTimeout(account.domain)
            AccountManager.setLastActiveTimestamp(account.domain, System.currentTimeMillis())
        }
        continuation.resume(Resource(accountEntity, Resource.ResourceStatus.COMPLETED))
    }

    override fun onError2(errorCode: Int, errorMsg: String?) {
        Log.w(
            "LoginViewModel",
            "suspendAddAccount() onError, errorCode=$errorCode, message=$errorMsg"
        )
        continuation.resume(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMsg))
    }
}
