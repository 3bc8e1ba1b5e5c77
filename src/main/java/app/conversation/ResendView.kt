/*
 * View callbacks a presenter uses to report resend success or allow retrying.
 */
package app.conversation

import app.page.BaseView

interface ResendView: BaseView {

    fun showResendSuccess()

    fun enableResend()
}
