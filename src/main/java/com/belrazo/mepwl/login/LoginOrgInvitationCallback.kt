package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import resource.Resource
import com.belrazo.util.Log

/**
 * @class LoginOrgInvitationCallback
 *
 * Callback for loginWithOrgInvitationToken()
 *
 * @constructor
 */
class LoginOrgInvitationCallback(
    private val viewModel: LoginViewModel
) : ResultCallback<Void> {

    /**
     * Login with Org invitation token success
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d(
            "LoginViewModel",
            "loginWithOrgInvitationToken() onCompleted"
        )
        // Success posts a status-only Resource on the same loginStatus used by the other token
        // logins.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    /**
     * Login with Org invitation token failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        Log.e(
            "LoginViewModel",
            "loginWithOrgInvitationToken() onError, errorCode=$errorCode, message=$message"
        )
        // Failure carries the original code and message, so observers can tell invitation errors
        // apart by code.
        viewModel.loginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
