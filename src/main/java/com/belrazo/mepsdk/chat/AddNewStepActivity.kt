/*
 * Hosts a WorkflowDetailsFragment in add-step mode under a toolbar. createIntent copies the
 * caller's Bundle into the intent extras, and onCreate passes those extras on as the fragment's
 * arguments with "arg_add_step_mode" set to true. While the activity exists it listens on the
 * default EventBus, and it closes when a Payload with code 228 arrives or when the toolbar
 * navigation is tapped.
 */
package com.belrazo.mepsdk.chat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import app.conversation.WorkflowDetailsFragment
import app.model.Payload
import app.page.BaseActivity
import app.res.R
class AddNewStepActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_add_new_step)
        // Paired with the EventBus.getDefault().unregister(this) call in onDestroy, so the subscription lasts exactly as
        // long as the activity.
        EventBus.getDefault().register(this)
        // Setup toolbar
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        // The null check stops a second fragment from being added on top of the one the fragment
        // manager restores after recreation.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val fragment: Fragment = WorkflowDetailsFragment()
            val bundle = Bundle()
            bundle.putAll(intent.extras)
            // This is set after putAll, so it overrides any caller value stored under the same
            // key.
            bundle.putBoolean("arg_add_step_mode", true)
            fragment.arguments = bundle
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Payloads with any other code are ignored.
        if (event.code == 228) {
            finish()
        }
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    companion object {
        fun createIntent(context: Context, args: Bundle): Intent {
            val intent = Intent(context, AddNewStepActivity::class.java)
            intent.putExtras(args)
            return intent
        }
    }
}
