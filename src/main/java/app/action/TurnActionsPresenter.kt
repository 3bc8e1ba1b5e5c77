/*
 * Contract for a presenter that shows your-turn and pending actions on a TurnActionsView, starting
 * from an optional Board. Beyond the shared sorting and filtering, it adds turn-specific sorting,
 * refreshing and a your-turn filter.
 */
package app.action

import app.interactor.ResultCallback
import app.model2.Board
import app.model2.FeedEntry
import app.model2.Transaction
import app.page.Presenter
import app.action.AccountEvent

interface TurnActionsPresenter : Presenter<TurnActionsView, Board> {
    fun sortActions(sortType: AccountEvent)
    fun sortTurnActions(sortType: AccountEvent)
    fun refreshTurnActions()

    fun loadTransactionActions(transaction: Transaction?, callback: ResultCallback<FeedEntry>?)
    fun filterActions(filters: IntArray?)
    fun filterByYourTurn(isYourTurn: Boolean)
}
