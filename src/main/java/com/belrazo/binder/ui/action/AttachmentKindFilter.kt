/*
 * Folder predicate for a transaction: with transactionType 30 it accepts type 5 folders, otherwise
 * type 0 folders.
 */
package com.belrazo.binder.ui.action

import app.model2.Folder
import app.model2.Transaction

class AttachmentKindFilter(private val transaction: Transaction) : (Folder) -> Boolean {
    override fun invoke(folder: Folder): Boolean {
        return if (transaction.transactionType == 30) {
            folder.type == 5
        } else {
            folder.type == 0
        }
    }
}
