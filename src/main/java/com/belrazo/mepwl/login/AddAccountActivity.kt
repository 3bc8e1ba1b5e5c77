package com.belrazo.mepwl.login

import com.belrazo.mepwl.onboarding.OnBoardingActivity

/** Signs in one more account: the login pages of the launcher, started from the account list. */
class AddAccountActivity : OnBoardingActivity()
