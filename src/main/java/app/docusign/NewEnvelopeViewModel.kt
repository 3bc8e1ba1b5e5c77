/*
 * Drives a DocuSign envelope as a workflow transaction: it loads the envelope's documents, pages
 * and thumbnails, maps envelope recipients (signers) to binder users (members), and turns that
 * mapping into workflow steps. Two sources feed it: an existing Transaction whose docusignJson
 * carries credentials, envelope id and documents, or, when there is none, an envelopeId set from
 * outside plus account credentials from DocuSignService. The commit overrides first push changes
 * to DocuSign and only call the base commit once the service reports RESPONSE_OK. A temporary
 * envelope that was never committed is deleted when the model is cleared.
 */
package app.docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.step.StepTemplate
import app.constants.DocumentList as BaseInteractor
import app.constants.DocuSignCredentials
import app.model.Envelope
import app.interactor.MyProfileInteractorImpl
import app.model2.Board
import app.model2.Transaction
import app.model2.User
import app.res.MEPClient
import app.workflow.StepWrapper
import com.google.gson.Gson
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class NewEnvelopeViewModel : TransactionViewModel() {
    private var binderId2: String? = null
    private var envelopeId: String? = null

    private var templateId: String? = null
    private var isLoading = false
    private val errorEvent = MutableLiveData<ActionCommitError>()

    /**
     * Recipients of the envelope; members maps a recipientId to the user chosen for it, and a
     * signer with no entry here is left out of recipient updates and generated steps.
     */
    private val signers = mutableListOf<Envelope.Recipient>()
    private val members = mutableMapOf<String, User>()
        //here add the documents of the envelope
    private var documents: BaseInteractor? = null

    init {
        actionData.type = 75
    }

    /** The envelope's transaction, the object this model edits; null while none exists. */
    private val transaction: Transaction?
        get() = tempBaseObject

    private fun hasTransaction() = transaction != null

    /**
     * With a transaction, documents come from its stored JSON synchronously; otherwise they are
     * fetched in a coroutine, so getDocuments() can still return null right after this call.
     */
    fun preloadDocuments() {
        Log.d(TAG, "preloadDocuments: ")
        if (transaction!=null){
            transaction?.docusignJson?.let {
                val jsonDocs = it.optJSONArray("documents")
                // The stored array is wrapped under "data" to give the JSON the shape Gson maps
                // onto the document-list type.
                val dociObj = JSONObject().put("data", jsonDocs)
                documents = Gson().fromJson(dociObj.toString(), BaseInteractor::class.java)
            }
        }else{
            viewModelScope.launch {
                val token = DocuSignService.getAccessToken()
                // A missing envelope id is passed on as an empty string rather than stopping the
                // request.
                val envelopeId = envelopeId ?: ""
                val userCredentials = buildUserCredentials()
                documents = DocuSignService.fetchDocuments(token, envelopeId, userCredentials)
            }
        }
    }

    /**
     * Only page 1 is requested; onSuccess receives the docId back so callers can match results to
     * documents, and a null file is reported as code 400.
     */
    fun loadPageImage(
        docId: String,
        onSuccess: (String, File) -> Unit,
        error: ((Int, String?) -> Unit)? = null
    ) {
        viewModelScope.launch {
            val token = DocuSignService.getAccessToken()
            val userCredentials = buildUserCredentials()
            val envelopeId = envelopeId ?: ""
            val file =
                DocuSignService.getPageImage(token, userCredentials, envelopeId, docId, 1)
            if (file != null) {
                onSuccess(docId, file)
            } else {
                error?.invoke(400, "load page failed")
            }
        }
    }

    /**
     * An envelope id selects the envelope's thumbnail; without one the template id from the
     * transaction JSON is used, and with neither nothing happens and onSuccess is never called.
     * Failures are ignored in both branches.
     */
    fun loadPageThumbnail(doc: BaseInteractor.Document, onSuccess: (String) -> Unit) {
        Log.d(TAG, "loadPageThumbnail: doc=$doc")
        val envelopeId = envelopeId
        if (!envelopeId.isNullOrEmpty()) {
            DocuSignService.getPageThumbnail(
                viewModelScope,
                envelopeId,
                buildUserCredentials(),
                doc.id!!,
                doc.name!!,
                1,
                { url ->
                    onSuccess(url)
                },
                { _, _ -> }
            )
        } else {
            transaction?.docusignJson?.let {
                val templateId = it.optString("template_id")
                DocuSignService.getTemplateThumbnail(viewModelScope, templateId, buildUserCredentials(),
                    doc.id!!, doc.name!!, 1, onSuccess, { _, _ -> })
            }
        }
    }

    /** A document's first page as an image file (loadPageImage), for its thumbnail. */
    fun loadThumbnail(docId: String, onSuccess: (String, File) -> Unit) = loadPageImage(docId, onSuccess)

    fun loadDocument(
        docId: String,
        docName: String,
        onSuccess: (String, File) -> Unit,
        error: ((Int, String?) -> Unit)? = null
    ) {
        viewModelScope.launch {
            val token = DocuSignService.getAccessToken()
            val envelopeId = envelopeId ?: ""
            val file = DocuSignService.downloadDocument(
                token,
                envelopeId,
                docId,
                docName,
                buildUserCredentials()
            )
            if (file != null) {
                onSuccess(docId, file)
            } else {
                error?.invoke(400, "load document failed")
            }
        }
    }

    /**
     * The envelope is sent to DocuSign first; the base commit runs only after the send succeeds,
     * and any failure marks the commit FAILED.
     */
    override fun commitWorkflow() {
        sendEnvelope({
            super.commitWorkflow()
        }, { code, errorMsg ->
            commitState.value = ActionStatus.FAILED
            fileErrorEvents.value = ActionCommitError(code, errorMsg)
        })
    }

    /**
     * With no envelope yet, nothing is pushed to DocuSign. Otherwise the title and description are
     * updated first, and an authorization failure (code 2083) goes to errorEvent while every other
     * failure goes to fileErrorEvents.
     */
    override fun commitTemp() {
        if (TextUtils.isEmpty(envelopeId)) {
            super.commitTemp()
        } else {
            updateEnvelope({
                super.commitTemp()
            }, { code, errorMsg ->
                if (code == 2083) {
                    commitState.value = ActionStatus.FAILED
                    errorEvent.value = ActionCommitError(code, errorMsg)
                } else {
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvents.value = ActionCommitError(code, errorMsg)
                }
            })
        }
    }

    override fun commitWorkflowDraft() {
        sendEnvelope({
            super.commitWorkflowDraft()
        }, { code, errorMsg ->
            commitState.value = ActionStatus.FAILED
            fileErrorEvents.value = ActionCommitError(code, errorMsg)
        })
    }

    /**
     * The start event is emitted before the base handler runs, and only for a non-null
     * transaction; its outcome is only logged.
     */
    override fun onTransactionCommitted(transaction: Transaction?) {
        transaction?.let { emitStartEvent(it) }
        super.onTransactionCommitted(transaction)
    }

    fun dispatchEnvelope(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) {
        DocuSignService.dispatch(viewModelScope, buildUserCredentials(), onSuccess, onFailure)
    }

    /**
     * Three requests run in order: update the mapped recipients, delete the ready recipients that
     * have ids, then send the envelope. Each failing step reports 400 and stops the rest, and a
     * null response counts as a failure.
     */
    private fun sendEnvelope(success: () -> Unit, error: (Int, String?) -> Unit) {
        Log.d(TAG, "sendEnvelope: ")
        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            error(400, "invalid envelope")
            return
        }

        viewModelScope.launch {
            val token = DocuSignService.getAccessToken()
            val userCredentials = buildUserCredentials()

            val recipients = mutableListOf<Envelope.Recipient>()
            // Each mapped signer is given the member's email, display name and user id before the
            // update; a member whose key matches no signer is skipped.
            members.forEach {
                val recipient = signers.firstOrNull { recipient ->
                    recipient.recipientId == it.key
                }
                if (recipient != null) {
                    recipient.email = it.value.email
                    recipient.name = it.value.displayName
                    recipient.userId = it.value.userId
                    recipients.add(recipient)
                }
            }
            // When no signer is mapped, the update request is skipped entirely instead of being
            // sent with an empty list.
            if (recipients.isNotEmpty()) {
                val response = DocuSignService.updateRecipients(
                    token, userCredentials, envelopeId!!, recipients
                )
                if (response?.status != "RESPONSE_OK") {
                    error(400, "update recipients failed")
                    return@launch
                }
            }

            val createdRecipients = signers.filter {
                it.isReady && !TextUtils.isEmpty(it.recipientId)
            }
            if (createdRecipients.isNotEmpty()) {
                val response = DocuSignService.deleteRecipients(
                    token, userCredentials, envelopeId!!, createdRecipients
                )
                if (response?.status != "RESPONSE_OK") {
                    error(400, "delete recipients failed")
                    return@launch
                }
            }

            val title = actionData.title
            val description = actionData.description
            val response = DocuSignService.sendEnvelopeRequest(
                token, userCredentials, envelopeId!!, title, description
            )
            if (response?.status == "RESPONSE_OK") {
                success()
            } else {
                error(400, "send envelope failed")
            }
        }
    }

    private fun updateEnvelope(success: () -> Unit, error: (Int, String?) -> Unit) {
        Log.d(TAG, "sendEnvelope: ")
        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            error(400, "invalid envelope")
            return
        }

        viewModelScope.launch {
            val token = DocuSignService.getAccessToken()
            val userCredentials = buildUserCredentials()

            val title = actionData.title
            val description = actionData.description
            val response = DocuSignService.updateEnvelope(
                token, userCredentials, envelopeId!!, title, description
            )
            if (response?.status == "RESPONSE_OK") {
                success()
            } else if (response?.status == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                error(2083, "USER_NOT_AUTHORIZED")
            } else {
                error(400, "send envelope failed")
            }
        }
    }

    private fun emitStartEvent(transaction: Transaction) {
        val userCredentials = buildUserCredentials()

        DocuSignService.emitStart(viewModelScope, userCredentials, transaction.binderId,transaction.transactionType ,{
            Log.d(TAG, "emitStartEvent onSuccess")
        }, { code, errorMsg ->
            Log.d(TAG, "emitStartEvent onFailure $code - $errorMsg")
        })
    }

    /**
     * The transaction's JSON wins when a transaction exists, even if that JSON is null (the result
     * is then null). Only without a transaction are the stored account credentials used, and an
     * empty credential string gives null.
     */
    private fun buildUserCredentials(): DocuSignCredentials? {
        Log.d(TAG, "userCredentials: ")
        val acc = DocuSignService.getCredentialsJson()
        return if (transaction != null) {
            (transaction as Transaction).docusignJson?.let {DocuSignCredentials(it)}
        } else {
            if (!TextUtils.isEmpty(acc)) DocuSignCredentials(JSONObject(acc)) else null
        }
    }

    /**
     * The step list is always cleared first, so repeated calls rebuild it rather than append to
     * it.
     */
    override fun initActionData() {
        Log.d(TAG, "generateSteps: ")
        actionData.steps.clear()
        if (hasTransaction()){
            (transaction as Transaction).steps.forEach { step ->
                val actionStep = StepTemplate()
                actionStep.assignee = step.assignee
                actionStep.orderNum = step.orderNum
                // Only type 0 is copied; any other source type leaves StepTemplate's default.
                if (step.type == 0) {
                    actionStep.type = 0
                }
                actionStep.actions.addAll(step.actions)
                actionStep.progress = step.progress
                actionStep.extra = step.extra
                actionData.steps.add(actionStep)
            }
        }else {
            // Steps follow the members map's iteration order, and stepNum advances only for
            // members that match a signer, so numbering has no gaps.
            workflowSteps.clear()
            var stepNum = 1
            members.forEach {
                val step = signers.firstOrNull { r -> r.recipientId == it.key }
                if (step != null) {
                    addStep(stepNum, step, it.value)
                    stepNum++
                }
            }
        }
    }

    /**
     * Example: routingOrder 2 gives orderNum 200; a null routingOrder with stepNum 3 gives 300.
     * Recipient ids are stored in the action's JSON so each step can be traced back to its
     * DocuSign recipient.
     */
    private fun addStep(stepNum: Int, recipient: Envelope.Recipient, member: User) {
        val actionStep = StepTemplate().apply {
            val recipientInfo = JSONObject()
            recipientInfo.put("recipient_id", recipient.recipientId)
            Log.d(TAG, "addStep: new step -> $stepNum")
            assignee = member
            orderNum = (recipient.routingOrder ?: stepNum)*100
            type = 0
            actions.add(
                Transaction.Action(
                    "Button1", "branding", "Sign", recipientInfo.toString(), "",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_SIGN"
                )
            )
            // Required recipients start at progress 100, all others at 0.
            progress = if (recipient.isRequired) 100 else 0
        }
        actionData.steps.add(actionStep)
        workflowSteps.add(StepWrapper(null, convertToWorkflowRole(member)))
    }

    /**
     * Returns the custom-data JSON, not a display title: {"docusign": {base_uri, account_id,
     * auth_id, creator ids, envelope_id, documents, type "docusign", draft true}}. Values missing
     * from the credentials are passed to put as null.
     */
    override fun getTitle() : String {
        Log.d(TAG, "generateCustomData: ")
        val credentials = buildUserCredentials()
        val jDocs = JSONArray()
        documents?.documentList?.forEach {
            jDocs.put(it.json)
        }
        val json = JSONObject()
        json.put("base_uri", credentials?.baseUri)
        json.put("account_id", credentials?.accountId)
        json.put("auth_id", credentials?.authId)
        json.put("creator_user_id", MyProfileInteractorImpl.getInstance().currentUser.userId)
        json.put("creator_docusign_email", credentials?.email)
        json.put("envelope_id", envelopeId)
        json.put("documents", jDocs)
        json.put("type", "docusign")
        json.put("draft", true)

        val jCustomData = JSONObject()
        jCustomData.put("docusign", json)

        return jCustomData.toString()
    }

    /**
     * Stores getTitle()'s JSON as the action's custom data, so it should run after documents and
     * envelopeId are set.
     */
    fun applyCustomData() {
        actionData.customData = getTitle()
    }

    override val extraJson: JSONObject? get() {
        val jString = JSONObject()
        jString.put("type", "FEED_TRANSACTION_CREATE")

        val integrationsExt = JSONObject()
        integrationsExt.put("site_url", MEPClient.getCurrentUserId())
        val json = JSONObject()
        json.put("name", "FEED_TRANSACTION_CREATE")
        json.put("queue_type", 10)
        json.put("feed_type", 1220)
        json.put("integrations_ext", integrationsExt.toString())
        return json
    }

    /**
     * The answer depends only on a Board built from binderId2, so binderId2 must be set first.
     */
    override fun canCommitWorkflow(): Boolean {
        val board = Board()
        board.boardId = binderId2
        return board.isTypeOneHundred
    }

    override fun onCleared() {
        // A null commitState means no commit was attempted, so the envelope is treated as
        // temporary. viewModelScope is cancelled when the model is cleared, so a separate scope on
        // Main.immediate runs the delete, which has no callbacks.
        if (commitState.value == null && !TextUtils.isEmpty(envelopeId)) {
            Log.d(TAG, "onCleared: deleting temp envelope...")
            DocuSignService.deleteEnvelope(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), envelopeId!!, buildUserCredentials(), null, null)
        }
        super.onCleared()
    }

    fun hasSameSigners() = sameSignersCheck
    /**
     * True unless some signer that is not ready has no member; an empty signer list gives true.
     */
    fun allSignersAssigned(): Boolean {
        return !signers.any { !it.isReady && members[it.recipientId] == null }
    }
    fun allSignersReady(): Boolean {
        return !signers.any { !it.isReady }
    }
    fun containsMember(member: User): Boolean {
        return members.any { it.value.userId == member.userId }
    }
    /**
     * Members values are non-null, so this is true only when the same user is mapped to more than
     * one recipient id.
     */
    fun hasPendingMembers() : Boolean{
        return members.values.filterNotNull().distinct().size<members.values.size
    }

    /**
     * Evaluated once, on first use, so later changes to signers do not change the result. It is
     * true when there are at least two signers and one routing order differs from the first
     * signer's.
     */
    private val sameSignersCheck by lazy {
        signers.size > 1 && signers.any {
            it.routingOrder != signers.first().routingOrder
        }
    }

    /**
     * Uses the same envelope-or-template choice as loadPageThumbnail; with neither id available,
     * no callback is invoked.
     */
    fun downloadDsDocument(doc: BaseInteractor.Document, onSuccess: (File?)->Unit, onFailure: (Int, String?)->Unit) {
        Log.d(TAG, "downloadDSDocument: ")
        val envelopeId = envelopeId
        if (!envelopeId.isNullOrEmpty()) {
            DocuSignService.downloadEnvelopeDocument(viewModelScope, envelopeId, buildUserCredentials(),
                doc.id!!, doc.name!!, onSuccess, onFailure)
        } else {
            transaction?.docusignJson?.let {
                val templateId = it.optString("template_id")
                DocuSignService.downloadTemplateDocument(viewModelScope, templateId, buildUserCredentials(),
                    doc.id!!, doc.name!!, onSuccess, onFailure)
            }
        }
    }

    /**
     * Takes the id from the transaction JSON only; without a transaction or its JSON the current
     * envelopeId is kept. optString turns a missing key into an empty string, which the isEmpty
     * checks elsewhere treat as no envelope.
     */
    fun loadEnvelopeId(){
        if (transaction != null) {
            (transaction as Transaction).docusignJson?.let {
                envelopeId = it.optString("envelope_id")
            }
        }
    }

    /**
     * These return the live collections, so changes made by callers affect steps and commits
     * directly.
     */
    fun getSigners() = signers
    fun getMember(signer: Envelope.Recipient) = members[signer.recipientId]
    fun getMembers() = members

    // convenience methods /////////////////////////

    fun getDocuments() = documents
    fun getEnvelopeId() = envelopeId
    fun isLoading() = isLoading
    fun getErrorEvent() = errorEvent
    fun getBinderId2() = binderId2

    fun setDocuments(documents: BaseInteractor?) {
        this.documents = documents
    }
    fun setEnvelopeId(envelopeId: String?) {
        this.envelopeId = envelopeId
    }
    fun setTemplateId(templateId: String?) {
        this.templateId = templateId
    }
    fun setBinderId2(binderId: String?){
        this.binderId2 = binderId
        // the binder the envelope's transaction is copied into (commit, copyTransaction)
        targetBinder = Board(binderId)
    }

    companion object {
        private const val TAG = "NewEnvelopeViewModel"
    }
}
