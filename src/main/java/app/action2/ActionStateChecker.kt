/*
 * Answers state questions about one entity and its optional workflow step by reading current
 * values on each call, with nothing cached. The entity type decides which flag counts as completed
 * or locked, and the workflow checks read the Board built from the entity's objectId.
 */
package app.action2

import app.model2.Board
import app.model2.Entity
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.WorkflowStep

class ActionStateChecker(
    private val baseObject: Entity,
    private val workflowStep: WorkflowStep?
) {
    private val binderObject: Board = Board(baseObject.objectId)

    val isCompleted: Boolean
        get() = if (baseObject is Transaction) {
            val transaction = baseObject
            transaction.isCompleted
        } else if (baseObject is Todo) {
            val todo = baseObject
            todo.isCompleted
        } else if (baseObject is SignDocument) {
            val document = baseObject
            document.isClosed
        } else {
            false
        }

    /**
     * A SignDocument counts as locked while isSigning is true.
     */
    val isLocked: Boolean
        get() = if (baseObject is Transaction) {
            val transaction = baseObject
            transaction.isLocked
        } else if (baseObject is Todo) {
            val todo = baseObject
            todo.isLocked
        } else if (baseObject is SignDocument) {
            val document = baseObject
            document.isSigning
        } else {
            false
        }

    /**
     * True for status 20 or 30; a null lastWorkflow or null status gives false.
     */
    fun isWorkflowActive(): Boolean {
        val status: Int? = binderObject.lastWorkflow?.status
        return if (status != null && status == 20) {
            true
        } else status != null && status == 30
    }

    /**
     * Same rule as isWorkflowActive, applied to the step; with no step the result is false.
     */
    fun isStepActive(): Boolean {
        val status: Int? = workflowStep?.status
        return if (status != null && status == 20) {
            true
        } else status != null && status == 30
    }

    /**
     * Reads the step's isDeleted flag; false when there is no step.
     */
    val isStepDone: Boolean
        get() = workflowStep?.isDeleted ?: false

    val isStepLocked: Boolean
        get() = workflowStep?.isTodoStep ?: false
}
