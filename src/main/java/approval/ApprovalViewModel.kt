package approval

import app.model2.Transaction
import app.step.StepTemplate
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps

/**
 * The view model of a new approval: every generated step carries an approve and a decline
 * action, the two buttons the action preview shows for an approval.
 */
class ApprovalViewModel : TransactionViewModel() {

    override fun initActionData() {
        generateMultiSteps {
            it.add(approveAction())
            it.add(declineAction())
        }
    }

    override fun getStepTemplate(): StepTemplate {
        val template = StepTemplate()
        template.actions.add(approveAction())
        template.actions.add(declineAction())
        return template
    }

    companion object {
        fun approveAction() = Transaction.Action(
            "Button1", "branding", "Approve", "", "Approved",
            false, false, false, "ACTION_TYPE_APPROVE"
        )

        fun declineAction() = Transaction.Action(
            "Button2", "secondary", "Decline", "", "Declined",
            false, false, false, "ACTION_TYPE_DECLINE"
        )
    }
}
