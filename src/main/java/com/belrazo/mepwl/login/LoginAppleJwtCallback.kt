package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import resource.Resource
import com.belrazo.util.Log

/**
 * @class LoginAppleJwtCallback
 *
 * Callback for loginWithAppleJWT()
 *
 * @constructor
 */
class LoginAppleJwtCallback(
    private val viewModel: LoginViewModel
) : ResultCallback<Void> {

    /**
     * Login with Apple JWT success
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d("LoginViewModel", "loginWithAppleJWT() onCompleted")
        // Success posts a status-only Resource with no data.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    /**
     * Login with Apple JWT failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        Log.d(
            "LoginViewModel",
            "loginWithAppleJWT() onError, errorCode=$errorCode, message=$message"
        )
        // Failure shares loginStatus with success. Observers tell them apart by status and read
        // the code and message from the Resource.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
