/*
 * A boolean result router like the per-type routers, but gated by an extra constructor flag that
 * can force the direct finishUpdate path.
 */
package com.belrazo.binder.ui.action

import app.interactor.TransactionInteractor
import app.model2.Transaction

internal class ConditionalResultHandler(
    private val conditional: Boolean,
    private val transaction: Transaction,
    private val interactor: TransactionInteractor,
    private val viewModel: TransactionViewModel
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) = applyConditional(success)

    /**
     * Both conditions must hold for the temp-update path. For example, conditional=false with type
     * 30 still goes to finishUpdate, as does conditional=true with type 75.
     */
    fun applyConditional(success: Boolean) = if (conditional && transaction.transactionType != 75) {
        viewModel.handleTempUpdateResult(interactor, success)
    } else {
        viewModel.finishUpdate(success)
    }
}
