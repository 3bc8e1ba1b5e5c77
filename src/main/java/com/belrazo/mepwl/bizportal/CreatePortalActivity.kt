package com.belrazo.mepwl.bizportal

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.res.R
import app.page.BaseActivity
import setup.PortalSetupState
import setup.PortalSetupViewModel
import n1.i_2
import n1.n_2
import n1.y_2
import q1.d_2

class CreatePortalActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var navController: i_2

    /**
     * The back key is always consumed, on both press and release, so it can never leave or step
     * back through setup.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Login data reaches the shared view model before setContentView inflates the nav host and
        // its fragments.
        val data: PortalSetupState? = intent.getParcelableExtra("login_data")
        val viewModel = ViewModelProvider(this).get(PortalSetupViewModel::class.java)
        viewModel.setLoginData(data)
        setContentView(R.layout.mepwl_activity_portal_create)
        // The navigation icon is cleared so the toolbar shows no up arrow.
        toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = null
        }
        setSupportActionBar(toolbar)
        supportActionBar?.u(true)
        navController = y_2.g(this, R.id.nav_host_fragment)
        d_2.c(this, navController)
        navController.p { controller, destination, arguments -> onDestinationChanged(controller, destination, arguments) }
    }

    /**
     * Every destination clears the navigation icon again, and only fragmentBizChat gets a title.
     */
    private fun onDestinationChanged(controller: i_2, destination: n_2, arguments: Bundle?) {
        when (destination.k()) {
            R.id.fragmentBizChat -> {
                toolbar.title = getString(com.belrazo.mepwl.R.string.Finish)
                toolbar.navigationIcon = null
            }
            else -> {
                toolbar.title = ""
                toolbar.navigationIcon = null
            }
        }
    }
}
