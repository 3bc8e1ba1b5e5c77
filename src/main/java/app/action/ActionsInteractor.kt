/*
 * Operations an actions source offers for loading, sorting, filtering and pausing. Results come
 * back through ActionsCallback, either as your-turn and pending lists or as completed lists with
 * has-more flags.
 */
package app.action

import app.model2.Board
import app.action.AccountEvent

interface ActionsInteractor {
    fun sortActions(sortType: AccountEvent)
    fun sortTurnActions(sortType: AccountEvent)
    fun refreshTurnActions()
    fun stop()
    fun loadActions(filters: IntArray?, isPending: Boolean, callback: ActionsInteractor.ActionsCallback)
    fun loadBinderActions(binder: Board?, callback: ActionsInteractor.ActionsCallback)
    fun filterByYourTurn(isYourTurn: Boolean)
    fun pause()
    fun resume()

    /**
     * Each presenter here fills in one method and leaves the other empty. The defaults let callers
     * omit both has-more flags.
     */
    interface ActionsCallback {
        fun onTurnActionsLoaded(yourTurns: MutableList<ActionEntity>,
                                pendingActions: MutableList<ActionEntity>,
                                hasCompleted: Boolean,
                                hasMorePending: Boolean = false,
                                hasMoreYourTurn: Boolean = false)

        fun onCompletedActionsLoaded(completedActions: MutableList<ActionEntity>, hasMore: Boolean)
    }
}
