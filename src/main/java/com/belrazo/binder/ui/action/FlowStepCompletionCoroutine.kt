/*
 * Clears errors, creates references in the temp binder for any uploaded files, and then adds a
 * flow step for the transaction.
 */
package com.belrazo.binder.ui.action

import app.interactor.ItemFetcher
import app.model2.Transaction

internal class FlowStepCompletionCoroutine(
    private val viewModel: TransactionViewModel,
    private val itemFetcher: ItemFetcher,
    private val transaction: Transaction?
) {
    fun run() {
        viewModel.clearErrors()
        if (!viewModel.uploadedFiles.isEmpty()) {
            val tempBinder = viewModel.tempBinder
            // Reached only when uploads exist; it passes the uploaded files as an iterator and
            // null as the final argument.
            itemFetcher.createReferences(tempBinder, transaction!!, viewModel.uploadedFiles.values.iterator(), null)
        }
        // Runs whether or not references were created, and needs a non-null transaction or the !!
        // throws.
        viewModel.addFlowStep(transaction!!)
    }
}
