package app.reference

import app.model2.Folder
import app.model2.Transaction

/**
 * The references (attached folders) of a flow that belong to one of its steps: a reference names
 * the sequence of its step under "step" in its custom data.
 */
object ReferenceHelper {

    @JvmStatic
    fun getStepReferences(transaction: Transaction, step: Transaction.TransactionStep): List<Folder> =
        transaction.getReferences { ref -> stepOf(ref) == step.sequence }

    /** A reference whose custom data names no step (or cannot be read) belongs to no step. */
    private fun stepOf(ref: Folder): Long? =
        try {
            ref.step
        } catch (e: RuntimeException) {
            null
        }
}
