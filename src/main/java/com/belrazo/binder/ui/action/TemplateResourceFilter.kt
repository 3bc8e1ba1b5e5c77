/*
 * Selects template folders by transaction type: type 30 accepts folders of type 5, and all other
 * types accept folders of type 0.
 */
package com.belrazo.binder.ui.action

import app.model2.Folder
import app.model2.Transaction

internal class TemplateResourceFilter(
    private val transaction: Transaction
) : (Folder) -> Boolean {
    override fun invoke(folder: Folder): Boolean = if (transaction.transactionType == 30) {
        folder.type == 5
    } else {
        folder.type == 0
    }
}
