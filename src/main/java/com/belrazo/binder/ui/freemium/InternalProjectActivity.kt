package com.belrazo.binder.ui.freemium

import ad.c_2
import ad.j_2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.roles.ProjectActivity
import app.model.Payload

class InternalProjectActivity : ProjectActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the call in onDestroy on the same c_2.c() object; keep the two calls
        // matched.
        c_2.c().o(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        c_2.c().s(this)
    }

    @j_2
    fun onSubscribeEvent(evt: Payload) {
        // Only code 240 is handled; every other payload code is ignored.
        when (evt.code) {
            240 -> appBarLayout.t(false, true)
            else -> {}
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent =
            Intent(context, InternalProjectActivity::class.java)
    }
}
