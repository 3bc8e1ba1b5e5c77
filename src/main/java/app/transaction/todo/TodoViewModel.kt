/*
 * Holds the state for a to-do transaction. It stamps the to-do action type when it is constructed
 * and supplies a single "Done" action, both for the generated steps and for any step template. It
 * asks for a flow step update every time it is queried.
 */
package app.transaction.todo

import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import app.step.StepTemplate
import app.model2.Transaction

class TodoViewModel : TransactionViewModel() {
    init {
        // 79 is the to-do action type
        actionType.type = 79
    }

    /**
     * Both this and getStepTemplate add one identical action: id "1", "Done", type
     * ACTION_TYPE_DONE.
     */
    override fun initActionData() {
        Log.d("TransactionTodoViewModel", "generateSteps: ")
        // The action is added to the list that generateMultiSteps hands to the lambda.
        generateMultiSteps {
            it.add(
                Transaction.Action(
                    "1",
                    "branding",
                    "Done",
                    "",
                    "",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DONE"
                )
            )
        }
    }

    override fun getStepTemplate(): StepTemplate {
        Log.d("TransactionTodoViewModel", "getStepTemplate: ")
        // A new template and action are built on each call, so callers that change one do not
        // affect later results.
        val b = StepTemplate().apply {
            actions.add(
                Transaction.Action(
                    "1",
                    "branding",
                    "Done",
                    "",
                    "",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DONE"
                )
            )
        }
        return b
    }

    /**
     * Returns true unconditionally, whatever the view model's current state.
     */
    override fun needsFlowStepUpdate(): Boolean {
        return true
    }
}
