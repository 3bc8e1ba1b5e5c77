/*
 * Extension helpers over a transaction's steps: myStep prefers my unfinished step, otherwise any
 * of mine. curOrderNum gives the first unfinished step's order number, or -1. beforeCount counts
 * unfinished steps ordered before mine.
 */
package steps.ui

import app.model2.Transaction
import app.model2.Transaction.TransactionStep

fun Transaction.myStep(): TransactionStep? {
    val steps = getSteps()
    return steps.find { TransactionStepViews.isAssigneeMe(it.getAssignee()) && !it.isDone }
        ?: steps.find { TransactionStepViews.isAssigneeMe(it.getAssignee()) }
}

fun Transaction.progressCount(): Int = getSteps().count { it.isDone }

fun Transaction.curOrderNum(): Int =
    getSteps().firstOrNull { !it.isDone }?.getOrderNum() ?: -1

fun Transaction.beforeCount(): Int =
    myStep()?.let { myStep ->
        getSteps().count { it.getOrderNum() < myStep.getOrderNum() && !it.isDone }
    } ?: 0
