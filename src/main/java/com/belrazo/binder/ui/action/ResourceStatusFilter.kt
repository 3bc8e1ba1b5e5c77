/*
 * A folder predicate keyed on transaction type: type 30 keeps folders of type 5, and every other
 * type keeps folders of type 0.
 */
package com.belrazo.binder.ui.action

import app.model2.Folder
import app.model2.Transaction

internal class ResourceStatusFilter(
    private val transaction: Transaction
) : (Folder) -> Boolean {
    override fun invoke(folder: Folder): Boolean = if (transaction.transactionType == 30) {
        folder.type == 5
    } else {
        folder.type == 0
    }
}
