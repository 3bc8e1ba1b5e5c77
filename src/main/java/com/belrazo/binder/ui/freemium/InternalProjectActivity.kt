/*
 * Subscribes to the default EventBus while the activity exists and collapses the app bar, with
 * animation, when a Payload with code 240 arrives; it ignores all other codes. Registering in
 * onCreate and unregistering in onDestroy bound the subscription to the activity's lifetime.
 */
package com.belrazo.binder.ui.freemium

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.roles.ProjectActivity
import app.model.Payload

class InternalProjectActivity : ProjectActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the call in onDestroy on the same EventBus.getDefault() object; keep the two calls
        // matched.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * With the default POSTING thread mode, EventBus calls this on the thread that posted the
     * event.
     */
    @Subscribe
    fun onSubscribeEvent(evt: Payload) {
        when (evt.code) {
            240 -> appBarLayout.setExpanded(false, true)
            else -> {}
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent =
            Intent(context, InternalProjectActivity::class.java)
    }
}
