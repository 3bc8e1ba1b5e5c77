/*
 * A readData callback that ignores the transaction it is given and loads attachments for the copy
 * captured at construction.
 */
package com.belrazo.binder.ui.action

import app.model2.Transaction

internal class CopiedTransactionHandler(
    private val viewModel: TransactionViewModel,
    private val newTransaction: Transaction?
) : (Transaction) -> Unit {
    override fun invoke(it: Transaction) = handleCopiedTransaction(it)

    /**
     * newTransaction must be non-null by this point, because the !! throws if it is null.
     */
    fun handleCopiedTransaction(it: Transaction) = viewModel.loadAttachments(newTransaction!!)
}
