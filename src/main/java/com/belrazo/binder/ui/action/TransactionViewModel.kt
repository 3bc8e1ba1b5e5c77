package com.belrazo.binder.ui.action

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.interactor.BoardCreator
import app.interactor.ItemFetcher
import app.interactor.ResultCallback
import app.interactor.TransactionInteractor
import app.interactor.TransactionListInteractor
import app.interactor.ViewTokenInteractor
import app.interactor.WorkspaceService
import app.model.Payload
import app.model2.Board
import app.model2.FileItem
import app.model2.Transaction
import app.model2.WorkflowStep
import app.workflow.AssigneeType
import app.workflow.ExecutionMode
import app.workflow.StepWrapper
import app.step.StepTemplate
import com.belrazo.util.Log
import data.ActionData
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import settings.BoardOptions
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "TransactionViewModel"

/**
 * The view model for creating and editing a transaction (to-do, form, file request, meet request,
 * envelope). A new transaction is created in the temp binder, gets its references there, and is
 * then copied into the target binder or added to a flow as a step. An existing one is updated in
 * place, or through its copy in the temp binder while its flow step has not started.
 */
open class TransactionViewModel : ActionViewModel<Transaction>() {

    /** Loads the template's binder before the template is copied into the temp binder. */
    private var templateBinder: BoardCreator? = null

    /** The transaction as it was before the edit; null for a new one. */
    val initialTransaction: Transaction?
        get() = tempBaseObject

    /** The template a new transaction starts from. */
    val initialTemplate: Transaction?
        get() = baseObject

    /** The assignees, as the meet request screen names them. */
    val steps: MutableList<StepWrapper>
        get() = assignees

    /** The assignees, as the envelope screen names them. */
    val workflowSteps: MutableList<StepWrapper>
        get() = assignees

    /** The action data, as the meet request screens name it. */
    val config: ActionData
        get() = actionData

    /** True once no more files may be attached. */
    val isUploadLimitReached: Boolean
        get() = isPendingFull()

    /** The draft that the steps are generated into. */
    fun getTransactionDraft(): ActionData = actionData

    /** The transaction being edited; null for a new one. */
    fun currentTransaction(): Transaction? = tempBaseObject

    /** Builds the steps of the draft from the assignees. */
    open fun initActionData() {}

    /** The step template for an added assignee; subclasses give the step's actions. */
    open fun getStepTemplate(): StepTemplate? = null

    /** Whether an edit also updates the flow step of the transaction. */
    open fun needsFlowStepUpdate(): Boolean = false

    /** The custom data of the transaction; subclasses give their own. */
    open fun buildSummaryJson(): String = actionData.customData ?: ""

    override fun getTitle(): String = buildSummaryJson()

    open fun Transaction.hasCustomDataChanged(): Boolean = !TextUtils.equals(dataJson, getTitle())

