/*
 * Removes a workflow step through the fragment's presenter when invoked. For type 70 steps it
 * first clears the DocuSign envelope of the step's Transaction, so the envelope is cleared before
 * the step is removed.
 */
package app.conversation

import app.page.BaseFragment
import app.docusign.DocusignHelper
import app.model2.WorkflowStep
import app.model2.Transaction

internal class StepCompleteAction : Function0<Unit> {
    private val fragment: WorkflowDetailsFragment
    private val step: WorkflowStep

    override operator fun invoke() {
        if (step.type == 70) {
            DocusignHelper.clearEnvelope(
                null,
                step.baseObject as Transaction
            )
        }
        (fragment.mPresenter as WorkflowContract.WorkflowPresenter).removeStep(step)
    }

    constructor(
        step: WorkflowStep,
        fragment: WorkflowDetailsFragment
    ) {
        this.step = step
        this.fragment = fragment
    }
}
