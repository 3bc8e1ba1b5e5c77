/*
 * Hosts EditEmailPhoneFragment for editing either an email address or a phone number. createIntent
 * packs the edit type and whichever values are not null. onCreate reads them back and passes the
 * fragment only the value that matches the type. The fragment is added once under a fixed tag, and
 * pressing back while it is shown closes the activity.
 */
package com.belrazo.mepsdk.profile.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.editor.EditEmailPhoneFragment
import app.page.BaseActivity
import app.res.R
class EditEmailPhoneActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, editType: Int, email: String?, phoneNumber: String?): Intent {
            return Intent(context, EditEmailPhoneActivity::class.java).apply {
                // These keys must match the ones onCreate reads.
                putExtra("arg_edit_type", editType)
                // A missing extra makes getStringExtra in onCreate return null.
                if (email != null) {
                    putExtra("arg_email", email)
                }
                if (phoneNumber != null) {
                    putExtra("arg_phone", phoneNumber)
                }
            }
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // The fragment sits on the back stack, so the default back would pop it and leave an empty
        // container; finishing avoids that.
        if (fragment is EditEmailPhoneFragment) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_email_phone)

        // A missing type falls back to 0, which is treated as an email edit.
        val editType = intent.getIntExtra("arg_edit_type", 0)
        val email = intent.getStringExtra("arg_email")
        val phone = intent.getStringExtra("arg_phone")
        val arguments = Bundle().apply {
            putInt("arg_edit_type", editType)
            // Type 0 gets only the email and type 1 only the phone; any other type passes just the
            // type.
            when(editType) {
                0 -> {
                    putString("arg_email", email)
                }
                1 -> {
                    putString("arg_phone", phone)
                }
            }
        }
        val fragment = EditEmailPhoneFragment().apply {
            this.arguments = arguments
        }
        // After recreation the fragment manager restores the tagged fragment, so this check stops
        // a second copy, and the new instance goes unused.
        if (supportFragmentManager.findFragmentByTag("EditEmailPhoneFragment") == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, "EditEmailPhoneFragment")
                    .addToBackStack("EditEmailPhoneFragment")
                    .commit()
        }
    }
}
