/*
 * Shows a fixed illustration layout under a toolbar with a hidden title. The toolbar's up arrow
 * behaves like the back key.
 */
package com.belrazo.binder.ui.mitalio

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import app.page.BaseActivity
import app.res.R

class FlowIllustrationActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_flow_illustration)

        // The toolbar becomes the support action bar, so the up-arrow and title settings below
        // apply to it.
        this.toolbar = this.findViewById(R.id.toolbar)!!
        this.setSupportActionBar(this.toolbar)
        val actionBar: ActionBar? = this.getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }

        // Pressing navigation runs the normal back handling, which closes this screen.
        toolbar.setNavigationOnClickListener(View.OnClickListener { v: View? -> this.onBackPressed() })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        fun getStartIntent(context: Context): Intent {
            val intent = Intent(context, FlowIllustrationActivity::class.java)
            // A new task flag is needed when the caller is the application context rather than an
            // activity.
            if (context is Application) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
