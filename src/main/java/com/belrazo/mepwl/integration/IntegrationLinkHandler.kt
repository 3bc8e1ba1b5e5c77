/*
 * Handles app links whose "action" query parameter is "register" or "login". For "register" it
 * loads the group for the link's host, stores it in the group field, and decodes the invitation
 * token; the decoded member then decides the destination, which may be the sign-up, add-account or
 * login screen, an account-switch dialog, or the flow object named in the link. For "login" it
 * asks the server to duplicate the link's access token and passes login data to the callback,
 * falling back to the link's own token. The group field is read only after loadGroup succeeds,
 * because checkTokenValid is started from that success callback.
 */
package com.belrazo.mepwl.integration

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import app.binder2.MepCoreManager
import app.callback.BooleanCallback
import app.interactor.LoginInteractorImpl
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.media2.ActionQueue
import app.media2.PendingAction
import app.model2.AccountEntity
import app.model2.BoardCollaborator
import app.model2.Group2
import app.model2.GroupMember
import app.model2.OrgConfig
import pending.AccountHelper
import pending.UriHandler
import app.interactor.AppContext
import app.media2.ActivityStack
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.login.LoginData
import com.belrazo.util.Log

/**
 * Accepts a link only when isValidUri finds the parameter its action needs; handle uses that
 * parameter with !!.
 */
