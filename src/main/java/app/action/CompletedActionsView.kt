/*
 * View contract for listing completed actions and whether more exist.
 */
package app.action

import app.page.BaseView

interface CompletedActionsView : BaseView {
    fun showCompletedActions(completedActions: MutableList<ActionEntity>, hasMore: Boolean)
}
