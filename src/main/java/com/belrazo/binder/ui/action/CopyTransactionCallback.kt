/*
 * Starts a template copy. On success it stores the new copy as secondaryObject and reads the
 * source transaction's data, and the CopiedTransactionHandler it passes then loads attachments
 * onto that copy. Errors are logged and posted as FAILURE.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.model2.Transaction
import com.belrazo.util.Log

class CopyTransactionCallback(
    private val viewModel: TransactionViewModel,
    private val transaction: Transaction
) : ResultCallback<Transaction> {
    override fun onSuccess(newTransaction: Transaction?) {
        Log.d("TransactionViewModel", "copyTransactionTo: copy of template data")
        viewModel.secondaryObject = newTransaction
        // Reads the source transaction rather than the copy; newTransaction is only used once the
        // read completes.
        viewModel.readData(transaction, CopiedTransactionHandler(viewModel, newTransaction))
    }

    override fun onError2(errCode: Int, errMsg: String?) {
        Log.e("TransactionViewModel", "copyTransactionTo: errorCode=$errCode, message=$errMsg")
        viewModel.globalEvents.value = ActionLoadState.FAILURE
    }
}