class IntegrationLinkHandler(
        uri: Uri,
        private val callback: SchemeHandler.Callback
) : UriHandler(uri) {
    /**
     * Used for the board-member lookup in checkTokenValid and for duplicating the access token in
     * the "login" branch.
     */
    private val loginManager = LoginInteractorImpl()
    /**
     * Null until loadGroup succeeds in the "register" branch; every createSummary call is made
     * through ?., so the org passed on is null while this is unset.
     */
    private var group: Group2? = null

    /**
     * Decodes the invitation token; if the link has a "viewToken", a missing
     * email is filled in from the board member it belongs to.
     */
    private fun checkTokenValid(uri: Uri, callback: ResultCallback<GroupMember>) {
        Log.d(TAG, "checkTokenValid()")
        val domain = uri.host
        // Needed for "register"; isValidUri rejects a "register" link with an empty token, and the
        // !! below throws if it is absent.
        val token = uri.getQueryParameter("token")

        val callback2 = object : ResultCallback<GroupMember> {
            override fun onSuccess(response: GroupMember?) {
                Log.d(TAG, "decodeUserToken onCompleted")
                val viewToken = uri.getQueryParameter("viewToken")
                // Without a viewToken the decoded member is passed on as it is.
                if (!viewToken.isNullOrEmpty()) {
                    val callback3 = object : ResultCallback<BoardCollaborator> {
                        override fun onSuccess(binderMember: BoardCollaborator?) {
                            Log.d(TAG, "readBoardMemberByAccessToken() onCompleted")
                            // Only an empty or null email is filled in; an email already present
                            // on the decoded member is kept, and a null board member leaves it
                            // null.
                            if (response != null && (response.email.isNullOrEmpty())) {
                                response.email = binderMember?.email
                            }
                            callback.onSuccess(response)
                        }

                        // A failed board-member lookup still reports success with the decoded
                        // member, so the viewToken can only add an email and never blocks the
                        // flow.
                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(TAG, "readBoardMemberByAccessToken() onError, " +
                                    "errorCode={}, message={}", errorCode, message)
                            callback.onSuccess(response)
                        }
                    }
                    loginManager.readBoardMemberByAccessToken(domain, viewToken, callback3)
                } else {
                    callback.onSuccess(response)
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "decodeUserToken onError, errorCode={}, message={}", errorCode, message)
                // Decode errors go straight to the caller; memberCallback then opens the secondary
                // activity instead of showing an error.
                callback.onError2(errorCode, message)
            }
        }

        MyProfileInteractorImpl.decodeInvitationToken(domain, token!!, callback2)
    }

    /**
     * Opens the flow object only when "flow" is non-empty; object_seq and object_type are optional
     * and may be passed as null.
     */
    private fun handleFlow() {
        val flow = uri.getQueryParameter("flow")
        val objectType = uri.getQueryParameter("object_type")
        val objectSeq = uri.getQueryParameter("object_seq")
        if (!TextUtils.isEmpty(flow)) {
            // Open the Flow Object detail
            FlowObjectDetailHandler(callback).apply {
                load(flow!!, objectSeq, objectType)
            }
        }
    }

    /**
     * groupObject is not read; the group is loaded from the link's host inside the "register"
     * branch.
     */
    override fun handle(groupObject: Group2?) {
        Log.d(TAG, "handleLink()")
        val action = uri.getQueryParameter("action")
        // Any other action, or none, reaches the empty branch: nothing opens and onHandled is not
        // called.
        when (action) {
            "register" -> {
                val token = uri.getQueryParameter("token")
                val domain = uri.host
                val groupManager = MepCoreManager.getInstance().sessionManager
                // Progress is hidden again in memberCallback (success or error) or in
                // loadCallback's error path.
                callback.showProgress()
                // Checks run in order: a null or disabled member opens the secondary activity, a
                // pending sign-up opens sign-up with the link's token, and only then does the
                // multi-account setting pick between handleExistingAccount and
                // handleManagedMember.
                val memberCallback = object : ResultCallback<GroupMember> {
                    override fun onSuccess(groupMember: GroupMember?) {
                        callback.hideProgress()
                        if (groupMember == null || groupMember.isDisabled) {
                            Log.w(TAG, "Group member is null or disabled")
                            MoxoSchemeActivity.startSecondaryActivity()
                            callback.onHandled()
                            return
                        }
                        if (groupMember.isSignUpPending) {
                            Log.i(TAG, "Group member is pending")
                            // domain and token are non-null here because loadGroup and
                            // decodeInvitationToken were already called with them using !!.
                            MoxoSchemeActivity.navigateToSignupWithGroup(domain!!, group?.createSummary(), token!!, groupMember, null, uri)
                            // Finish app link handling
                            callback.onHandled()
                            return
                        }
                        if (AccountHelper.isMultiAccount()) {
                            handleExistingAccount(groupMember)
                        } else {
                            handleManagedMember(groupMember)
                        }
                    }

                    // Any decode error, whatever its code, opens the secondary activity and ends
                    // handling.
                    override fun onError2(errorCode: Int, message: String?) {
                        callback.hideProgress()
                        MoxoSchemeActivity.startSecondaryActivity()
                        callback.onHandled()
                    }

                    private fun handleExistingAccount(member: GroupMember) {
                        // This lookup also matches an alias, so a link using an alias of a stored
                        // account's domain still finds that account.
                        val account = AccountManager.getInstance().findAccountByDomainOrAlias(domain)
                        // No stored account: the user is routed to add-account or login with the
                        // member's email and phone prefilled, then handling ends.
                        if (account == null) {
                            if (AccountHelper.isMultiAccount()) {
                                domain?.let {
                                    MoxoSchemeActivity.navigateToAddAccount(
                                        it,
                                        group?.createSummary(),
                                        member.email,
                                        member.phoneNumber,
                                        false,
                                        uri
                                    )
                                }
                            } else {
                                domain?.let {
                                    MoxoSchemeActivity.navigateToLogin(
                                        it,
                                        group?.createSummary(),
                                        uri,
                                        member.email,
                                        member.phoneNumber
                                    )
                                }
                            }
                            // Finish app link handling
                            callback.onHandled()
                            return
                        }

                        // Same user id: when the domain is also the current host the flow object
                        // opens directly, otherwise the account-switch dialog decides; a different
                        // user id gets a confirmation dialog.
                        if (member.userId == account.userId) {
                            //check domain with current host when userid same, in case domain changed
                            if (AccountHelper.isCurrentHost(domain!!)) {
                                // Already on current account, open current flow object directly
                                handleFlow()
                                // Finish app link handling
                                callback.onHandled()
                            } else {
                                showAccountDialog(account)
                            }
                        } else {
                            // The dialog label comes from an exact-domain lookup; when that finds
                            // nothing, a null group name is passed.
                            val link = AccountManager.getInstance().findAccountByDomain(domain)
                            MoxoSchemeActivity.showDialog(link?.groupName) { dialog: DialogInterface?, which: Int ->
                                onConfirmSwitch(account, domain, member, dialog, which)
                            }
                        }
                    }

                    private fun onConfirmSwitch(
                        account: AccountEntity,
                        domain: String?,
                        member: GroupMember,
                        dialog: DialogInterface?,
                        which: Int
                    ) {
                        // Only the positive button logs out and rebinds; onHandled runs here for
                        // every button without waiting for bindAccount's logout to finish.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Return back to "Login" then switch
                            bindAccount(account, domain!!, member.email, member.phoneNumber)
                        }
                        // Finish app link handling
                        callback.onHandled()
                    }

                    // Without multi-account the user goes to login; with it, a member that is the
                    // current user opens the flow, and any other member gets a join confirmation.
                    private fun handleManagedMember(member: GroupMember) {
                        val isMultiAccountEnabled = AccountHelper.isMultiAccount()
                        if (!isMultiAccountEnabled) {
                            domain?.let {
                                MoxoSchemeActivity.navigateToLogin(
                                    it,
                                    group?.createSummary(),
                                    uri,
                                    member.email,
                                    member.phoneNumber
                                )
                            }
                            // Finish app link handling
                            callback.onHandled()
                        } else if (member.isMyself2) {
                            // Already on current account, open current flow object directly
                            handleFlow()
                            // Finish app link handling
                            callback.onHandled()
                        } else {
                            // Directly return to "Login" page then switch
                            val html = AccountManager.getInstance().findAccountByDomain(domain)
                            // The org summary is taken before the dialog opens, so the
                            // confirmation handler uses the group as loaded at this point.
                            val org = group?.createSummary()
                            MoxoSchemeActivity.showDialog(html?.groupName) { dialog: DialogInterface?, which: Int ->
                                onConfirmJoin(domain, org, member, dialog, which)
                            }
                        }
                    }

                    // On the positive button the whole app logs out, and navigation to login waits
                    // for logout success; a logout error only shows an error, and onHandled has
                    // already run by then.
                    fun onConfirmJoin(domain: String?, org: OrgConfig?, member: GroupMember, dialog: DialogInterface?, which: Int) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Directly return back to "Login" then switch
                            AppContext.logout(object : BooleanCallback<Void?> {
                                override fun onSuccess(result: Void?) {
                                    // Navigation is handed to ActionQueue as a PendingAction
                                    // rather than started inside the logout callback; the activity
                                    // argument it receives is not used.
                                    ActionQueue.getInstance().add(object : PendingAction() {
                                        override fun run(activity: Activity?) {
                                            domain?.let {
                                                MoxoSchemeActivity.navigateToLogin(
                                                    it,
                                                    org,
                                                    uri,
                                                    member.email,
                                                    member.phoneNumber
                                                )
                                            }
                                        }
                                    })
                                }

                                override fun onError(errorCode: Int, errorMsg: String) {
                                    callback.showError()
                                }
                            })
                        }
                        // Finish app link handling
                        callback.onHandled()
                    }

                    // Logs out the given account, and the listener's outcome picks the screen:
                    // when it was the last account, login; when it was removed or switched,
                    // add-account with forceAdd false.
                    private fun bindAccount(
                        account: AccountEntity,
                        domain: String, email: String?, phone: String?
                    ) {
                        // Directly return back to "Login" then switch
                        val org = group?.createSummary()
                        AccountManager.getInstance().logoutAccount2(account, object : AccountManager.SwitchListener {
                            override fun onLastAccountRemoved(account: AccountEntity?) {
                                MoxoSchemeActivity.navigateToLogin(domain, org, uri, email, phone)
                                // Finish app link handling
                                callback.onHandled()
                            }

                            override fun onAccountRemoved(account: AccountEntity?) {
                                MoxoSchemeActivity.navigateToAddAccount(domain, org, email, phone, false, uri)
                                // Finish app link handling
                                callback.onHandled()
                            }

                            override fun onAccountSwitched(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
                                MoxoSchemeActivity.navigateToAddAccount(domain, org, email, phone, false, uri)
                                // Finish app link handling
                                callback.onHandled()
                            }

                            // A logout error shows an error and does not call onHandled.
                            override fun onError(errorCode: Int, message: String?) {
                                callback.showError()
                            }
                        })
                    }

                    private fun showAccountDialog(account: AccountEntity) {
                        // With no top activity, nothing is shown and onHandled is not called.
                        val activity = ActivityStack.getInstance().topActivity ?: return
                        val org = group?.createSummary()
                        // The neutral and positive answers each open a second choice dialog; both
                        // lead to add-account with the stored account's own domain, email and
                        // phone and the flag true.
                        AccountHelper.showAccountSwitchDialog(activity, account, object : AccountHelper.AccountDialogCallback() {
                            override fun onNeutral() {
                                AccountHelper.showNeutralChoiceDialog(account) { dialog: DialogInterface?, which: Int ->
                                    onNeutralButton(account, org, dialog, which)
                                }
                            }

                            private fun onNeutralButton(
                                account: AccountEntity,
                                org: OrgConfig?,
                                dialog: DialogInterface?,
                                which: Int
                            ) {
                                // Only BUTTON_NEUTRAL in the second dialog opens add-account; any
                                // other button just ends handling.
                                if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    MoxoSchemeActivity.navigateToAddAccount(
                                        account.domain,
                                        org, account.email, account.phone, true, uri
                                    )
                                }
                                // Finish app link handling
                                callback.onHandled()
                            }

                            override fun onPositive() {
                                AccountHelper.showPositiveChoiceDialog(account) { dialog: DialogInterface?, which: Int ->
                                    onPositiveButton(account, org, dialog, which)
                                }
                            }

                            private fun onPositiveButton(
                                account: AccountEntity,
                                org: OrgConfig?,
                                dialog: DialogInterface?,
                                which: Int
                            ) {
                                // Only BUTTON_POSITIVE in the second dialog opens add-account; any
                                // other button just ends handling.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    MoxoSchemeActivity.navigateToAddAccount(
                                        account.domain,
                                        org, account.email, account.phone, true, uri
                                    )
                                }
                                // Finish app link handling
                                callback.onHandled()
                            }

                            override fun onDone() {
                                // Finish app link handling
                                callback.onHandled()
                            }

                            // Dismissal clears the dialog callback registered with AccountHelper
                            // and opens the flow object, without calling onHandled here.
                            override fun onDismiss() {
                                AccountHelper.setDialogCallback(null)
                                handleFlow()
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                callback.showError()
                            }
                        })
                    }
                }
                // First step of "register": the group must load before the token is decoded,
                // because the later branches read it through the group field.
                val loadCallback = object : ResultCallback<Group2> {
                    override fun onSuccess(response: Group2) {
                        Log.d(TAG, "retrieveMockGroup() onCompleted")
                        group = response
                        checkTokenValid(uri, memberCallback)
                    }

                    // A group load failure shows an error and ends without onHandled, so the token
                    // is never decoded.
                    override fun onError2(errorCode: Int, message: String) {
                        Log.e(TAG, "retrieveMockGroup() onError, errorCode={}, message={}",
                                errorCode, message)
                        callback.hideProgress()
                        callback.showError()
                    }
                }
                // Throws if the link has no host.
                groupManager.loadGroup(domain!!, false, loadCallback)
            }
            "login" -> {
                val accessToken = uri.getQueryParameter("access_token")
                val loginData = LoginData(300)
                loginData.domain = uri.host

                // The duplicated token is preferred; an empty response or any error falls back to
                // the link's access_token, and onLoginData is called in every case.
                val tokenCallback = object : ResultCallback<String> {
                    override fun onSuccess(response: String?) {
                        if (TextUtils.isEmpty(response)) {
                            Log.w(TAG, "duplicateUserToken onError, response is null")
                            loginData.accessToken = accessToken
                        } else {
                            loginData.accessToken = response
                        }
                        // Open "login" with extra data
                        callback.onLoginData(loginData)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.w(TAG, "duplicateUserToken onError, errorCode=" + errorCode + ", message=" + message)
                        loginData.accessToken = accessToken
                        // Open "login" with extra data
                        callback.onLoginData(loginData)
                    }
                }
                loginManager.duplicateUserTokenByAccessToken(uri.host, accessToken, tokenCallback)
            }
            else -> {
            }
        }
    }

    override fun canHandle(): Boolean = isValidUri(uri)

    companion object {
        private val TAG = IntegrationLinkHandler::class.java.simpleName

        // For example "?action=login&token=x" returns false, because "login" needs access_token,
        // and an unknown action always returns false.
        fun isValidUri(uri: Uri): Boolean {
            val action = uri.getQueryParameter("action")
            if ("register" == action) {
                return !TextUtils.isEmpty(uri.getQueryParameter("token"))
            } else if ("login" == action) {
                return !TextUtils.isEmpty(uri.getQueryParameter("access_token"))
            }
            return false
        }
    }
}
