package com.belrazo.mepwl.login

import app.model2.AccountEntity
import app.res.MEPClient
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.util.Log

/**
 * The current account was switched away from [account] while a login page was shown: the page
 * leaves for the main window of the account now current, through the loading page when the
 * switch is still to be waited for. The main window then runs the actions queued for it.
 */
fun BaseLoginFragment.handleAccountSwitch(autoLogin: Boolean, waitForSwitching: Boolean, account: AccountEntity?) {
    Log.d(logTag, "handleAccountSwitch(), autoLogin={}, waitForSwitching={}, account={}", autoLogin, waitForSwitching, account)
    val activity = hostActivity ?: return
    if (waitForSwitching) {
        LoadingActivity.start(activity)
    } else {
        MEPClient.showMainWindowWithRefresh(activity, true)
    }
}
