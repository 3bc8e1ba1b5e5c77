package com.belrazo.mepwl.login

import android.os.Bundle
import com.belrazo.mepwl.onboarding.OnBoardingActivity

/**
 * Signs in one more account: the login pages of the launcher, started from the account list or a
 * link (LoginIntents, Navigator code 23), whose org address (the "domain" extra, or the host of the
 * login link it is given) the login page signs in at.
 */
class AddAccountActivity : OnBoardingActivity() {

    override fun showAccountLoginFragment2(args: Bundle?, backToPreviousPage: String?) {
        val login = Bundle(args ?: Bundle())
        (intent.getStringExtra("domain") ?: intent.data?.host)?.let { login.putString("domain", it) }
        super.showAccountLoginFragment2(login, backToPreviousPage)
    }
}
