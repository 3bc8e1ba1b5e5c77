/*
 * Routes a refresh result by transaction type, with the same rule as the permission router. For
 * any type other than 75 the flag and interactor go to handleTempUpdateResult, while type 75 calls
 * finishUpdate directly.
 */
package com.belrazo.binder.ui.action

import app.interactor.TransactionInteractor
import app.model2.Transaction

internal class ApplyRefreshResult(
    private val transaction: Transaction,
    private val interactor: TransactionInteractor,
    private val viewModel: TransactionViewModel
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        applyRefresh(success)
    }

    fun applyRefresh(success: Boolean) = if (transaction.transactionType != 75) {
        viewModel.handleTempUpdateResult(interactor, success)
    } else {
        viewModel.finishUpdate(success)
    }
}
