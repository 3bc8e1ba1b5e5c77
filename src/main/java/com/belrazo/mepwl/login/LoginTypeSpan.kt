/*
 * A clickable span without underline that toggles AccountLoginFragment between password and code
 * login, switching to code login when built for password-mode text.
 */
package com.belrazo.mepwl.login

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LoginTypeSpan(private val isPwdLogin: Boolean, private val fragment: AccountLoginFragment) :
    ClickableSpan() {

    override fun onClick(widget: View) {
        if (isPwdLogin) {
            fragment.showContinueStep()
        } else {
            fragment.showPasswordLogin()
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
