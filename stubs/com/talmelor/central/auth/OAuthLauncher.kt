/*
 * Stand-in for the OAuth sign-in service of the e-sign accounts: registers the fragment's launcher
 * for OAuthActivity and turns its answer into an AuthResult (onSuccess) or an error code and
 * message (onError).
 */
package com.talmelor.central.auth

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

object OAuthLauncher {

    @JvmStatic
    fun register(
        fragment: Fragment,
        onSuccess: (AuthResult?) -> Unit,
        onError: (Int, String?) -> Unit
    ): ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { answer ->
            val data = answer.data
            if (answer.resultCode == Activity.RESULT_OK && data != null) {
                val provider = data.getStringExtra(OAuthActivity.EXTRA_PROVIDER)
                onSuccess(
                    provider?.let {
                        AuthResult(
                            AuthProvider.valueOf(it),
                            data.getStringExtra(OAuthActivity.EXTRA_CODE),
                            data.getStringExtra(OAuthActivity.EXTRA_STATE)
                        )
                    }
                )
            } else {
                onError(
                    data?.getIntExtra(OAuthActivity.EXTRA_ERROR_CODE, OAuthActivity.ERROR_UNAVAILABLE)
                        ?: OAuthActivity.ERROR_UNAVAILABLE,
                    data?.getStringExtra(OAuthActivity.EXTRA_ERROR_MESSAGE)
                )
            }
        }
}
