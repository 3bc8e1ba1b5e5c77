/*
 * Presenter for the member invite screen. initialize must come first: it stores the user, creates
 * the workflow interactor and the user relation interactor, and sends the relation request.
 * attachView keeps the view, registers a listener and starts the flow for that user.
 * resendInvitation picks one of two request paths, and each path reports back through the view if
 * one is still attached. cleanup releases the workflow interactor.
 */
package app.conversation

import com.belrazo.util.Log

import app.binder2.MepCoreManager
import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.EntityInteractor
import app.interactor.ResultCallback
import app.interactor.UserRelationInteractorImpl
import app.model2.BoardCollaborator
import app.model2.UserBinder
import app.model2.UserRelation
import app.contacts2.ContactsFragment
import app.workflow.ServiceLocator

class MemberInviteModel : MemberInvitePresenter {
    /**
     * Callbacks use view?. so results that arrive after detachView are dropped.
     */
    var view: ResendView? = null
        private set

    private var workflowInteractor: BoardFlowApi? = null
    private lateinit var userRelationInteractor: EntityInteractor
    private var userBinder: UserBinder? = null

    companion object {
        private const val TAG = "ResendInvitationPresenter"
    }

    override fun attachView(view: ResendView) {
        this.view = view
        // Throws if initialize has not run, because the interactor and userBinder are set only
        // there.
        workflowInteractor!!.addUpToDateListener(UpToDateListener())
        workflowInteractor!!.startFlow(userBinder!!, null)
    }

    /**
     * Ignores online state changes; it exists only to satisfy the listener registration.
     */
    internal class UpToDateListener : BoardFlowApi.FlowChangeAdapter() {
        override fun onOnlineChanged(upToDate: Boolean) {}
    }

    override fun detachView() {
        view = null
    }

    override fun cleanup() {
        // After this the interactor is null, so a later attachView or sendInvitation path would
        // fail on !!.
        workflowInteractor?.also {
            it.release()
            workflowInteractor = null
        }
    }

    override fun resendInvitation(member: BoardCollaborator) {
        // The type is "sms" when the member's email field holds a phone number and "email"
        // otherwise; it is used only by the sendInvitation branch.
        val type = if (!ContactsFragment.isPhoneNumber(member.email)) {
            "email"
        } else {
            "sms"
        }

        // A rejected, invitable member looked up while online goes through fetchByKey with email
        // and phone. Every other case sends by userId through the workflow interactor.
        if (member.isInvitable && member.isRejected && MepCoreManager.getInstance().sessionManager.connectionManager.isOnline) {
            userRelationInteractor.fetchByKey(member.email, member.phoneNumber, object : ResultCallback<UserRelation> {
                override fun onSuccess(response: UserRelation) {
                    Log.d(TAG, "resendInvitation onCompleted")
                    view?.showResendSuccess()
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.e(TAG, "resendInvitation onError, errorCode=$errorCode, message=$message")
                    view?.enableResend()
                }
            })
        } else {
            workflowInteractor!!.sendInvitation(member.userId, type, object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    view?.showResendSuccess()
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.e(TAG, "errorCode = $errorCode message = $message")
                    view?.enableResend()
                }
            })
        }
    }

    override fun initialize(data: UserBinder) {
        userBinder = data
        workflowInteractor = BoardCreator()
        userRelationInteractor = UserRelationInteractorImpl()
        userRelationInteractor.sendRequest(ServiceLocator.getSdkClient(), null)
    }
}