    open fun retrieveDataFromTemplate(template: Transaction) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        actionType.title = template.title
        actionType.description = template.subtitle
        // A due date of 0 means none, so the current due date is kept.
        if (template.dueDate != 0L) {
            actionType.dueDate = template.dueDate
        }
    }

    /**
     * True when an assignee was added or removed against the transaction's steps.
     */
    open fun isStepsChanged(transaction: Transaction): Boolean {
        val stepIds = transaction.steps.map { it.id }
        return attachments.any { TextUtils.isEmpty(it.stepId) || it.assignee == null } ||
            stepIds.any { id -> attachments.none { it.stepId == id } }
    }

    /**
     * True when the assignees, in order, differ from the assignees of the transaction's steps.
     */
    fun isAssigneeChanged(transaction: Transaction): Boolean {
        val stepAssignees = transaction.steps.map { it.assignee?.userId }
        val assigneeIds = attachments.filter { it.assignee != null }.map { it.assignee?.userId }
        return stepAssignees != assigneeIds
    }

    /**
     * True when the chosen execution mode differs from the transaction's: its non-reviewer steps
     * run in parallel when they share one order number.
     */
    fun isSigningOrderChanged(transaction: Transaction): Boolean {
        val reviewerSteps = transaction.getReviewerSteps()
        val orders = transaction.steps.filter { !reviewerSteps.contains(it) }.map { it.orderNum }
        val wasParallel = orders.size > 1 && orders.distinct().size == 1
        return wasParallel != (actionData.executionMode == ExecutionMode.PARALLEL)
    }

    /**
     * True when the completion type of the transaction's assignee group differs from the chosen
     * quorum.
     */
    fun isAssigneeOptionsChanged(transaction: Transaction): Boolean {
        val group = transaction.getStepGroupFor(AssigneeType.UPLOADER)
            ?: transaction.getStepGroupFor(AssigneeType.NORMAL)
        return group != null && group.completionType != getCompletionType()
    }

    /**
     * Puts a request for each new assignee and a delete request for each removed step. Returns
     * whether any request was put.
     */
    open fun fillObjStepsRequest(
        ts: Transaction,
        requests: JSONArray,
        stepGroupRequests: JSONArray,
        changed: Boolean,
    ): Boolean {
        var result = changed
        for (stepItem in attachments) {
            val assignee = stepItem.assignee
            if (TextUtils.isEmpty(stepItem.stepId) && assignee != null) {
                val obj = JSONObject()
                obj.put("step_id", "new-step")
                obj.put("assignee_user_id", assignee.userId)
                requests.put(obj)
                result = true
            }
        }
        for (step in ts.steps) {
            if (attachments.none { it.stepId == step.id && it.assignee != null }) {
                val obj = JSONObject()
                obj.put("step_id", step.id)
                obj.put("is_deleted", true)
                requests.put(obj)
                result = true
            }
        }
        return result
    }

    /**
     * Two sources. An existing transaction in tempBaseObject is loaded into the editor. Otherwise
     * the template in baseObject is loaded through its binder and copied into tempBinder.
     */
    override fun initData() {
        Log.d(TAG, "initData: ")
        val transaction = tempBaseObject
        if (transaction != null) {
            actionType.title = transaction.title
            actionType.description = transaction.subtitle
            actionType.dueDate = transaction.dueDate
            actionType.customFolderEnabled = transaction.hasCustomFolder()
            actionType.customFolderName = transaction.customFolderName
            // Each step's assignee keeps its step id, so an edit can tell kept steps from new ones.
            transaction.steps.forEach { step ->
                step.assignee?.let { assignee ->
                    attachments.add(StepWrapper(step.id, convertToWorkflowRole(assignee)))
                }
            }
            val step = transaction.workflowStep
            if (step != null && !step.isStarted) {
                copyStepTransactionToTempBinder(transaction, step)
            } else {
                loadAttachments(transaction)
            }
        } else {
            val template = baseObject ?: return
            globalEvents.value = ActionLoadState.INIT
            val binder = BoardCreator()
            templateBinder = binder
            binder.joinBoardById(template.objectId, object : ResultCallback<app.workflow.MeetLoadResult> {
                override fun onSuccess(response: app.workflow.MeetLoadResult?) {
                    Log.d(TAG, "joinBoardById: success")
                    retrieveDataFromTemplate(template)
                    val source = Board()
                    source.id = template.objectId
                    val fetcher = TransactionListInteractor()
                    fetcher.setBoard(source)
                    fetcher.copyTransaction(template, tempBinder, true, CopySuccessCallback(this@TransactionViewModel))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    globalEvents.value = ActionLoadState.FAILURE
                }
            })
        }
    }

    /**
     * A transaction of a flow step that has not started lives in the step's temporary board; it is
     * found there by the step's view token and copied into tempBinder.
     */
    private fun copyStepTransactionToTempBinder(transaction: Transaction, step: WorkflowStep) {
        Log.d(TAG, "copyStepTransactionToTempBinder: transaction=$transaction")
        val viewTokenInteractor = ViewTokenInteractor()
        viewTokenInteractor.setViewToken(step.tmpBoardViewToken)
        viewTokenInteractor.readBinder(null, TemplateLoadCallback(viewTokenInteractor, transaction, this))
    }

    /**
     * Reads the transaction's attachment entries, then hands the transaction to the handler.
     */
    fun readData(transaction: Transaction, handler: (Transaction) -> Unit) {
        val interactor = TransactionInteractor()
        interactor.fetchTransaction(transaction, null)
        interactor.loadEntries(object : ResultCallback<List<app.model2.Folder>> {
            override fun onSuccess(response: List<app.model2.Folder>?) {
                handler(transaction)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "readData: errorCode=$errorCode, message=$message")
                globalEvents.value = ActionLoadState.FAILURE
            }
        })
    }

    /**
     * Only references that are FileItem instances become attachments.
     */
    fun loadAttachments(transaction: Transaction) {
        Log.d(TAG, "loadAttachments: ")
        for (folder in transaction.getAttachments()) {
            for (file in folder.referenceFiles) {
                if (file is FileItem) {
                    addAttachmentFrom(file)
                }
            }
        }
        globalEvents.value = ActionLoadState.SUCCESS
    }

    private fun fillActionData() {
        initActionData()
        actionData.actionType = actionType.type
        actionType.title?.let { actionData.title = it }
        actionType.description?.let { actionData.subTitle = it }
        if (actionType.dueDate > 0) {
            actionData.dueDate = actionType.dueDate
            // createTransaction sends the due date as the expiration date
            actionData.expirationDate = actionType.dueDate
        }
        actionData.hasCustomFolder = actionType.customFolderEnabled
        actionData.customFolderName = actionType.customFolderName
        val customData = getTitle()
        if (customData.isNotEmpty()) {
            actionData.customData = customData
        }
    }

    /**
     * Resumes with null when the creation fails; the failure goes out through commitState.
     */
    private suspend fun createTransactionInTempBinder(): Transaction? = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "createTransactionInTempBinder: ")
        fillActionData()
        val interactor = TransactionListInteractor()
        interactor.setBoard(tempBinder)
        interactor.createTransaction(actionData, false, object : ResultCallback<Transaction> {
            override fun onSuccess(response: Transaction?) {
                Log.d(TAG, "createTransaction: success")
                continuation.resume(response)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "createTransaction: errorCode=$errorCode, message=$message")
                commitState.value = ActionStatus.FAILED
                fileErrorEvents.value = ActionCommitError(errorCode, message)
                continuation.resume(null)
            }
        })
    }

    override fun commitAction() {
        commitWorkflow()
    }

    override fun commitFlowStep() {
        commitWorkflowDraft()
    }

    override fun commitWithBaseObject() {
        commitTemp()
    }

    /**
     * Creates the transaction in the temp binder with its references, invites the assignees, and
     * then copies it into the target binder.
     */
    open fun commitWorkflow() {
        Log.d(TAG, "commitWorkflow: ")
        viewModelScope.launch {
            val transaction = createTransactionInTempBinder() ?: return@launch
            val fetcher = TransactionListInteractor()
            fetcher.setBoard(tempBinder)
            fetcher.createReferences(tempBinder, transaction, uploadedFiles.values.iterator()) {
                sendInviteRequest(LaunchUploadAction(this@TransactionViewModel, fetcher, transaction))
            }
        }
    }

    /**
     * Creates the transaction in the temp binder and adds it to the flow as a step.
     */
    open fun commitWorkflowDraft() {
        Log.d(TAG, "commitWorkflowDraft: ")
        viewModelScope.launch {
            val transaction = createTransactionInTempBinder() ?: return@launch
            val fetcher = TransactionListInteractor()
            fetcher.setBoard(tempBinder)
            FlowStepCompletionCoroutine(this@TransactionViewModel, fetcher, transaction).run()
        }
    }

    fun clearErrors() {
        fileErrors.clear()
    }

    /**
     * Adds the temp binder's transaction to the flow, with the temp binder's view token.
     */
    fun addFlowStep(transaction: Transaction) {
        viewModelScope.launch {
            sendInviteRequest()
            val viewToken = generateTempBinderViewToken()
            if (TextUtils.isEmpty(viewToken)) {
                commitState.value = ActionStatus.FAILED
                fileErrorEvents.value = ActionCommitError(500, "invalid view token")
                return@launch
            }
            if (addFlowStep(transaction, viewToken, tempBinder.objectId)) {
                onTransactionCommitted(transaction)
            }
        }
    }

    open fun onTransactionCommitted(transaction: Transaction?) {
        Log.d(TAG, "onTransactionCommitted: transaction=$transaction")
        commitState.value = ActionStatus.COMMITTED
    }

    /**
     * Edits an existing transaction. While its flow step has not started, the copy in the temp
     * binder is edited and the step is updated from it; otherwise the transaction itself is.
     */
    open fun commitTemp() {
        Log.d(TAG, "commitTemp: ")
        // Precondition: tempBaseObject is set whenever commitTemp is called.
        val latest = tempBaseObject!!
        val step = latest.workflowStep
        if (step != null && !step.isStarted) {
            val copy = secondaryObject ?: return
            val copyInteractor = TransactionInteractor()
            copyInteractor.fetchTransaction(copy, null)
            updateBaseObjectFields(copy, copyInteractor) { success ->
                if (success) {
                    viewModelScope.launch { ViewTokenCoroutine(this@TransactionViewModel, copy).run() }
                } else {
                    finishUpdate(false)
                }
            }
            return
        }
        if (latest.isDeleted) {
            commitState.value = ActionStatus.FAILED
            fileErrorEvents.value = ActionCommitError(404, "Action was deleted")
            return
        }
        if (latest.isCompleted && !actionType.reopen) {
            commitState.value = ActionStatus.FAILED
            fileErrorEvents.value = ActionCommitError(409, "Unable to save changes")
            return
        }
        val interactor = TransactionInteractor()
        interactor.fetchTransaction(latest, null)
        if (latest.isCompleted) {
            // A completed transaction is reset before its fields are applied.
            interactor.refresh(object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    submit(latest, interactor, ApplyRefreshResult(latest, interactor, this@TransactionViewModel))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "refresh: errorCode=$errorCode, message=$message")
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvents.value = ActionCommitError(errorCode, message)
                }
            })
        } else {
            submit(latest, interactor,
                ConditionalResultHandler(needsFlowStepUpdate() && step != null, latest, interactor, this))
        }
    }

    /**
     * The reminder is set first when one is chosen; the fields are submitted after it.
     */
    private fun submit(transaction: Transaction, interactor: TransactionInteractor, onResult: (Boolean) -> Unit) {
        val submitAction = SubmitAction(this, transaction, interactor, onResult)
        if (actionType.remindDate > 0) {
            interactor.removeEntry(actionType.remindDate, ReminderTimeCallback(submitAction, this))
        } else {
            submitAction()
        }
    }

    /**
     * Sends the changed fields, the custom data and the step changes in one update. onResult gets
     * true once the update is answered.
     */
    fun updateBaseObjectFields(transaction: Transaction, workspace: WorkspaceService, onResult: (Boolean) -> Unit) {
        Log.d(TAG, "updateBaseObjectFields: ")
        val title = actionType.title?.takeIf { it != transaction.title }
        val subTitle = actionType.description?.takeIf { it != transaction.subtitle }
        // -1 leaves the due date unchanged.
        val dueDate = if (actionType.dueDate != transaction.dueDate) actionType.dueDate else -1L
        val customData = if (transaction.hasCustomDataChanged()) getTitle() else null
        val matcher = WorkspaceService.EntryMatcher { entry, steps, stepGroups ->
            fillObjStepsRequest(entry, steps, stepGroups, false)
        }
        workspace.searchAggregated(title, subTitle, dueDate, 0, actionType.customFolderEnabled,
            actionType.customFolderName, false, customData, matcher, false, actionType.reopen,
            object : ResultCallback<Boolean> {
                override fun onSuccess(response: Boolean?) {
                    Log.d(TAG, "updateBaseObjectFields: changed=$response")
                    onResult(true)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateBaseObjectFields: errorCode=$errorCode, message=$message")
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvents.value = ActionCommitError(errorCode, message)
                }
            })
    }

    /**
     * After the transaction is updated, its flow step gets the same title, due date and custom
     * data.
     */
    fun handleTempUpdateResult(interactor: TransactionInteractor, success: Boolean) {
        if (!success || tempBaseObject?.workflowStep == null) {
            ToggleFlowAction(this, success)()
            return
        }
        interactor.createBoard(actionType.title, actionType.description, actionType.dueDate,
            actionType.customFolderEnabled, actionType.customFolderName, isEnableNotify,
            BoardOptions(null, null, null, getTitle(), null),
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    ToggleFlowAction(this@TransactionViewModel, true)()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvents.value = ActionCommitError(errorCode, message)
                }
            })
    }

    /**
     * Updates the not-started flow step of the edited transaction from its copy in the temp
     * binder.
     */
    fun updateFlowStep(request: BoardOptions) {
        val latest = tempBaseObject ?: return
        val interactor = TransactionInteractor()
        interactor.fetchTransaction(latest, null)
        interactor.createBoard(actionType.title, actionType.description, actionType.dueDate,
            actionType.customFolderEnabled, actionType.customFolderName, isEnableNotify, request,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "updateFlowStep: success")
                    finishUpdate(true)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvents.value = ActionCommitError(errorCode, message)
                }
            })
    }

    /**
     * An edited meet request is reset, so the times booked against the old request are dropped.
     */
    fun deleteMeet(onDone: () -> Unit) {
        val latest = tempBaseObject ?: return onDone()
        val interactor = TransactionInteractor()
        interactor.fetchTransaction(latest, null)
        interactor.refresh(object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                onDone()
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "deleteMeet: errorCode=$errorCode, message=$message")
                commitState.value = ActionStatus.FAILED
                fileErrorEvents.value = ActionCommitError(errorCode, message)
            }
        })
    }

    fun finishUpdate(success: Boolean) {
        if (success) {
            EventBus.getDefault().post(Payload(230))
            commitState.value = ActionStatus.COMMITTED
        } else {
            commitState.value = ActionStatus.FAILED
        }
    }

    override fun onCleared() {
        templateBinder?.release()
        templateBinder = null
        super.onCleared()
    }
}

