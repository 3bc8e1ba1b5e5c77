/*
 * Hosts the build-workspace navigation graph in a NavHostFragment under a toolbar with an up
 * arrow, and consumes back key presses so that backward navigation goes through the toolbar's up
 * action. An optional template org id from the launching intent is copied into
 * BuildWorkspaceViewModel during onCreate. createIntent writes that extra only when it is
 * non-empty.
 */
package com.belrazo.mepwl.bizportal.builder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.page.BaseActivity
import app.res.R
import builder.workspace.BuildWorkspaceViewModel

class BuildWorkspaceActivity : BaseActivity() {

    private lateinit var viewModel: BuildWorkspaceViewModel
    private lateinit var navController: NavController
    private lateinit var toolbar: Toolbar

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back key events are consumed by returning true; all other keys take the default
        // dispatch.
        return if (event.keyCode != KeyEvent.KEYCODE_BACK) super.dispatchKeyEvent(event) else true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_build_workspace)

        // Get viewModel instance
        viewModel = ViewModelProvider(this).get(BuildWorkspaceViewModel::class.java)
        val templateOrgId = intent?.getStringExtra("tour_config_org_id")
        // The view model value is replaced only when the extra is present.
        templateOrgId?.let { viewModel.templateOrgId = it }

        // Setup toolbar
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.build_wls_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fragmentManager = supportFragmentManager

        // The nav host is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would create a second host.
        if (savedInstanceState == null) {
            val fragment = NavHostFragment.create(R.navigation.mepwl_nav_build_workspace)
            fragmentManager.beginTransaction()
                    .add(R.id.container, fragment)
                    .commit()
            // commit is asynchronous, so pending transactions are run now to let findFragmentById
            // below find the new host.
            fragmentManager.executePendingTransactions()
        }
        navController = (fragmentManager.findFragmentById(R.id.container) as NavHostFragment).navController
    }

    override fun onSupportNavigateUp(): Boolean {
        // Pops within the navigation graph; when it has nothing to pop, the default up handling
        // applies.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    companion object IntentFactory {
        /**
         * Both null and the default empty string leave the extra out, so the activity keeps the
         * view model's own template id.
         */
        fun createIntent(context: Context, tourConfigOrgId: String? = ""): Intent {
            val intent = Intent(context, BuildWorkspaceActivity::class.java)
            if (!tourConfigOrgId.isNullOrEmpty()) {
                intent.putExtra("tour_config_org_id", tourConfigOrgId)
            }
            return intent
        }
    }
}
