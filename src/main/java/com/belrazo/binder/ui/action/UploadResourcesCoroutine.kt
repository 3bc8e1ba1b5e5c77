package com.belrazo.binder.ui.action

import app.interactor.ItemFetcher
import app.model2.Transaction

/**
 * Uploads a copy's resources one at a time and then runs copyTransaction. If no copy exists yet,
 * it runs copyTransaction straight away.
 */
internal class UploadResourcesCoroutine(
    private val viewModel: TransactionViewModel,
    private val itemFetcher: ItemFetcher,
    private val transaction: Transaction?
) {
    suspend fun run() {
        val newTransaction = viewModel.secondaryObject
        if (newTransaction == null) {
            copyTransaction(viewModel, itemFetcher, transaction)
            return
        }
        // Each awaitTempBaseObjectUpdate suspends until it finishes, so resources are processed in
        // order. A null transaction skips every resource, but copyTransaction still runs
        // afterwards.
        for (resource in newTransaction.resources) {
            if (transaction != null) {
                awaitTempBaseObjectUpdate(viewModel, transaction, resource)
            }
        }
        copyTransaction(viewModel, itemFetcher, transaction)
    }
}
