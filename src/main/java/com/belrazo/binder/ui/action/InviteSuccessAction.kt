/*
 * Runs after the invite request succeeds. It logs and passes the stored BoardOptions request on to
 * updateFlowStep.
 */
package com.belrazo.binder.ui.action

import app.model2.Transaction
import com.belrazo.util.Log
import settings.BoardOptions

internal class InviteSuccessAction(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction,
    private val request: BoardOptions
) : () -> Unit {
    override fun invoke() = runInviteSuccess()

    fun runInviteSuccess() {
        Log.d("TransactionViewModel", "updateTempBaseObject: invite successfully!")
        viewModel.updateFlowStep(request)
    }
}
