/*
 * Contract for a presenter that shows completed actions on a CompletedActionsView, starting from
 * an optional Board. It offers sorting, filtering by int codes, looking up a transaction's feed
 * entry, and pause and resume.
 */
package app.action

import app.interactor.ResultCallback
import app.model2.Board
import app.model2.FeedEntry
import app.model2.Transaction
import app.page.Presenter
import app.action.AccountEvent

interface ActionListPresenter : Presenter<CompletedActionsView, Board> {
    fun sortActions(sortType: AccountEvent)
    fun loadTransactionActions(transaction: Transaction?, callback: ResultCallback<FeedEntry>?)
    fun filterActions(filters: IntArray?)
    fun pause()
    fun resume()
}
