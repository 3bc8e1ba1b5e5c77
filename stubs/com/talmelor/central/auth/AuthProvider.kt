/*
 * Stand-in for the OAuth sign-in service of the e-sign accounts: the providers an OAuth sign-in
 * can be made with.
 */
package com.talmelor.central.auth

enum class AuthProvider {
    DOCUSIGN
}
