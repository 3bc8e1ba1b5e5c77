/*
 * Reports the result of a verification-code request to viewModel.verificationCodeLiveData instead
 * of resuming a coroutine. On success the posted resource also holds the email, phone and code
 * given to the constructor. On error it holds only the status, error code and reason.
 */
package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import com.belrazo.util.Log
import resource.Resource
import app.resource.VerificationCodeResource

class VerificationCodeCallback(
    private val email: String, private val phone: String, private val code: String,
    private val viewModel: LoginViewModel
) : ResultCallback<Void> {

    /**
     * The Void response has no content. Only the fact that onSuccess was called is passed on.
     */
    override fun onSuccess(response: Void?) {
        Log.d("LoginViewModel", "requestVerificationCode() onCompleted")
        val resource = VerificationCodeResource<String>(Resource.ResourceStatus.COMPLETED)
        resource.email = email
        resource.phone = phone
        resource.code = code
        viewModel.verificationCodeLiveData.postValue(resource)
    }

    override fun onError2(errorCode: Int, reason: String?) {
        Log.e(
            "LoginViewModel",
            "requestVerificationCode() onError, errorCode=$errorCode, message=$reason"
        )
        // The failed resource does not copy email, phone or code, so observers cannot read them
        // back from an error.
        viewModel.verificationCodeLiveData.postValue(
            VerificationCodeResource<String>(
                Resource.ResourceStatus.FAILED,
                errorCode,
                reason
            )
        )
    }
}
