package com.belrazo.binder.ui.action

/**
 * Where the loading of an action's data (its template or copied flow) stands: started, done, or
 * failed. The action screen shows its progress while INIT and fills itself in on SUCCESS.
 */
enum class ActionLoadState {
    INIT, SUCCESS, FAILURE
}
