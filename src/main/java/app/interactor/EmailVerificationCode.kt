/*
 * Holds an email address together with a verification code.
 */
package app.interactor

data class EmailVerificationCode(
    val email: String,
    val verificationCode: String
)
