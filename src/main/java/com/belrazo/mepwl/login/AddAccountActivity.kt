package com.belrazo.mepwl.login

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepwl.onboarding.OnBoardingActivity

/**
 * Signs in one more account: the login pages of the launcher, started from the account list or a
 * link (LoginIntents, Navigator code 23), whose org address (the "domain" extra, or the host of the
 * login link it is given) the login page signs in at, as one more account of this device, which it
 * switches to.
 */
class AddAccountActivity : OnBoardingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        ViewModelProvider(this, LoginViewModelFactory())[LoginViewModel::class.java].addsAccount = true
        super.onCreate(savedInstanceState)
    }

    override fun showAccountLoginFragment2(args: Bundle?, backToPreviousPage: String?) {
        val login = Bundle(args ?: Bundle())
        (intent.getStringExtra("domain") ?: intent.data?.host)?.let { login.putString("domain", it) }
        super.showAccountLoginFragment2(login, backToPreviousPage)
    }
}
