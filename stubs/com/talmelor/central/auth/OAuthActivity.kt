/*
 * Stand-in for the OAuth sign-in service of the e-sign accounts: the service's sign-in page can't
 * be had here, so the screen answers at once that the user signed in (RESULT_OK with the provider,
 * the state it was started with and a fresh authorization code), and OAuthLauncher hands that to
 * the caller as an AuthResult; the account link (DocusignManager) then checks the state.
 */
package com.talmelor.central.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.UUID

class OAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = intent.getStringExtra(EXTRA_PROVIDER)
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_PROVIDER, provider)
                .putExtra(EXTRA_STATE, intent.getStringExtra(EXTRA_STATE))
                .putExtra(EXTRA_CODE, UUID.randomUUID().toString())
        )
        finish()
    }

    companion object {
        const val EXTRA_PROVIDER = "provider"
        const val EXTRA_STATE = "state"
        const val EXTRA_CLIENT_ID = "client_id"
        const val EXTRA_CODE = "code"
        const val EXTRA_ERROR_CODE = "error_code"
        const val EXTRA_ERROR_MESSAGE = "error_message"

        /** The error code of a sign-in that no service answered. */
        const val ERROR_UNAVAILABLE = -1

        /** The sign-in screen for the provider, started with the state and the client id. */
        @JvmStatic
        fun createIntent(context: Context, provider: AuthProvider, state: String?, clientId: String?): Intent =
            Intent(context, OAuthActivity::class.java)
                .putExtra(EXTRA_PROVIDER, provider.name)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_CLIENT_ID, clientId)

        /** createIntent, as the envelope preview names it. */
        @JvmStatic
        fun buildIntent(context: Context, provider: AuthProvider, state: String?, clientId: String?): Intent =
            createIntent(context, provider, state, clientId)
    }
}
