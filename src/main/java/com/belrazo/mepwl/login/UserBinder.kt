package com.belrazo.mepwl.login

/**
 * The activity that hosts RetrievePortalUrlFragment: it moves on to code entry once a code went to
 * the email address or phone number that looks up the user's portals.
 */
interface UserBinder {
    fun onVerificationCodeSent(domain: String, contact: String, isPhoneNumber: Boolean)
}
