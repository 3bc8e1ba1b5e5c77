/*
 * Checks a folder against the transaction: type 5 is required when transactionType is 30,
 * otherwise type 0.
 */
package com.belrazo.binder.ui.action

import app.model2.Folder
import app.model2.Transaction

class AttachmentTypeCheck(private val transaction: Transaction) : (Folder) -> Boolean {
    override fun invoke(folder: Folder): Boolean {
        return if (transaction.transactionType == 30) {
            folder.type == 5
        } else {
            folder.type == 0
        }
    }
}
