/*
 * Gets a view token for the temp binder and uses it to build a BoardOptions invite request. On
 * success it sends the invite, and InviteSuccessAction updates the flow step. With no token it
 * marks the commit FAILED and posts a 404 file error.
 */
package com.belrazo.binder.ui.action

import android.text.TextUtils
import app.model2.Transaction
import com.belrazo.util.Log
import settings.BoardOptions

class ViewTokenCoroutine(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction
) {
    suspend fun run() {
        // Suspends until the token is generated for the temp binder's objectId.
        val viewToken = viewModel.generateViewToken(viewModel.tempBinder.objectId)
        // A null or empty token takes the failure branch.
        if (!TextUtils.isEmpty(viewToken)) {
            val request = BoardOptions(
                viewModel.tempBinder.objectId,
                viewToken,
                transaction,
                if (with(viewModel) { transaction.hasCustomDataChanged() }) {
                    viewModel.getTitle()
                } else {
                    transaction.dataJson
                },
                viewModel.tempViewTokenValue
            )
            viewModel.sendInviteRequest(
                InviteSuccessAction(viewModel, transaction, request)
            )
        } else {
            Log.w("TransactionViewModel", "failed to generate temp binder view token.")
            // Both the commit state and the file error event are set, so observers of either one
            // see the failure.
            viewModel.commitState.value = ActionStatus.FAILED
            viewModel.fileErrorEvents.value = ActionCommitError(404, "no view token")
        }
    }
}
