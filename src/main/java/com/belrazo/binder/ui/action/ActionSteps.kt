/*
 * Extension helpers that build and sort workflow steps for transactions. generateMultiSteps
 * rebuilds the draft's steps from the view model's assignees, either ordered one after another or
 * placed in one parallel StepGroup whose completion type comes from the quorum. Steps fall into
 * uploader steps (any upload action), reviewer steps (the rest, only when transactionType is 30)
 * and normal steps (neither), and getStepGroupFor finds a category's group from its first step.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.step.StepTemplate
import app.interactor.ItemFetcher
import interactor.ReferenceAttacher
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.FileItem
import app.model2.Folder
import app.model2.Transaction
import app.workflow.AssigneeType
import app.workflow.ExecutionMode
import app.workflow.Quorum
import app.workflow.StepGroup
import java.util.UUID

/**
 * Same tag as ReminderTimeCallback, so logs from both files appear under one name.
 */
private const val TAG = "TransactionViewModel"

/**
 * Each call makes a new random UUID, and the completion type reflects the draft's quorum at the
 * time of the call.
 */
fun TransactionViewModel.createStepGroup(name: String): StepGroup {
    val uuid = UUID.randomUUID().toString()
    val typeOfCompletion = getCompletionType()
    return StepGroup(uuid, typeOfCompletion, name)
}

/**
 * Processes the iterator strictly in sequence: the next fetch starts only from the previous one's
 * callback, and a failure is logged and skipped. transaction must be non-null whenever an item
 * remains. callback runs once, after the last item, and not at all when it is null.
 */
fun ItemFetcher.createReferences(binder: Board, transaction: Transaction?, iterator: Iterator<FileItem>, callback: (() -> Unit)?) {
    Log.d(TAG, "createReference: ")
    if (iterator.hasNext()) {
        // The type argument (5 when transactionType is 30, else 0) matches the folder type that
        // getAttachments filters on.
        fetchItems(binder, transaction!!, iterator.next(), if (transaction.transactionType == 30) 5 else 0, null, object : ResultCallback<List<Folder>> {
            override fun onSuccess(response: List<Folder>) {
                Log.d(TAG, "createReference: success")
                //continue to next one
                createReferences(binder, transaction, iterator, callback)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "createReference: errorCode=$errorCode, message=$message")
                //continue to next one
                createReferences(binder, transaction, iterator, callback)
            }

        })
    } else {
        callback?.let {
            Log.d(TAG, "createReference: all attachments are created")
            it()
        }
    }
}

/**
 * Builds a new ReferenceAttacher on every call, gives it the binder, and reports the outcome
 * through callback.
 */
fun Transaction.attachReferences(binder: Board, references: List<Folder>, callback: ResultCallback<Void>) {
    val attacher = ReferenceAttacher()
    attacher.setBinder(binder)
    attacher.attach(this, references, callback)
}

fun TransactionViewModel.generateMultiSteps(generateStepActions: (MutableList<Transaction.Action>) -> Unit) {

    // Clearing first means repeated calls replace the steps and groups instead of appending to
    // them.
    getTransactionDraft().steps.clear()
    getTransactionDraft().stepGroups.clear()
    //step group
    val isParallel = getTransactionDraft().executionMode == ExecutionMode.PARALLEL
    Log.d(TAG, "generateMultiSteps: isParallel=$isParallel")
    var stepGroup: StepGroup? = null
    if (isParallel) {
        stepGroup = createStepGroup("Assignee Group")
        getTransactionDraft().stepGroups.add(stepGroup)
    }
    // The index counts only assignees that passed the filter, so sequential order numbers run 100,
    // 200, 300 with no gaps. In parallel mode every step gets 100 and the shared group's uuid,
    // while sequential steps keep a null group uuid.
    assignees.filter { it.assignee != null }.forEachIndexed { index, wrapper ->
        val step = StepTemplate()
        //assignee
        step.assignee = wrapper.assignee
        //order number
        if (!isParallel) {
            step.orderNum = (index + 1) * 100
        } else {
            step.orderNum = 100
        }
        //step type
        step.type = 0
        step.stepGroupUuid = stepGroup?.uuid
        //step actions
        val actions = step.actions
        // The lambda fills the list taken from step.actions in place, and its return value is
        // ignored.
        generateStepActions.invoke(actions)
        getTransactionDraft().steps.add(step)
    }
}

fun Transaction.getAttachments(): List<Folder> = getReferences {
    if (transactionType == 30) {
        it.type == 5
    } else {
        it.type == 0
    }
}

/**
 * Quorum ANYONE maps to 10 and MAJORITY maps to 20. Any other value, or a null quorum, gives 0.
 */
fun TransactionViewModel.getCompletionType() = getTransactionDraft().quorum?.let {
    when (it) {
        Quorum.ANYONE -> {
            10
        }
        Quorum.MAJORITY -> {
            20
        }
        else -> {
            0
        }
    }
} ?: 0

/**
 * For transactionType 30 every non-uploader step is a reviewer step, so this list is empty.
 * Otherwise it holds all non-uploader steps.
 */
fun Transaction.getNormalSteps(): List<Transaction.TransactionStep> {
    val normalSteps = mutableListOf<Transaction.TransactionStep>()
    steps.forEach { step ->
        if (!getUploaderSteps().contains(step) && !getReviewerSteps().contains(step))
            normalSteps.add(step)
    }
    return normalSteps
}

/**
 * Other transaction types return an empty list, so reviewer steps exist only when transactionType
 * is 30.
 */
fun Transaction.getReviewerSteps(): List<Transaction.TransactionStep> = if (transactionType == 30) {
    steps.filter { !it.isUploaderStep() }
} else mutableListOf()

/**
 * Looks only at the first step of the category and returns the group whose uuid equals that step's
 * stepGroupUuid. It returns null when the category has no steps or no group matches.
 */
fun Transaction.getStepGroupFor(assigneeType: AssigneeType) = when (assigneeType) {
    AssigneeType.REVIEWER -> when {
        getReviewerSteps().isEmpty() -> {
            null
        }
        else -> {
            stepGroups.find { it.uuid == getReviewerSteps()[0].stepGroupUuid }
        }
    }
    AssigneeType.UPLOADER -> when {
        getUploaderSteps().isEmpty() -> {
            null
        }
        else -> {
            stepGroups.find { it.uuid == getUploaderSteps()[0].stepGroupUuid }
        }
    }
    else -> when {
        getNormalSteps().isEmpty() -> {
            null
        }
        else -> {
            stepGroups.find { it.uuid == getNormalSteps()[0].stepGroupUuid }
        }
    }
}

fun Transaction.getUploaderSteps(): List<Transaction.TransactionStep> {
    val uploaderSteps = mutableListOf<Transaction.TransactionStep>()
    steps.forEach { step ->
        if (step.isUploaderStep()) {
            uploaderSteps.add(step)
        }
    }
    return uploaderSteps
}

/**
 * A step counts as an uploader step if any of its actions has the upload type string, whatever its
 * other actions are.
 */
fun Transaction.TransactionStep.isUploaderStep() = actions.any { action ->
    action.type == "ACTION_TYPE_UPLOAD"
}
