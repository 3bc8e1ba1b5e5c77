/*
 * A deferred submit. Invoking it calls updateBaseObjectFields with the stored transaction and
 * workspace, and onResult receives the outcome.
 */
package com.belrazo.binder.ui.action

import app.interactor.WorkspaceService
import app.model2.Transaction

internal class SubmitAction(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction,
    private val workspace: WorkspaceService,
    private val onResult: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.updateBaseObjectFields(transaction, workspace, onResult)
    }
}
