/*
 * Bridges a callback-based account switch to a coroutine. Each callback resumes the stored
 * Continuation with a Resource, so the suspended caller gets COMPLETED with the given account, or
 * FAILED with the error code and message.
 */
package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import app.model2.AccountEntity
import resource.Resource
import com.belrazo.util.Log
import kotlin.coroutines.Continuation

/**
 * @class SwitchAccountCallback
 *
 * Callback for suspendSwitchAccount()
 *
 * @constructor
 */
class SwitchAccountCallback(
    private val cont: Continuation<Resource<AccountEntity>>,
    private val account: AccountEntity
) : ResultCallback<Void> {

    /**
     * Switch Account success
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d("LoginViewModel", "suspendSwitchAccount(), onCompleted")
        // Both paths resume with Result.success, so the caller never sees an exception and must
        // check the status. A continuation may be resumed only once, so each instance must receive
        // exactly one callback.
        cont.resumeWith(Result.success(Resource(account, Resource.ResourceStatus.COMPLETED)))
    }

    /**
     * Switch Account failed
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        Log.e(
            "LoginViewModel",
            "suspendSwitchAccount() onError, code=$errorCode, message=$message"
        )
        cont.resumeWith(Result.success(Resource(Resource.ResourceStatus.FAILED, errorCode, message)))
    }
}
