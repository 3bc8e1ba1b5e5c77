/*
 * Hosts the portal-creation navigation graph. The activity-scoped PortalSetupViewModel is seeded
 * with the "login_data" intent extra before the layout is inflated. The toolbar becomes the action
 * bar and is wired to the NavController. A destination listener then sets the title and clears the
 * navigation icon on every screen. Back key events are consumed, so the flow cannot be left with
 * the back key.
 */
package com.belrazo.mepwl.bizportal

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.res.R
import app.page.BaseActivity
import com.belrazo.mepwl.bizportal.setup.PortalSetupState
import com.belrazo.mepwl.bizportal.setup.PortalSetupViewModel
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI

class CreatePortalActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var navController: NavController

    /**
     * Every KEYCODE_BACK event, whether press or release, is reported as handled without reaching
     * super. So the back key neither pops the navigation stack nor finishes the activity.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data: PortalSetupState? = intent.getParcelableExtra("login_data")
        val viewModel = ViewModelProvider(this).get(PortalSetupViewModel::class.java)
        // The login data is stored before setContentView inflates the navigation host, so the
        // shared model already holds it when the first destination is created.
        viewModel.setLoginData(data)
        setContentView(R.layout.mepwl_activity_portal_create)
        toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = null
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        NavigationUI.setupActionBarWithNavController(this, navController)
        // This listener is added after setupActionBarWithNavController, so it runs after that
        // helper's listener. Its title and icon settings therefore take precedence.
        navController.addOnDestinationChangedListener { controller, destination, arguments -> onDestinationChanged(controller, destination, arguments) }
    }

    private fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        // fragmentBizChat is titled with the Finish string, and every other destination gets a
        // blank title. Both branches clear the navigation icon, so no up arrow appears even though
        // home-as-up is enabled.
        when (destination.id) {
            R.id.fragmentBizChat -> {
                toolbar.title = getString(R.string.Finish)
                toolbar.navigationIcon = null
            }
            else -> {
                toolbar.title = ""
                toolbar.navigationIcon = null
            }
        }
    }
}
