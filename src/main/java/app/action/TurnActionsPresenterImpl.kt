/*
 * Drives the your-turn and pending actions view. It picks its interactor as the completed-actions
 * presenter does, but forwards onTurnActionsLoaded to the view instead. When initialized with a
 * board, it also listens on the default EventBus for Payload events flagged as coming from
 * "actions" and tells the view to update. A BoardCreator keyed by the transaction's objectId
 * serves entry lookups. cleanup unregisters from the bus, releases that board and stops the
 * interactor.
 */
package app.action

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.os.Bundle
import app.interactor.BoardCreator
import app.interactor.ResultCallback
import app.model.Payload
import app.model2.Board
import app.model2.FeedEntry
import app.model2.Transaction
import app.action.AccountEvent

class TurnActionsPresenterImpl : TurnActionsPresenter, ActionsInteractor.ActionsCallback {

    private var view: TurnActionsView? = null
    /**
     * Set only in initialize. Every forwarding method and stop() throw if called before it.
     */
    lateinit var mActionsInteractor: ActionsInteractor
    private var transactions: BoardCreator? = null

    override fun attachView(view: TurnActionsView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun sortActions(sortType: AccountEvent) {
        mActionsInteractor.sortActions(sortType)
    }

    override fun sortTurnActions(sortType: AccountEvent) {
        mActionsInteractor.sortTurnActions(sortType)
    }

    override fun refreshTurnActions() {
        mActionsInteractor.refreshTurnActions()
    }

    /**
     * Uses BinderActionsInteractor for a board and OverviewActionsInteractorImpl otherwise. This
     * presenter is the callback, so the first turn and pending lists reach the view through
     * onTurnActionsLoaded.
     */
    override fun initialize(data: Board?) {
        if (data != null) {
            transactions = BoardCreator().apply {
                reset(null)
                joinBoardById(data.boardId, null)
            }
            mActionsInteractor = BinderActionsInteractor()
            (mActionsInteractor as BinderActionsInteractor).loadBinderActions(data, this)
            // Runs only when a board is given. It pairs with EventBus.getDefault().unregister(this) in stop().
            EventBus.getDefault().register(this)
        } else {
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(null, this)
        }
    }

    /**
     * Matching uses objectId rather than id. A different or null objectId releases the held board
     * and builds a new one, which joins nothing when objectId is null. findEntry then runs only
     * for a non-null transaction.
     */
    override fun loadTransactionActions(transaction: Transaction?,
                                        callback: ResultCallback<FeedEntry>?) {
        // Recreate the interactor when it does not hold the requested transaction
        if (transactions == null || !transactions!!.boardId.equals(transaction?.objectId)) {
            transactions?.release()
            transactions = BoardCreator().apply {
                reset(null)
                transaction?.objectId?.let {
                    joinBoardById(it, null)
                }
            }
        }
        transaction?.let { transactions?.findEntry(it, callback) }
    }

    /**
     * All three flags are passed on so the view can show has-more state for both lists.
     */
    override fun onTurnActionsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreTurn: Boolean) {
        view?.showTurnActions(yourTurns, pendingActions, hasCompleted, hasMorePending, hasMoreTurn)
    }

    /**
     * Left empty because this screen does not show completed actions.
     */
    override fun onCompletedActionsLoaded(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
    }

    override fun cleanup() {
        // Runs even when initialize took the null branch and EventBus.getDefault().register(this) was never
        // called.
        EventBus.getDefault().unregister(this)
        transactions?.release()
        mActionsInteractor.stop()
    }

    /**
     * Loads with isPending set to true through a one-off callback. The view gets only the lists
     * and hasCompleted, so both of its has-more flags take their false defaults.
     */
    override fun filterActions(filters: IntArray?) {
        view?.showProgress()
        mActionsInteractor.loadActions(filters, true, object : ActionsInteractor.ActionsCallback {
            override fun onTurnActionsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreTurn: Boolean) {
                view?.hideProgress()
                view?.showTurnActions(yourTurns, pendingActions, hasCompleted)
            }

            override fun onCompletedActionsLoaded(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
            }

        })
    }

    /**
     * Only forwards the flag to the interactor and does not touch the view here.
     */
    override fun filterByYourTurn(isYourTurn: Boolean) {
        (mActionsInteractor).filterByYourTurn(isYourTurn)
    }

    // Notifies the view when an update was requested from the actions screen
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Payloads with null extras, or with a REQUEST_FROM other than "actions", are ignored.
        // Putting the literal first means a missing key just compares unequal.
        val bundle: Bundle? = event.extras
        if (bundle != null && "actions" == bundle.getString("REQUEST_FROM")) {
            view?.onActionsUpdated()
        }
    }
}
