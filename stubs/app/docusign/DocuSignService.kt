/*
 * Stand-in for the e-sign service's envelope API (documents, page images, recipients, sending):
 * the service and its servers can't be had here; an account link (DocusignManager) gives no access
 * token for it, so no token is issued, every request answers nothing (null), and every
 * call with callbacks reports ERROR_UNAVAILABLE to its error callback, in the caller's scope as a
 * real answer would arrive.
 */
package app.docusign

import app.constants.DocuSignCredentials
import app.constants.DocumentList
import app.model.Envelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

object DocuSignService {

    /** The error code of a request that no service answered. */
    const val ERROR_UNAVAILABLE = -1

    /** A service answer: its status, RESPONSE_OK on success. */
    class Response(val status: String?)

    private fun unavailable(scope: CoroutineScope, what: String, onError: ((Int, String?) -> Unit)?) {
        if (onError != null) {
            scope.launch { onError(ERROR_UNAVAILABLE, "$what: the service is not available") }
        }
    }

    /** The linked account's access token; none without a linked account. */
    suspend fun getAccessToken(): String? = null

    /** The stored credentials of the linked account, as JSON; empty without one. */
    fun getCredentialsJson(): String = ""

    suspend fun fetchDocuments(token: String?, envelopeId: String, credentials: DocuSignCredentials?): DocumentList? = null

    suspend fun getPageImage(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, docId: String, page: Int
    ): File? = null

    suspend fun downloadDocument(
        token: String?, envelopeId: String, docId: String, docName: String, credentials: DocuSignCredentials?
    ): File? = null

    suspend fun updateRecipients(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, recipients: List<Envelope.Recipient>
    ): Response? = null

    suspend fun deleteRecipients(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, recipients: List<Envelope.Recipient>
    ): Response? = null

    suspend fun sendEnvelopeRequest(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, title: String?, description: String?
    ): Response? = null

    suspend fun updateEnvelope(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, title: String?, description: String?
    ): Response? = null

    fun getPageThumbnail(
        scope: CoroutineScope, envelopeId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        page: Int, onSuccess: (String) -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, envelopeId, onError)

    fun getTemplateThumbnail(
        scope: CoroutineScope, templateId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        page: Int, onSuccess: (String) -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, templateId, onError)

    fun downloadEnvelopeDocument(
        scope: CoroutineScope, envelopeId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        onSuccess: (File?) -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, envelopeId, onError)

    fun downloadTemplateDocument(
        scope: CoroutineScope, templateId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        onSuccess: (File?) -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, templateId, onError)

    fun dispatch(
        scope: CoroutineScope, credentials: DocuSignCredentials?, onSuccess: () -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, "dispatch", onError)

    fun emitStart(
        scope: CoroutineScope, credentials: DocuSignCredentials?, binderId: String?, transactionType: Int,
        onSuccess: () -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, binderId ?: "", onError)

    fun deleteEnvelope(
        scope: CoroutineScope, envelopeId: String, credentials: DocuSignCredentials?,
        onSuccess: (() -> Unit)?, onError: ((Int, String?) -> Unit)?
    ) = unavailable(scope, envelopeId, onError)
}
