/*
 * A boolean callback that routes a permission result by transaction type. Any type except 75 sends
 * the result, with the interactor, through handleTempUpdateResult. Type 75 goes straight to
 * finishUpdate.
 */
package com.belrazo.binder.ui.action

import app.interactor.TransactionInteractor
import app.model2.Transaction

internal class ApplyPermissionResult(
    private val transaction: Transaction,
    private val interactor: TransactionInteractor,
    private val viewModel: TransactionViewModel
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) = applyPermission(success)

    fun applyPermission(success: Boolean) = if (transaction.transactionType != 75) {
        viewModel.handleTempUpdateResult(interactor, success)
    } else {
        viewModel.finishUpdate(success)
    }
}
