/*
 * Stand-in for the OAuth sign-in service of the e-sign accounts: the answer of a finished sign-in,
 * the provider it was made with, the authorization code and the state it was started with.
 */
package com.talmelor.central.auth

data class AuthResult(
    val provider: AuthProvider,
    val code: String?,
    val state: String?
)
