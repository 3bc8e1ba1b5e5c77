/*
 * Requests a verification code through the contact interactor, placing a single input string in
 * either the email slot or the phone slot before delegating.
 */
package com.belrazo.mepwl.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.core.InteractorFactory
import app.interactor.ResultCallback

class VerificationCodeViewModel : AndroidViewModel {
    constructor(application: Application) : super(application)

    fun sendVerificationCode(
        domain: String,
        emailOrPhoneNum: String,
        isPhoneNum: Boolean,
        callback: ResultCallback<Void>,
    ) {
        // Exactly one of email and phone is non-null. For example, isPhoneNum=true sends the value
        // as the phone and a null email, and the result goes to callback.
        val email = if (isPhoneNum) null else emailOrPhoneNum
        val phone = if (isPhoneNum) emailOrPhoneNum else null
        InteractorFactory.getInstance().contactInteractor.resendGlobalVerificationCode(domain, email, phone, callback)
    }
}
