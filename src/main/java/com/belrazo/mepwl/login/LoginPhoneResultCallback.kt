/*
 * Posts the outcome of the phone-number link step to emailPhoneLoginStatus, the same status the
 * email flow uses, so observers see both flows through one stream.
 */
package com.belrazo.mepwl.login

import resource.Resource
import app.callback.BooleanCallback
import com.belrazo.util.Log

class LoginPhoneResultCallback(
    private val viewModel: LoginViewModel
) : BooleanCallback<Void> {

    /**
     * Login with phone number success
     * @param response
     */
    override fun onSuccess(response: Void?) {
        Log.d("LoginViewModel", "loginWithPhoneNumber() onCompleted")
        viewModel.emailPhoneLoginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    /**
     * Login with phone number failed
     * @param errorCode
     * @param errorMsg
     */
    override fun onError(errorCode: Int, errorMsg: String?) {
        Log.e(
            "LoginViewModel",
            "loginWithPhoneNumber() onError, errorCode=$errorCode, message=$errorMsg"
        )
        // Failure forwards the errorCode and errorMsg from onError after logging them at error
        // level.
        viewModel.emailPhoneLoginStatus.postValue(Resource(Resource.ResourceStatus.FAILED,errorCode, errorMsg))
    }
}