/**
 * Copies the transaction into the target binder with the assignees as its steps.
 */
internal fun copyTransaction(viewModel: TransactionViewModel, itemFetcher: ItemFetcher, transaction: Transaction?) {
    val target = Board()
    target.id = viewModel.targetBinder?.objectId ?: ""
    val persons = viewModel.attachments.mapNotNull { it.assignee }
    itemFetcher.updateItems(transaction, target, persons, false, object : ResultCallback<Transaction> {
        override fun onSuccess(response: Transaction?) {
            Log.d(TAG, "copyTransaction: success")
            ReplaceTransactionAction(viewModel, response ?: transaction!!)()
        }

        override fun onError2(errorCode: Int, message: String?) {
            Log.e(TAG, "copyTransaction: errorCode=$errorCode, message=$message")
            viewModel.commitState.value = ActionStatus.FAILED
            viewModel.fileErrorEvents.value = ActionCommitError(errorCode, message)
        }
    })
}

/**
 * Uploads one resource of the template's copy to the transaction; true on success.
 */
internal suspend fun awaitTempBaseObjectUpdate(
    viewModel: TransactionViewModel,
    transaction: Transaction,
    resource: app.model2.TxnResource
): Boolean = suspendCoroutine { continuation ->
    Log.d(TAG, "uploadResource: binder=${viewModel.tempBinder.objectId}")
    val interactor = TransactionInteractor()
    interactor.fetchTransaction(transaction, null)
    interactor.uploadResource(resource, UploadResourceCallback(continuation))
}

