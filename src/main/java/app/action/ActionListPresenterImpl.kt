/*
 * Drives the completed-actions view. initialize picks an interactor by whether a board is given
 * and registers this presenter as its callback. Completed-action results then go straight to the
 * view, and turn results are dropped. A separate BoardCreator is held for transaction lookups and
 * is replaced whenever a different transaction id is requested. cleanup releases that board and
 * then stops the interactor.
 */
package app.action

import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.FeedEntry
import app.model2.Transaction
import app.action.AccountEvent

class ActionListPresenterImpl : ActionListPresenter, ActionsInteractor.ActionsCallback {

    private var view: CompletedActionsView? = null
    /**
     * Set only in initialize. sortActions, stop, filterActions, pause and resume throw if
     * called before it.
     */
    lateinit var mActionsInteractor: ActionsInteractor
    private var transactions: BoardFlowApi? = null

    override fun attachView(view: CompletedActionsView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun sortActions(sortType: AccountEvent) {
        mActionsInteractor.sortActions(sortType)
    }

    /**
     * With a board, it joins that board on a fresh BoardCreator and loads through
     * BinderActionsInteractor. With null, it uses OverviewActionsInteractorImpl with no board.
     */
    override fun initialize(data: Board?) {
        if (data != null) {
            transactions = BoardCreator().apply {
                reset(null)
                joinBoardById(data.boardId, null)
            }
            mActionsInteractor = BinderActionsInteractor()
            (mActionsInteractor as BinderActionsInteractor).loadBinderActions(data, this)
        } else {
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(null, this)
        }

    }

    /**
     * The held board is reused only when its boardId equals transaction.id. Otherwise it is
     * released and a new creator joins the new id, or joins nothing if the id is null. Example:
     * with board "b1" held and transaction id "b2", "b1" is released, "b2" is joined, and
     * findEntry then runs on it. A null transaction still replaces the creator but looks nothing
     * up.
     */
    override fun loadTransactionActions(transaction: Transaction?,
                                        callback: ResultCallback<FeedEntry>?) {
        // Recreate the interactor when it does not hold the requested transaction
        if (transactions == null || !transactions!!.boardId.equals(transaction?.id)) {
            transactions?.release()
            transactions = BoardCreator().apply {
                reset(null)
                transaction?.id?.let {
                    joinBoardById(it, null)
                }
            }
        }
        transaction?.let { transactions?.findEntry(it, callback) }
    }


    /**
     * Left empty because this presenter only displays completed actions.
     */
    override fun onTurnActionsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreTurn: Boolean) {
    }

    override fun onCompletedActionsLoaded(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
        view?.showCompletedActions(completedActions, hasMore)
    }

    /**
     * The board is released before the interactor is stopped.
     */
    override fun cleanup() {
        transactions?.release()
        mActionsInteractor.stop()
    }

    /**
     * Loads with isPending set to false through a one-off callback rather than this presenter.
     * Progress is hidden only when completed actions come back for this load.
     */
    override fun filterActions(filters: IntArray?) {
        view?.showProgress()
        mActionsInteractor.loadActions(filters, false, object : ActionsInteractor.ActionsCallback {
            override fun onTurnActionsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreTurn: Boolean) {

            }

            override fun onCompletedActionsLoaded(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
                view?.hideProgress()
                view?.showCompletedActions(completedActions, hasMore)
            }

        })
    }


    override fun pause() {
        mActionsInteractor.pause()
    }

    override fun resume() {
        mActionsInteractor.resume()
    }
}
