/*
 * Filter function bound to a transaction, accepting folders of type 5 for transactionType 30 and
 * of type 0 otherwise.
 */
package com.belrazo.binder.ui.action

import app.model2.Folder
import app.model2.Transaction

class AttachmentTypeFilter(private val transaction: Transaction) : (Folder) -> Boolean {
    override fun invoke(folder: Folder): Boolean {
        return if (transaction.transactionType == 30) {
            folder.type == 5
        } else {
            folder.type == 0
        }
    }
}
