package app.docusign

import app.model2.Transaction

/**
 * Ends the e-sign envelope of a transaction at the service: before a flow step of it is removed
 * (clearEnvelope) and before its feed is deleted (cancelEnvelope). A transaction without an
 * envelope id needs nothing; errors go to onError, which may be null.
 */
object DocusignHelper {

    @JvmStatic
    fun clearEnvelope(onError: ((Int, String?) -> Unit)?, transaction: Transaction) {
        cancelEnvelope(onError, transaction)
    }

    @JvmStatic
    fun cancelEnvelope(onError: ((Int, String?) -> Unit)?, transaction: Transaction) {
        // the envelope's id is kept in the transaction's e-sign data (custom_data's "docusign")
        val envelopeId = transaction.docusignJson?.optString("envelope_id") ?: ""
        if (envelopeId.isNotEmpty()) {
            DocusignManager.instance.voidEnvelope(envelopeId, onError)
        }
    }
}
