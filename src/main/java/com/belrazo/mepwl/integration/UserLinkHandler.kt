/*
 * Handles "changepass" links that carry a token: the email token is decoded for the link's host,
 * an enabled member is sent to the set-password screen, and a null or disabled member or a decode
 * error opens the primary activity instead; every outcome then calls onHandled.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import app.core.InteractorFactory
import app.interactor.ResultCallback
import app.model2.Group2
import app.model2.GroupMember
import pending.UriHandler
import com.belrazo.util.Log

class UserLinkHandler(
    uri: Uri,
    private val callback: UriHandler.UriHandlerCallback
) : UriHandler(uri) {

    override fun handle(groupObject: Group2?) {
        val token = uri.getQueryParameter("token")
        val contactInteractor = InteractorFactory.getInstance().contactInteractor
        val domain = uri.host
        // The !! relies on the token that canHandle requires to be non-empty.
        contactInteractor.decodeEmailToken(domain, token!!, object : ResultCallback<GroupMember> {
            override fun onSuccess(bizGroupMember: GroupMember?) {
                Log.d(TAG, "decodeEmailToken() onCompleted, bizGroupMember={}", bizGroupMember)
                if (bizGroupMember == null || bizGroupMember.isDisabled) {
                    // Open primary activity directly
                    MoxoSchemeActivity.startPrimaryActivity()
                } else {
                    val host = uri.host
                    // The host is non-null here because decodeEmailToken was already called with
                    // it.
                    MoxoSchemeActivity.navigateToSetPassword(host!!, token)
                }
                // Finish app link handling
                callback.onHandled()
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "decodeEmailToken() onError, errorCode={}, message={}", errorCode, message)
                // Open primary activity directly
                MoxoSchemeActivity.startPrimaryActivity()
                callback.onHandled()
            }
        })
    }

    override fun canHandle(): Boolean {
        val action = uri.getQueryParameter("action")
        val token = uri.getQueryParameter("token")
        // Both conditions must hold: "changepass" is compared case-sensitively, and a null or
        // empty token is rejected.
        return "changepass" == action && !TextUtils.isEmpty(token)
    }

    companion object {
        private const val TAG = "UserLinkHandler"
    }
}
