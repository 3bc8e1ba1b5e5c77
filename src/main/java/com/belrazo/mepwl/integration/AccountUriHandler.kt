/*
 * Routes an account link according to whether the app runs with several accounts and whether the
 * link's host matches a known account. With a single account, a logged-out user is sent to
 * onboarding, and the link is then reported as handled. With several accounts, an unknown host
 * leads to pending-task navigation or onboarding, and the current host finishes at once. Any other
 * known account gets a switch dialog, whose neutral or positive choice opens a second confirmation
 * dialog that navigates with the last flag set to true.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import app.model2.Group2
import app.interactor.AppContext
import app.util.AppLifecycle
import com.belrazo.mepsdk.account.AccountManager
import app.media2.ActivityStack
import pending.AccountHelper
import pending.UriHandler

class AccountUriHandler(uri: Uri, mCallback: UriHandler.UriHandlerCallback) : UriHandler(uri) {
    private val callback: UriHandler.UriHandlerCallback
    override fun handle(group: Group2?) {
        // The multi-account branch looks the host up by domain or alias. A null account means the
        // host belongs to no account known here.
        if (AccountHelper.isMultiAccount()) {
            val account = AccountManager.getInstance().findAccountByDomainOrAlias(uri.host)
            if (account == null) {
                if (AppContext.isLoggedIn()) {
                    // This passes false as the last argument, while both confirmed dialog paths
                    // below pass true.
                    MoxoSchemeActivity.navigateWithPendingTask(uri, group?.createSummary(), false)
                } else {
                    MoxoSchemeActivity.navigateToOnBoarding(uri, group?.createSummary())
                }
                callback.onHandled()
                return
            }
            // Reaching this line means findAccountByDomainOrAlias returned an account for this
            // same host.
            val host: String = uri.host!!
            if (AccountHelper.isCurrentHost(host)) {
                callback.onHandled()
                return
            }
            val activity = ActivityStack.getInstance().topActivity ?: return
            AccountHelper.showAccountSwitchDialog(activity, account, object : AccountHelper.AccountDialogCallback() {
                override fun onNeutral() {
                    AccountHelper.showNeutralChoiceDialog(account, { _, which ->
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            MoxoSchemeActivity.navigateWithPendingTask(uri, group?.createSummary(), true)
                        }
                        callback.onHandled()
                    })
                }

                override fun onPositive() {
                    // Unlike onNeutral, this path dismisses the app's open dialogs before it shows
                    // its own confirmation.
                    AppLifecycle.dismissDialogs()
                    AccountHelper.showPositiveChoiceDialog(account, { _, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MoxoSchemeActivity.navigateWithPendingTask(uri, group?.createSummary(), true)
                        }
                        callback.onHandled()
                    })
                }

                override fun onDone() {
                    callback.onHandled()
                }

                override fun onDismiss() {
                    // Dismissing only clears the helper's dialog callback. Completion is reported
                    // through onDone or the choice dialogs, not here.
                    AccountHelper.setDialogCallback(null)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    callback.showError()
                }
            })
        } else {
            if (!AppContext.isLoggedIn()) {
                MoxoSchemeActivity.navigateToOnBoarding(uri, group?.createSummary())
            }
            callback.onHandled()
        }
    }

    /**
     * This always returns true, so any URI given to this handler is taken, whatever its host.
     */
    override fun canHandle(): Boolean {
        return true
    }

    init {
        this.callback = mCallback
    }
}
