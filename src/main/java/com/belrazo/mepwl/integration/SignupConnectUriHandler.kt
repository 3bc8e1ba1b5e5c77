/*
 * Handles group links whose action is "signup", which needs rm and token query values, or
 * "connect", which needs rm and email. handle stores the group and checks canHandle. A signup link
 * first decodes its invitation token into a member, while a connect link goes straight to
 * handleMemberLink with null. handleMemberLink resolves the rm token to a member, then picks
 * invite or connect handling by whether a decoded member was passed. Those paths send logged-out
 * users to signup or onboarding, show a dialog when the link targets a different user, or join
 * through handleQrToken. onNotHandled lets another handler try the link.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import app.model2.Group2
import app.model2.GroupMember
import app.model2.CurrentUser
import app.interactor.AppContext
import app.util.GroupJoinLinkHandler
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import pending.UriHandler
import app.text.StringUtils
import app.interactor.BizGroupInteractorImpl
import app.interactor.GroupInteractor
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback

class SignupConnectUriHandler(uri: Uri, mCallback: LinkCallback) : UriHandler(uri) {
    /**
     * These extra callbacks add to UriHandlerCallback the chance to hand the link on, and to open
     * a chat once it is ready.
     */
    interface LinkCallback : UriHandler.UriHandlerCallback {
        /**
         * Called when this handler leaves the link to another handler.
         */
        fun onNotHandled()

        fun onChatReady(chatId: String)
    }

    /**
     * This is set on each handle call. Its summary is passed along when the user is navigated to
     * signup or onboarding.
     */
    private var groupObject: Group2? = null
    private val callback: LinkCallback
    /**
     * Forwards each InviteCallback event to the matching LinkCallback method. onSelf counts as
     * handled, and onFailed shows an error.
     */
    private fun handleQrToken(token: String) {
        GroupJoinLinkHandler.handleInviteToken(token, object : GroupJoinLinkHandler.InviteCallback {
            override fun onSelf() {
                callback.onHandled()
            }

            override fun onChatReady(chatId: String) {
                callback.onChatReady(chatId)
            }

            override fun onFailed(errorCode: Int) {
                callback.showError()
            }

            override fun showProgress() {
                callback.showProgress()
            }

            override fun hideProgress() {
                callback.hideProgress()
            }
        })
    }

    private fun handleConnectLink(qrMember: GroupMember?) {
        val qrToken: String? = uri.getQueryParameter("rm")
        val email: String? = uri.getQueryParameter("email")
        if (!AppContext.isLoggedIn()) {
            MoxoSchemeActivity.navigateToOnBoardingWithTask(
                uri.host!!,
                groupObject?.createSummary(),
                email,
                null,
                qrToken
            )
            callback.onHandled()
            return
        }
        val me: CurrentUser = MyProfileInteractorImpl.getInstance().currentUser
        // The link's email must equal the signed-in user's email exactly; != on strings is
        // case-sensitive. On a mismatch, a dialog names the group of the account for this host,
        // and closing it reports the link as handled.
        if (email != me.getEmail()) {
            val account = AccountManager.getInstance().findAccountByDomain(uri.host)
            val name: String? = if (account != null) account.getGroupName() else null
            MoxoSchemeActivity.showDialog(
                name
            ) { dialog, which -> callback.onHandled() }
            return
        }
        // Only an rm member other than the current user leads to joining. A null or self member
        // just reports the link as handled.
        if (qrMember != null && !qrMember.isMyself2) {
            handleQrToken(qrToken!!)
        } else {
            callback.onHandled()
        }
    }

    private fun handleInviteLink(myGroupMember: GroupMember, qrMember: GroupMember) {
        val qrToken: String? = uri.getQueryParameter("rm")
        val inviteToken: String? = uri.getQueryParameter("token")
        if (!AppContext.isLoggedIn()) {
            // A registered member goes to signup with the invite token. Otherwise onboarding is
            // prefilled with the member's email and phone.
            if (myGroupMember.isRegistered) {
                MoxoSchemeActivity.navigateToSignupWithGroup(
                    uri.host!!,
                    groupObject?.createSummary(),
                    inviteToken!!,
                    myGroupMember,
                    qrToken,
                    null
                )
            } else {
                MoxoSchemeActivity.navigateToOnBoardingWithTask(
                    uri.host!!, groupObject?.createSummary(),
                    myGroupMember.email,
                    myGroupMember.phoneNumber,
                    qrToken
                )
            }
            callback.onHandled()
            return
        }
        // The signed-in user must be the invited member. Anyone else gets the same group-name
        // dialog as the connect path.
        if (!myGroupMember.isMyself2) {
            val account = AccountManager.getInstance().findAccountByDomain(uri.host)
            val name: String? = if (account != null) account.getGroupName() else null
            MoxoSchemeActivity.showDialog(
                name
            ) { dialog, which -> callback.onHandled() }
            return
        }
        if (qrMember.isMyself2) {
            callback.onHandled()
        } else {
            handleQrToken(qrToken!!)
        }
    }

    private fun handleMemberLink(member: GroupMember?) {
        callback.showProgress()
        val qrToken: String? = uri.getQueryParameter("rm")
        // Whether a member was passed decides the path. handleSignupLink passes the decoded
        // invitee, while handle passes null for connect links.
        val inviteLink = member != null
        val interactor: GroupInteractor = BizGroupInteractorImpl()
        interactor.retrieveGroupMember(uri.host, qrToken!!, object : ResultCallback<GroupMember?> {
            override fun onSuccess(qrMember: GroupMember?) {
                callback.hideProgress()
                // A null member, an unsupported link or a lookup error all hand the link on
                // through onNotHandled, not showError.
                if (qrMember == null) {
                    callback.onNotHandled()
                } else if (qrMember.isLinkUnsupported) {
                    Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!")
                    callback.onNotHandled()
                } else if (inviteLink) {
                    handleInviteLink(member!!, qrMember)
                } else {
                    handleConnectLink(qrMember)
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.i(
                    TAG,
                    "handleLink failed, retrieve group member error[code={}, msg={}]",
                    errorCode,
                    message
                )
                callback.hideProgress()
                callback.onNotHandled()
            }
        })
    }

    private fun handleSignupLink() {
        val domain = uri.host
        val inviteToken: String? = uri.getQueryParameter("token")
        callback.showProgress()
        MyProfileInteractorImpl.decodeInvitationToken(
            domain,
            inviteToken!!,
            object : ResultCallback<GroupMember?> {
                override fun onSuccess(param: GroupMember?) {
                    callback.hideProgress()
                    // A null or disabled invitee, like a decode error below, starts the secondary
                    // activity and counts as handled; it is not handed on.
                    if (param == null || param.isDisabled) {
                        MoxoSchemeActivity.startSecondaryActivity()
                        callback.onHandled()
                    } else {
                        handleMemberLink(param)
                    }
                }

                override fun onError2(errorCode: Int, message: String) {
                    callback.hideProgress()
                    MoxoSchemeActivity.startSecondaryActivity()
                    callback.onHandled()
                }
            })
    }

    override fun handle(group: Group2?) {
        groupObject = group
        // Even when canHandle fails, the group is still stored before onNotHandled is called.
        if (canHandle()) {
            if (isSignupLink(uri)) {
                handleSignupLink()
            } else {
                handleMemberLink(null)
            }
        } else {
            callback.onNotHandled()
        }
    }

    override fun canHandle(): Boolean {
        val action: String? = uri.getQueryParameter("action")
        val token: String? = uri.getQueryParameter("rm")
        // For example, "action=signup&rm=A&token=B" passes, but "action=connect&rm=A" fails
        // because email is missing. Any other action, or a different case such as "Signup",
        // returns false.
        return if ("signup" == action) {
            val inviteToken: String? = uri.getQueryParameter("token")
            !StringUtils.isEmpty(token) && !StringUtils.isEmpty(inviteToken)
        } else if ("connect" == action) {
            val email: String? = uri.getQueryParameter("email")
            !StringUtils.isEmpty(token) && !StringUtils.isEmpty(email)
        } else {
            false
        }
    }

    init {
        this.callback = mCallback
    }

    companion object SignupUriChecker {
        private val TAG: String = SignupConnectUriHandler::class.java.simpleName

        /**
         * Checks only the action value, not the tokens; canHandle still decides whether the link
         * is usable.
         */
        fun isSignupLink(uri: Uri): Boolean {
            return "signup" == uri.getQueryParameter("action")
        }
    }
}