/**
 * Finds the transaction by sequence in the binder read with the view token. It becomes
 * tempBaseObject, and its copy in the temp binder becomes secondaryObject.
 */
internal fun findTransactionObject(
    viewTokenInteractor: ViewTokenInteractor,
    transaction: Transaction,
    viewModel: TransactionViewModel,
    tempBinder: Board
) {
    viewTokenInteractor.findTransactionObject(transaction.sequence, object : ResultCallback<Transaction> {
        override fun onSuccess(response: Transaction) {
            Log.d(TAG, "findTransactionObject: copying to ${viewModel.tempBinder.objectId}...")
            viewModel.tempBaseObject = response
            val fetcher = TransactionListInteractor()
            fetcher.setBoard(tempBinder)
            SetupTemplateAction(fetcher, response, viewModel)()
        }

        override fun onError2(errorCode: Int, message: String?) {
            viewModel.globalEvents.value = ActionLoadState.FAILURE
        }
    })
}

/**
 * Copies the transaction into the view model's temp binder.
 */
internal fun copyTransactionTo(
    templateInteractor: TransactionListInteractor,
    transaction: Transaction,
    viewModel: TransactionViewModel
) {
    templateInteractor.copyTransaction(transaction, viewModel.tempBinder, true,
        CopyTransactionCallback(viewModel, transaction))
}
