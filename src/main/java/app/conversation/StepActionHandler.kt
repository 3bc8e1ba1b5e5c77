package app.conversation

import app.page.BaseFragment
import android.content.Context
import android.os.Bundle
import app.interactor.ViewTokenInteractor
import app.model2.SignDocument
import app.model2.WorkflowStep
import app.model2.Todo
import app.model2.Transaction
import app.model2.Workflow
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity

internal class StepActionHandler : Function2<Workflow, WorkflowStep, Unit> {
    private val fragment: WorkflowDetailsFragment
    private val reopen: Boolean

    override operator fun invoke(workflow: Workflow, step: WorkflowStep) {
        val step2: WorkflowStep = step
        val workflow2: Workflow = workflow
        if (step2.type == 20) {
            // These types open the transaction screen below
        } else if (step2.type == 30) {

        } else if (step2.type == 31) {

        } else if (step2.type == 40) {

        } else if (step2.type == 41) {

        } else if (step2.type == 50) {
            // A mock sign document is not opened directly: its e-sign object is fetched with the
            // step's temporary board view token, and ESignObjectCallback opens the screen once the
            // lookup returns.
            if (step2.baseObject!!.isMock()) {
                val bundle: Bundle = Bundle()
                bundle.putString("mock_signature_id", step2.baseObject!!.id)
                val viewTokenInteractor: ViewTokenInteractor = ViewTokenInteractor()
                viewTokenInteractor.setViewToken(step2.tmpBoardViewToken)
                val signDocument = step2.baseObject as SignDocument
                viewTokenInteractor.findESignObject(
                    signDocument.getESignObjectId(),
                    ESignObjectCallback(bundle, step2, fragment, signDocument, workflow2)
                )
                return
            } else {
                // A real sign document opens straight in edit mode, carrying the workflow and step
                // ids for skipping sequential order and the reopen flag.
                val bundle2: Bundle = Bundle()
                bundle2.putString("work_flow_binder_id_for_skip_sequential_order", workflow2.objectId)
                bundle2.putString("work_flow_step_id_for_skip_sequential_order", step2.id)
                bundle2.putBoolean("esign_action_reopen", reopen)
                val eSignActivityFactory: ESignActivity.Companion = ESignActivity.Companion
                val requireActivity = fragment.requireActivity()
                fragment.startActivity(
                    eSignActivityFactory.createEditIntent(
                        requireActivity,
                        step2.objectId,
                        step2.baseObject as SignDocument,
                        null,
                        null,
                        4,
                        true,
                        bundle2
                    )
                )
                return
            }
        } else if (step2.type == 60) {
            val companion: NewActionActivity.Companion = NewActionActivity.Companion
            val requireContext: Context = fragment.requireContext()
            fragment.startActivity(
                companion.createTodoReopenIntent(requireContext, step2.objectId, step2.baseObject as Todo, reopen)
            )
            return
        } else if (step2.type == 70) {
            // Type 70 starts a new envelope for the step's Transaction; the reopen flag is not
            // passed here.
            val companion2: NewEnvelopeActivity.Companion = NewEnvelopeActivity.Companion
            val requireContext2: Context = fragment.requireContext()
            fragment.startActivity(
                companion2.createIntent(requireContext2, step2.objectId, step2.baseObject as Transaction)
            )
            return
        } else if (step2.type == 73) {

        } else if (step2.type != 74) {
            // Any type other than those listed and 74 exits without opening anything.
            return
        }
        // Reached only by the fall-through types, whose base object is cast to Transaction.
        val factory: NewActionActivity.Companion = NewActionActivity.Companion
        val requireContext3: Context = fragment.requireContext()
        fragment.startActivity(
            factory.createTransactionReopenIntent(
                requireContext3,
                step2.objectId,
                step2.baseObject as Transaction,
                reopen
            )
        )
    }

    constructor(
        fragment: WorkflowDetailsFragment,
        reopen: Boolean
    ) {
        this.fragment = fragment
        this.reopen = reopen
    }
}
