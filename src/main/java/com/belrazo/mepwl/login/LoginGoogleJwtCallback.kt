package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import resource.Resource
import com.belrazo.util.Log

/**
 * @class LoginGoogleJwtCallback
 *
 * Callback for loginWithGoogleJWT()
 *
 * @constructor
 */
class LoginGoogleJwtCallback(
    private val viewModel: LoginViewModel
) : ResultCallback<Void> {

    /**
     * Login with Google JWT success
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d("LoginViewModel", "loginWithGoogleJWT() onCompleted")
        // Success posts a status-only Resource with no data.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    /**
     * Login with Google JWT failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        Log.d(
            "LoginViewModel",
            "loginWithGoogleJWT() onError, errorCode=$errorCode, message=$message"
        )
        // Failure shares loginStatus with success. Observers tell them apart by status and read
        // the code and message from the Resource.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
