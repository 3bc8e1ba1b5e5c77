/*
 * View contract for your-turn and pending actions, with has-more flags that default to false, plus
 * a signal that actions changed.
 */
package app.action

import app.page.BaseView

interface TurnActionsView : BaseView {
    fun showTurnActions(yourTurns: MutableList<ActionEntity>,
                        pendingActions: MutableList<ActionEntity>,
                        hasCompleted: Boolean,
                        hasMorePending: Boolean = false,
                        hasMoreYourTurn: Boolean = false)

    fun onActionsUpdated()
}
