package com.belrazo.mepwl.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.res.R

/**
 * Finds the user's portal; opened from the portal address page's FAQ link. RetrievePortalUrlFragment
 * asks for the user's email address or phone number, to which the portal address is sent.
 */
class PortalUrlHelpActivity : AppCompatActivity(), UserBinder {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, RetrievePortalUrlFragment.newInstance())
                .commit()
        }
    }

    /** The address went out: the user is told where to, and goes back to the portal address page. */
    override fun onVerificationCodeSent(domain: String, contact: String, isPhoneNumber: Boolean) {
        Toast.makeText(this, getString(R.string.portal_url_sent, contact), Toast.LENGTH_LONG).show()
        finish()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context?): Intent = Intent(context, PortalUrlHelpActivity::class.java)
    }
}
