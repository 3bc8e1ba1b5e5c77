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
    }
}
