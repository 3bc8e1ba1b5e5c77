package com.belrazo.binder.ui.action

import android.text.TextUtils
import app.model2.Transaction
import com.belrazo.util.Log
import entity.ViewTokenRequest

class ViewTokenCoroutine(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction
) {
    suspend fun run() {
        val viewToken = viewModel.generateViewToken()
        // A null or empty token fails the commit with error 404 instead of sending an invite.
        if (!TextUtils.isEmpty(viewToken)) {
            val request = ViewTokenRequest(
                viewModel.tempBinder.binderId,
                viewToken,
                transaction,
                null,
                null,
                if (viewModel.hasCustomDataChanged(transaction)) {
                    viewModel.title
                } else {
                    transaction.senderName
                },
                viewModel.tempViewTokenValue
            )
            viewModel.sendInviteRequest(
                InviteSuccessAction(viewModel, transaction, request)
            )
        } else {
            Log.w("TransactionViewModel", "failed to generate temp binder view token.")
            viewModel.commitState.value = ActionStatus.FAILED
            viewModel.fileErrorEvents.value = ActionCommitError(404, "no view token")
        }
    }
}
