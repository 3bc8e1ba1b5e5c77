package com.belrazo.binder.ui.action

import app.model2.Transaction
import com.belrazo.util.Log
import entity.ViewTokenRequest

internal class InviteSuccessAction(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction,
    private val request: ViewTokenRequest
) : () -> Unit {
    override fun invoke() = runInviteSuccess()

    fun runInviteSuccess() {
        Log.d("TransactionViewModel", "updateTempBaseObject: invite successfully!")
        // Runs after the invite succeeds; the flow step is updated with the same token request
        // that was sent.
        viewModel.updateFlowStep(transaction.flowId, transaction.stepId, transaction.timestamp, request)
    }
}
