/*
 * Stand-in for the e-sign service's client as the envelope screens reach it (DocusignService.api):
 * the account link of DocusignManager, whose service can't be had here, so no account is ever
 * connected and every authorization fails.
 */
package com.talmelor.service.docusign

import app.docusign.DocusignManager

object DocusignService {
    val api: DocusignManager
        get() = DocusignManager.instance
}
