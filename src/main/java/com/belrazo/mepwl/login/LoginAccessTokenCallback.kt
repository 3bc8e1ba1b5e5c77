/*
 * Turns the outcome of an access-token login into a status on the view model's loginStatus, so
 * observers see COMPLETED, or FAILED with the server's code and message.
 */
package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import resource.Resource
import com.belrazo.util.Log

class LoginAccessTokenCallback(
    private val viewModel: LoginViewModel
) : ResultCallback<Void> {
    /**
     * Login with access token success
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d("LoginViewModel", "loginWithAccessToken() onCompleted")
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    /**
     * Login with access token failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        Log.e(
            "LoginViewModel",
            "loginWithAccessToken() onError, errorCode=$errorCode, message=$message"
        )
        // The failure path passes on the received errorCode and message rather than a fixed code,
        // so observers can show the real cause.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
