/*
 * View contract that the account presenter drives: it exposes the hosting activity, which may be
 * null, and shows member info, login screens, errors and the created chat.
 */
package portal.presenter

import android.app.Activity
import app.model2.Group2
import app.model2.GroupMember
import app.page.BaseView

interface AccountView : BaseView {
    val activity: Activity?

    fun showEmptyState()

    fun showMemberInfo(member: GroupMember, token: String?)

    fun showPortalLogin(domain: String, groupObject: Group2, token: String?)

    fun showLoginPrompt(domain: String, email: String?, phoneNumber: String?, qrToken: String?, popUpBiometricPrompt: Boolean)

    fun showError(errorCode: Int)

    fun onChatCreated(binderId: String)
}
