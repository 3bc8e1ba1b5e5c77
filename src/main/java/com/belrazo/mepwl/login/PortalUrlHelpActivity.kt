package com.belrazo.mepwl.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.res.R

/** Tells where to find the portal address; opened from the portal address page's FAQ link. */
class PortalUrlHelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        val padding = (16 * resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        text.setText(R.string.portal_url_help)
        setContentView(text)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context?): Intent = Intent(context, PortalUrlHelpActivity::class.java)
    }
}
