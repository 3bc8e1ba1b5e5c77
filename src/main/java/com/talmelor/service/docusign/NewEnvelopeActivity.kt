package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import app.model2.Transaction
import com.belrazo.binder.ui.action.NewActionActivity

/**
 * Opens an e-sign envelope (a transaction of type 75) for editing. The envelope is edited in the
 * action screen, reopened on the transaction.
 */
class NewEnvelopeActivity {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, binderId: String, transaction: Transaction): Intent {
            return NewActionActivity.createTransactionReopenIntent(context, binderId, transaction, false)
        }
    }
}
