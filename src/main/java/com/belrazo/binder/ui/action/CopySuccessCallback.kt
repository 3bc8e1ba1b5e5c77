/*
 * Completes a transaction copy. On success it stores the copy as secondaryObject, collects every
 * FileItem from its attachment folders and attaches them until the upload limit is hit, then posts
 * SUCCESS on globalEvents. On error it only logs and posts FAILURE.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.model2.FileItem
import app.model2.Transaction
import com.belrazo.util.Log

class CopySuccessCallback(
    private val viewModel: TransactionViewModel
) : ResultCallback<Transaction> {
    override fun onSuccess(transaction: Transaction?) {
        Log.d("TransactionViewModel", "copyTransactionTo: success")
        // Assigned before the null check, so a null result also overwrites any earlier
        // secondaryObject.
        viewModel.secondaryObject = transaction
        if (transaction != null) {
            val resourceFiles = ArrayList<FileItem>()
            for (folder in transaction.getAttachments()) {
                for (resource in folder.referenceFiles) {
                    // Only FileItem references are kept; other reference types in a folder are
                    // skipped.
                    if (resource is FileItem) {
                        resourceFiles.add(resource)
                    }
                }
            }
            var addedFilesCount = 0
            // Files beyond the upload limit are reported instead of attached.
            for (resourceFile in resourceFiles) {
                if (viewModel.isUploadLimitReached) {
                    // Reports how many files were not attached; for example, 5 files with 3 added
                    // gives 2. The event is set again for each remaining file while the limit
                    // holds.
                    viewModel.limitEvents.value = FileLimitReachedError(resourceFiles.size - addedFilesCount)
                } else {
                    viewModel.addAttachmentFrom(resourceFile)
                    addedFilesCount++
                }
            }
        }
        // Posted even when the copy is null or some files went unattached.
        viewModel.globalEvents.value = ActionLoadState.SUCCESS
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.e("TransactionViewModel", "copyTransactionTo: errorCode=$errorCode, message=$message")
        viewModel.globalEvents.value = ActionLoadState.FAILURE
    }
}
