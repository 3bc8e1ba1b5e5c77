/*
 * Sets up a new form request as a transaction whose steps each carry one fill-form action.
 * Construction sets the limit and quorum, initActionData builds the steps and the title, and
 * getStepTemplate gives the template used for further steps.
 */
package com.belrazo.binder.ui.form

import app.model2.Transaction
import app.step.StepTemplate
import app.workflow.Quorum
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log

class NewFormViewModel : TransactionViewModel() {
    companion object {
        /**
         * A new Action is built on each call, so no two steps share one instance.
         */
        fun createFillFormAction(): Transaction.Action {
            return Transaction.Action(
                "Button1",
                "branding",
                "Fill Out Form",
                "this is payload field",
                "Fill Out Form",
                false,
                false,
                false,
                "ACTION_TYPE_FILL_FORM"
            )
        }
    }

    override fun initActionData() {
        Log.d("NewFormViewModel", "generateSteps: ")
        // Each generated step gets one fill-form action added to it.
        generateMultiSteps { it.add(createFillFormAction()) }
        // The typed title (actionType's, which is actionData's) stays; else the base object's, else empty.
        actionData.title = actionData.title?.takeIf { it.isNotEmpty() } ?: baseObject?.title ?: ""
    }
    /**
     * return a StepTemplate to generate step
     */
    override fun getStepTemplate(): StepTemplate {
        val stepTemplate = StepTemplate()
        stepTemplate.actions.add(createFillFormAction())
        return stepTemplate
    }
    init {
        // Runs at construction, so these defaults are already in place when initActionData is
        // called.
        actionData.limit = 50
        actionData.quorum = Quorum.ANYONE
    }
}
