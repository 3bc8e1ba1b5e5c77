package com.belrazo.mepwl.login

/**
 * The activity that hosts RetrievePortalUrlFragment (PortalUrlHelpActivity): it is told once the
 * portal address went to the email address or phone number that the user gave.
 */
interface UserBinder {
    fun onVerificationCodeSent(domain: String, contact: String, isPhoneNumber: Boolean)
}
