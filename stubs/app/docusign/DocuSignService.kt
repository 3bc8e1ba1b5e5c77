/*
 * Stand-in for the e-sign service's envelope API (documents, page images, recipients, sending):
 * the service and its servers can't be had here. It keeps the envelopes of the accounts linked
 * through DocusignManager in memory: an envelope is made at the service (createEnvelope, with its
 * documents' names and its recipients' roles), listed, given its recipients, and sent; a request
 * with no linked account's token answers RESPONSE_ERROR_CENTRAL_OAUTH2, one for another account's
 * or an unknown envelope RESPONSE_ERROR_NOT_FOUND. A document's content is kept when the envelope is
 * made with its file: its download is a copy of that file, and its page images are plain blank pages
 * (a placeholder: no PDF renderer here); a document without content, or a template's, answers
 * nothing (null) or ERROR_UNAVAILABLE to the error callback, in the caller's scope as a real answer
 * would arrive. The account's envelopes are dispatched (dispatch) while the account is linked; else
 * the answer is 2083, not authorized.
 */
package app.docusign

import app.constants.DocuSignCredentials
import app.constants.DocumentList
import app.model.Envelope
import com.google.gson.Gson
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

    /** An envelope at the service: its documents (id to name), recipients, status and the title it was sent with. */
    class StoredEnvelope(val id: String, val ownerId: String, val name: String) {
        val documents = LinkedHashMap<String, String>()
        /** The documents' contents (by document id), for those made with a file. */
        val contents = LinkedHashMap<String, File>()
        val recipients = mutableListOf<Envelope.Recipient>()
        /** "created" until it is sent, then "sent"; "voided" once voided. */
        var status = "created"
        var title: String? = null
        var description: String? = null
    }

    private val envelopes = LinkedHashMap<String, StoredEnvelope>()
    private var lastId = 0

    private fun ownEnvelope(token: String?, envelopeId: String): StoredEnvelope? {
        val owner = DocusignManager.instance.userOfToken(token) ?: return null
        return synchronized(envelopes) { envelopes[envelopeId]?.takeIf { it.ownerId == owner } }
    }

    private fun answer(token: String?, envelopeId: String, work: (StoredEnvelope) -> Unit): Response {
        if (DocusignManager.instance.userOfToken(token) == null) {
            return Response("RESPONSE_ERROR_CENTRAL_OAUTH2")
        }
        val envelope = ownEnvelope(token, envelopeId) ?: return Response("RESPONSE_ERROR_NOT_FOUND")
        synchronized(envelopes) { work(envelope) }
        return Response("RESPONSE_OK")
    }

    /**
     * A draft envelope made at the service by the token's account (as its user makes one there):
     * its documents by name, with the files of their contents where given, and its recipients (their
     * ids are given in order from 1 when missing). Null for a token that no linked account holds.
     */
    @JvmOverloads
    fun createEnvelope(token: String?, name: String, documentNames: List<String>, recipients: List<Envelope.Recipient>,
                       documentFiles: List<File> = emptyList()): String? {
        val owner = DocusignManager.instance.userOfToken(token) ?: return null
        synchronized(envelopes) {
            val envelope = StoredEnvelope("E" + (++lastId), owner, name)
            documentNames.forEachIndexed { i, doc -> envelope.documents[(i + 1).toString()] = doc }
            documentFiles.forEachIndexed { i, file -> envelope.contents[(i + 1).toString()] = file }
            recipients.forEachIndexed { i, r ->
                if (r.recipientId.isNullOrEmpty()) r.recipientId = (i + 1).toString()
                envelope.recipients.add(r)
            }
            envelopes[envelope.id] = envelope
            return envelope.id
        }
    }

    /** The envelopes of the token's account, oldest first; none without a linked account. */
    suspend fun listEnvelopes(token: String?): List<StoredEnvelope> {
        val owner = DocusignManager.instance.userOfToken(token) ?: return emptyList()
        return synchronized(envelopes) { envelopes.values.filter { it.ownerId == owner } }
    }

    /** An envelope by its id, as the service shows it to its account's user. */
    fun getEnvelope(envelopeId: String?): StoredEnvelope? = synchronized(envelopes) { envelopes[envelopeId] }

    /** The linked account's access token; none without a linked account. */
    suspend fun getAccessToken(): String? = DocusignManager.instance.accessToken()

    /** The stored credentials of the linked account, as JSON; empty without one. */
    fun getCredentialsJson(): String {
        if (DocusignManager.instance.accessToken() == null) return ""
        val user = app.interactor.MyProfileInteractorImpl.getInstance().currentUser
        return org.json.JSONObject().put("account_id", user.userId).put("creator_docusign_email", user.email).toString()
    }

    suspend fun fetchDocuments(token: String?, envelopeId: String, credentials: DocuSignCredentials?): DocumentList? {
        val envelope = ownEnvelope(token, envelopeId) ?: return null
        val docs = org.json.JSONArray()
        synchronized(envelopes) {
            envelope.documents.forEach { (id, name) -> docs.put(org.json.JSONObject().put("document_id", id).put("name", name)) }
        }
        return Gson().fromJson(org.json.JSONObject().put("data", docs).toString(), DocumentList::class.java)
    }

    /** A page of a document that the envelope holds, as an image file; null for another. */
    suspend fun getPageImage(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, docId: String, page: Int
    ): File? = ownEnvelope(token, envelopeId)?.let { pageImage(it, docId, page) }

    /** A copy of a document that the envelope holds; null for another. */
    suspend fun downloadDocument(
        token: String?, envelopeId: String, docId: String, docName: String, credentials: DocuSignCredentials?
    ): File? = ownEnvelope(token, envelopeId)?.let { download(it, docId, docName) }

    private fun cacheDir(envelope: StoredEnvelope): File =
        File(app.interactor.AppContext.getAppContext().cacheDir, "docusign/" + envelope.id).apply { mkdirs() }

    /** The page as a plain blank page of letter proportions (612 x 792 points, at a quarter), as a PNG. */
    private fun pageImage(envelope: StoredEnvelope, docId: String, page: Int): File? {
        if (synchronized(envelopes) { envelope.contents[docId] } == null) return null
        val image = File(cacheDir(envelope), "$docId-$page.png")
        val bitmap = android.graphics.Bitmap.createBitmap(153, 198, android.graphics.Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.WHITE)
        image.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        return image
    }

    private fun download(envelope: StoredEnvelope, docId: String, docName: String): File? {
        val content = synchronized(envelopes) { envelope.contents[docId] } ?: return null
        return content.copyTo(File(cacheDir(envelope), docName), overwrite = true)
    }

    /** Gives the envelope's recipients (by recipient id) the email, name and user id of the members picked for them. */
    suspend fun updateRecipients(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, recipients: List<Envelope.Recipient>
    ): Response? = answer(token, envelopeId) { envelope ->
        recipients.forEach { r ->
            envelope.recipients.firstOrNull { it.recipientId == r.recipientId }?.let {
                it.email = r.email
                it.name = r.name
                it.userId = r.userId
            }
        }
    }

    /** Removes recipients (by recipient id) from the envelope. */
    suspend fun deleteRecipients(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, recipients: List<Envelope.Recipient>
    ): Response? = answer(token, envelopeId) { envelope ->
        envelope.recipients.removeAll { r -> recipients.any { it.recipientId == r.recipientId } }
    }

    /** Sends the envelope to its recipients, with its title and message; one already sent stays as it is. */
    suspend fun sendEnvelopeRequest(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, title: String?, description: String?
    ): Response? = answer(token, envelopeId) { envelope ->
        if (envelope.status == "created") {
            envelope.status = "sent"
            envelope.title = title
            envelope.description = description
        }
    }

    suspend fun updateEnvelope(
        token: String?, credentials: DocuSignCredentials?, envelopeId: String, title: String?, description: String?
    ): Response? = answer(token, envelopeId) { envelope ->
        envelope.title = title
        envelope.description = description
    }

    /** The page image of a document that an envelope of the linked account holds, by its path. */
    fun getPageThumbnail(
        scope: CoroutineScope, envelopeId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        page: Int, onSuccess: (String) -> Unit, onError: (Int, String?) -> Unit
    ) {
        val image = ownEnvelope(DocusignManager.instance.accessToken(), envelopeId)?.let { pageImage(it, docId, page) }
        if (image == null) unavailable(scope, envelopeId, onError) else scope.launch { onSuccess(image.path) }
    }

    fun getTemplateThumbnail(
        scope: CoroutineScope, templateId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        page: Int, onSuccess: (String) -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, templateId, onError)

    /** A copy of a document that an envelope of the linked account holds. */
    fun downloadEnvelopeDocument(
        scope: CoroutineScope, envelopeId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        onSuccess: (File?) -> Unit, onError: (Int, String?) -> Unit
    ) {
        val file = ownEnvelope(DocusignManager.instance.accessToken(), envelopeId)?.let { download(it, docId, docName) }
        if (file == null) unavailable(scope, envelopeId, onError) else scope.launch { onSuccess(file) }
    }

    fun downloadTemplateDocument(
        scope: CoroutineScope, templateId: String, credentials: DocuSignCredentials?, docId: String, docName: String,
        onSuccess: (File?) -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, templateId, onError)

    /** Dispatches the linked account's envelopes; without a linked account, 2083 (not authorized). */
    fun dispatch(
        scope: CoroutineScope, credentials: DocuSignCredentials?, onSuccess: () -> Unit, onError: (Int, String?) -> Unit
    ) {
        val linked = DocusignManager.instance.accessToken() != null
        scope.launch { if (linked) onSuccess() else onError(2083, "USER_NOT_AUTHORIZED") }
    }

    fun emitStart(
        scope: CoroutineScope, credentials: DocuSignCredentials?, binderId: String?, transactionType: Int,
        onSuccess: () -> Unit, onError: (Int, String?) -> Unit
    ) = unavailable(scope, binderId ?: "", onError)

    /** Deletes an envelope of the linked account. */
    fun deleteEnvelope(
        scope: CoroutineScope, envelopeId: String, credentials: DocuSignCredentials?,
        onSuccess: (() -> Unit)?, onError: ((Int, String?) -> Unit)?
    ) {
        val token = DocusignManager.instance.accessToken()
        val deleted = ownEnvelope(token, envelopeId)?.let { synchronized(envelopes) { envelopes.remove(it.id) } } != null
        scope.launch { if (deleted) onSuccess?.invoke() else onError?.invoke(ERROR_UNAVAILABLE, "$envelopeId: no such envelope") }
    }
}
