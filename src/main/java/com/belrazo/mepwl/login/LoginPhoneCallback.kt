/*
 * Mirrors the email flow for phone numbers. When the first request succeeds, it links the phone
 * credentials through MEPClient, and LoginPhoneResultCallback posts the final status.
 */
package com.belrazo.mepwl.login

import app.model2.Group2
import app.interactor.ResultCallback
import resource.Resource
import app.res.MEPClient

class LoginPhoneCallback(
    private val phone: String,
    private val countryCode: String,
    private val clientId: String,
    private val password: String,
    private val signUp: Boolean,
    private val firstName: String,
    private val lastName: String,
    private val viewModel: LoginViewModel
) : ResultCallback<Group2> {
    /**
     * Request succeeded, continue the login with phone number
     *
     * @param response
     */
    override fun onSuccess(response: Group2?) {
        MEPClient.linkWithPhoneNumber(phone,countryCode,clientId,password,signUp,firstName,lastName,LoginPhoneResultCallback(viewModel))
    }

    /**
     * Login with phone number failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        // The first step's errorCode and message are dropped. Observers of emailPhoneLoginStatus
        // get FAILED with code 3000, the same value the email path posts.
        viewModel.emailPhoneLoginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, 3000))
    }
}
