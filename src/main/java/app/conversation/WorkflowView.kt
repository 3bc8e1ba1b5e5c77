/*
 * View contract for showing a workflow, reporting errors by code and message, and hiding progress.
 */
package app.conversation

import app.model2.Workflow
import app.page.BaseView

interface WorkflowView : BaseView {
    fun showWorkflow(workflow: Workflow)
    fun showError(code: Int, message: String?)
    override fun hideProgress()
}
