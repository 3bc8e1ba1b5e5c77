/*
 * Commits a replacement transaction. The library usage count of the current base object is raised
 * before the new transaction is handed to onTransactionCommitted.
 */
package com.belrazo.binder.ui.action

import app.media2.BinderUtil
import app.model2.Transaction

internal class ReplaceTransactionAction(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction
) : () -> Unit {
    override fun invoke() {
        runReplaceTransaction()
    }

    fun runReplaceTransaction() {
        val oldTransaction: Transaction? = viewModel.baseObject
        // With no current base object, the usage count step is skipped and only the commit
        // happens.
        if (oldTransaction != null) {
            BinderUtil.increaseContentLibraryUsedCount(oldTransaction, null)
        }
        viewModel.onTransactionCommitted(transaction)
    }
}
