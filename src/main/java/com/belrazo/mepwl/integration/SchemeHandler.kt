package com.belrazo.mepwl.integration

import pending.UriHandler

/**
 * What the app-link handlers (IntegrationLinkHandler, FlowObjectDetailHandler) report to the
 * screen that opened the link.
 */
interface SchemeHandler {
    interface Callback : UriHandler.UriHandlerCallback {
        /** The linked object's chat was opened. */
        fun onOpened()

        /** The link carries a sign-in; the screen opens login with this data. */
        fun onLoginData(loginData: com.belrazo.mepwl.login.LoginData)
    }
}
