package com.belrazo.binder.ui.action

import interactor.TemplateInteractor
import app.model2.Transaction

/**
 * Deferred start of copying the transaction through the template interactor into the view model.
 */
internal class SetupTemplateAction(
    private val templateInteractor: TemplateInteractor,
    private val transaction: Transaction,
    private val viewModel: TransactionViewModel
) : () -> Unit {
    override fun invoke() {
        runSetupTemplate()
    }

    fun runSetupTemplate() {
        copyTransactionTo(templateInteractor, transaction, viewModel)
    }
}
