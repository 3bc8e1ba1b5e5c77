/*
 * Orders transaction steps by ascending type value, using compareValues on each step's type.
 */
package app.conversation

import app.model2.Transaction

class StepComparator : java.util.Comparator<Transaction.TransactionStep> {
    override fun compare(transactionStep: Transaction.TransactionStep, transactionStep2: Transaction.TransactionStep): Int {
        return compareValues(transactionStep.type, transactionStep2.type)
    }
}
