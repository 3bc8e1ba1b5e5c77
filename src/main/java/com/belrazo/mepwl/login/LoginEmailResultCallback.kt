/*
 * Reports the result of linking an email login to emailPhoneLoginStatus: COMPLETED on success, or
 * FAILED carrying the error code and message given to onError.
 */
package com.belrazo.mepwl.login

import resource.Resource
import app.callback.BooleanCallback
import com.belrazo.util.Log

class LoginEmailResultCallback(
    private val viewModel: LoginViewModel
) : BooleanCallback<Void> {
    /**
     * Login with email success
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d("LoginViewModel", "loginWithEmail() onCompleted")
        viewModel.emailPhoneLoginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    /**
     * Login with email failed
     * @param errorCode
     * @param errorMsg
     */
    override fun onError(errorCode: Int, errorMsg: String?) {
        Log.e(
            "LoginViewModel",
            "loginWithEmail() onError, errorCode=$errorCode, message=$errorMsg"
        )
        // Unlike the first-step failure in LoginEmailCallback, this keeps the received errorCode
        // and errorMsg.
        viewModel.emailPhoneLoginStatus.postValue(Resource(Resource.ResourceStatus.FAILED,errorCode, errorMsg))
    }
}
