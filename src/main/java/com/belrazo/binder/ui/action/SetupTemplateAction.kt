/*
 * A deferred template setup. Invoking it passes the template interactor, transaction and view
 * model to the package-level copyTransactionTo.
 */
package com.belrazo.binder.ui.action

import app.interactor.TransactionListInteractor
import app.model2.Transaction

internal class SetupTemplateAction(
    private val templateInteractor: TransactionListInteractor,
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
