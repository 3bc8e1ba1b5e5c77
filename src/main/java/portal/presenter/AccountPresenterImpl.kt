/*
 * Drives a portal account screen for one domain, an optional QR token and an optional group
 * member. attachView shows the member or an empty state, initialize swaps in the group fetched for
 * the domain, and proceed picks login, an account switch, a session check or joining the chat
 * through the QR token. The choice depends on multi-account mode and on whether an account for the
 * domain exists. Results go back through the view, which is null after detachView or cleanup, so
 * callbacks use safe calls.
 */
package portal.presenter

import android.app.Activity
import android.content.DialogInterface
import app.binder2.MepCoreManager
import app.interactor.ResultCallback
import app.media2.ActionQueue
import app.media2.PendingAction
import app.model2.AccountEntity
import app.model2.Group2
import app.model2.GroupMember
import app.interactor.AppContext
import app.util.AppLifecycle
import app.util.GroupJoinLinkHandler
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.util.Log
import pending.AccountHelper
import pending.PendingTask

class AccountPresenterImpl(private val mDomain: String, private val mQrToken: String?, private val mGroupMember: GroupMember?) : AccountPresenter {

    private var view: AccountView? = null

    /**
     * Starts as the session's current group; initialize replaces it once the domain lookup
     * returns, so earlier reads see the current group.
     */
    override var groupObject: Group2 = MepCoreManager.getInstance().sessionManager.currentGroup
        private set

    /**
     * Looked up once at construction, so a login made later is not seen by this presenter.
     */
    private val account = AccountManager.getInstance().findAccountByDomainOrAlias(mDomain)

    override fun attachView(view: AccountView) {
        this.view = view
        if (mGroupMember != null) {
            // Requires a non-null QR token whenever a member is given.
            this.view!!.showMemberInfo(mGroupMember, mQrToken!!)
        } else {
            this.view!!.showEmptyState()
        }
    }

    override fun detachView() {
        view = null
    }

    override fun cleanup() {
        view = null
    }

    /**
     * On error only a log line is written and groupObject keeps its previous value.
     */
    override fun initialize(data: Void?) {
        MepCoreManager.getInstance().sessionManager.getGroupByDomain(mDomain, object : ResultCallback<Group2> {
            override fun onSuccess(response: Group2?) {
                groupObject = response!!
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "Can not load group object!")
            }
        })
    }

    /**
     * In multi-account mode ready means an account exists for the domain; otherwise it means any
     * user is logged in.
     */
    override fun isPortalReady(): Boolean =
        if (AccountHelper.isMultiAccount()) {
            account != null
        } else AppContext.isLoggedIn()

    override fun isAccountLinked(): Boolean {
        if (AccountHelper.isMultiAccount()) {
            // Linked when the domain's account belongs to the same user as the member.
            if (account != null && account.userId == mGroupMember?.userId) {
                return true
            }
        } else if (AppContext.isLoggedIn()) {
            // In single-account mode, linked when the member is the logged-in user.
            if (mGroupMember?.isMyself2() == true) {
                return true
            }
        }
        return false
    }

    override fun proceed() {
        if (AccountHelper.isMultiAccount()) {
            if (account == null) {
                startLogin()
            } else if (AccountHelper.isCurrentHost(mDomain)) {
                if (view?.activity == null) return

                // A timed-out session marks a login start and, once the user confirms, opens the
                // login prompt with biometrics requested.
                if (AccountManager.isSessionTimedOut(account.domain)) {
                    AppLifecycle.markLoginStarted()
                    AccountHelper.showPositiveChoiceDialog(account) { _, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            view?.showLoginPrompt(mDomain, account.email, account.phone, mQrToken, true)
                        }
                    }
                } else {
                    // check session status before user starts the chat.
                    account.queryStatus(object : ResultCallback<Void> {
                        override fun onSuccess(response: Void?) {
                            // A live session goes straight to the QR token chat; otherwise the
                            // user is asked to log in again.
                            if (account.status == AccountEntity.Status.LOGGED_IN) {
                                loadChatForQrToken()
                            } else {
                                AccountHelper.showNeutralChoiceDialog(account) { _, which ->
                                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        view?.showLoginPrompt(mDomain, account.email, account.phone, mQrToken, true)
                                    }
                                }
                            }
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            view?.showError(errorCode)
                        }
                    })
                }
            } else {
                showAccountDialog()
            }
        } else if (AppContext.isLoggedIn()) {
            loadChatForQrToken()
        } else {
            startLogin()
        }
    }

    /**
     * Needs a non-null account; proceed calls this only after that check.
     */
    private fun showAccountDialog() {
        val activity = view?.activity ?: return
        val account = this.account!!
        AccountHelper.showAccountSwitchDialog(activity, account, object : AccountHelper.AccountDialogCallback() {
            override fun onNeutral() {
                // Both neutral and positive choices, once confirmed, navigate with the domain,
                // group summary, contact details and QR token as a pending link.
                AccountHelper.showNeutralChoiceDialog(account) { _, which ->
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        MoxoSchemeActivity.navigateWithPendingLink(mDomain, groupObject.createSummary(), account.email, account.phone, mQrToken, true)
                    }
                }
            }

            override fun onPositive() {
                AccountHelper.showPositiveChoiceDialog(account) { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MoxoSchemeActivity.navigateWithPendingLink(mDomain, groupObject.createSummary(), account.email, account.phone, mQrToken, true)
                    }
                }
            }

            override fun onDismiss() {
                //Queue a join task for the QR token in the pending list.
                ActionQueue.getInstance().add(object : PendingAction() {
                    override fun run(activity: Activity) {
                        val task = PendingTask(100)
                        task.setTitle(mQrToken)
                        AccountHelper.handleTask(activity, task)
                    }
                })
                // Clears the dialog callback once the dialog is dismissed.
                AccountHelper.setDialogCallback(null)
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.showError(errorCode)
            }
        })
    }

    /**
     * Does nothing without a view. A member gets the portal login with the token, a group with
     * client self-signup gets it without a token, and anyone else sees error -1.
     */
    private fun startLogin() {
        if (view == null) return

        if (mGroupMember != null) {
            //user is in the group, login
            view!!.showPortalLogin(mDomain, groupObject, mQrToken!!)
        } else if (groupObject.isClientSelfSignupEnabled) {
            //show login without the QR token.
            view!!.showPortalLogin(mDomain, groupObject, null)
        } else {
            //user is not a member of group
            view!!.showError(-1)
        }
    }

    /**
     * Requires a non-null QR token; the case where the link points to the user is ignored, and
     * other outcomes go to the view.
     */
    private fun loadChatForQrToken() {
        GroupJoinLinkHandler.handleInviteToken(mQrToken!!, object : GroupJoinLinkHandler.InviteCallback {
            override fun onSelf() {
                //Do nothing now.
            }

            override fun onChatReady(chatId: String) {
                view?.onChatCreated(chatId)
            }

            override fun onFailed(errorCode: Int) {
                view?.showError(errorCode)
            }

            override fun showProgress() {
                view?.showProgress()
            }

            override fun hideProgress() {
                view?.hideProgress()
            }
        })
    }

    companion object {
        /**
         * Log tag taken from the class name.
         */
        private val TAG = AccountPresenterImpl::class.java.simpleName
    }
}
