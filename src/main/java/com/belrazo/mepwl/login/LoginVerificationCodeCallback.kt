package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import resource.Resource
import com.belrazo.util.Log

/**
 * @class LoginVerificationCodeCallback
 *
 * Callback for loginWithVerificationCode()
 *
 * @constructor
 */
class LoginVerificationCodeCallback(
    private val viewModel: LoginViewModel
) : ResultCallback<Void> {

    /**
     * Login with verification code success
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d(
            "LoginViewModel",
            "loginWithVerificationCode() onCompleted"
        )
        // Success posts a status-only Resource with no data.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    /**
     * Login with verification code failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        Log.d(
            "LoginViewModel",
            "loginWithVerificationCode() onError, errorCode=$errorCode, message=$message"
        )
        // Failure shares loginStatus with success. Observers tell them apart by status and read
        // the code and message from the Resource.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
