package app.ui.acknowledgement

import app.model2.Transaction
import app.step.StepTemplate
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log

/**
 * The view model of a new acknowledgement: every generated step carries one acknowledge action.
 * With force reading on, the assignees read the attached files before they acknowledge.
 */
class AcknowledgementViewModel : TransactionViewModel() {

    /** Whether the attachments must be read first; only offered while files are attached. */
    var isForceReading = false

    /** True when the acknowledgement also asks to read the attachments. */
    val isAcknowledgeNeeded: Boolean
        get() = isForceReading

    override fun initActionData() {
        Log.d("AcknowledgementViewModel", "generateSteps: ")
        generateMultiSteps { it.add(acknowledgeAction()) }
    }

    override fun getStepTemplate(): StepTemplate {
        val template = StepTemplate()
        template.actions.add(acknowledgeAction())
        return template
    }

    companion object {
        fun acknowledgeAction() = Transaction.Action(
            "Button1",
            "branding",
            "Acknowledge",
            "",
            "Acknowledged",
            false,
            false,
            false,
            "ACTION_TYPE_ACKNOWLEDGE"
        )
    }
}
