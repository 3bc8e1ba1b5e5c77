package com.belrazo.mepwl.login

import android.content.Context
import app.res.R

/** Tells whether a portal address is one of the portals the build allows (R.array.allowed_domains). */
class DomainValidator(context: Context) {
    private val allowed = context.resources.getStringArray(R.array.allowed_domains).map { it.lowercase() }

    /** The address itself or a subdomain of an allowed one. */
    fun isAllowed(site: String?): Boolean {
        val host = site?.trim()?.lowercase() ?: return false
        return allowed.any { host == it || host.endsWith(".$it") }
    }
}
