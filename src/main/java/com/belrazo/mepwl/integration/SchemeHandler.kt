package com.belrazo.mepwl.integration

import com.belrazo.mepwl.login.LoginData
import pending.UriHandler

/**
 * What the app-link handlers (IntegrationLinkHandler, FlowObjectDetailHandler) report to the
 * screen that opened the link.
 */
interface SchemeHandler {
    interface Callback : UriHandler.UriHandlerCallback {
        /** The linked object's chat was opened. */
        fun onOpened()

        /** A login link resolved to these sign-in data; the screen opens login with them. */
        fun onLoginData(loginData: LoginData)
    }
}
