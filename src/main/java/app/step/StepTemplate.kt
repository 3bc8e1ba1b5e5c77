package app.step

import app.model2.Transaction

/**
 * The actions that a step added to a transaction gets, as a transaction's view model gives them.
 */
class StepTemplate {
    val actions: MutableList<Transaction.Action> = mutableListOf()
}
