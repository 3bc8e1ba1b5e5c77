package com.belrazo.mepwl.bizportal.setup

import androidx.lifecycle.ViewModel

/**
 * Shared by CreatePortalActivity and its setup pages (scoped to the activity): holds the state the
 * activity was started with.
 */
class PortalSetupViewModel : ViewModel() {

    var state: PortalSetupState? = null
        private set

    fun setLoginData(data: PortalSetupState?) {
        state = data
    }
}
