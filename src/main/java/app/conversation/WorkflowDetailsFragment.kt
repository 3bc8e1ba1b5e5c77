package app.conversation

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.media2.BinderActionUtil
import app.media2.WorkflowUtil
import app.model2.UserBinder
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.page.BaseFragment
import app.res.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.vo.UserBinderVO
import parcel.ParcelUtils

/**
 * The workflow of a workspace: each milestone in order, followed by its steps, then the steps
 * that belong to no milestone. The binder comes wrapped under "UserBinderVO"; the workspace is
 * closed when its workflow is deleted unless "finish_on_deleted" is false.
 */
open class WorkflowDetailsFragment : BaseFragment(), WorkflowContract.WorkflowView {

    private val presenter = WorkflowContract.WorkflowPresenter()
    private val rows = ArrayList<String>()
    /** The step each row shows (null for a milestone's row), the one a new step goes after. */
    private val rowSteps = ArrayList<WorkflowStep?>()
    private var milestones: List<WorkflowMilestone> = emptyList()
    private var steps: List<WorkflowStep> = emptyList()
    private var adapter: ArrayAdapter<String>? = null

    /** The presenter under the name that the step actions use. */
    val mPresenter: WorkflowContract.WorkflowPresenter
        get() = presenter

    /** The workspace the arguments name; an empty binder until onCreate reads it. */
    var mUserBinder: UserBinder = UserBinder()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vo = ParcelUtils.unwrap(arguments?.getParcelable<Parcelable>(UserBinderVO.NAME)) as UserBinderVO?
        vo?.toUserBinder()?.let { mUserBinder = it }
        presenter.initialize(vo?.toUserBinder())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = ListView(requireContext())
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
        list.adapter = adapter
        // Opened to add a step (AddNewStepActivity): a tap on a step asks what kind of step goes after it.
        if (arguments?.getBoolean("arg_add_step_mode") == true) {
            list.setOnItemClickListener { _, _, position, _ -> rowSteps[position]?.let { chooseNewStep(it) } }
        } else {
            // Elsewhere a step that the user may edit is long-pressed to open its editor (not in a preview).
            list.setOnItemLongClickListener { _, _, position, _ ->
                val step = rowSteps[position]
                val workflow = presenter.workflow
                if (step != null && workflow != null && !isPreviewMode() && WorkflowUtil.canEditStep(step)) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setItems(arrayOf(getString(R.string.Edit))) { _, _ -> StepActionHandler(this, false)(workflow, step) }
                        .show()
                }
                step != null
            }
        }
        rootView = list
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        presenter.detachView()
        adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter.cleanup()
        super.onDestroy()
    }

    /** Whether the screen shows its own toolbar; a template's details hide it. */
    open val isToolbarVisible: Boolean
        get() = true

    /** Whether the toolbar offers a way back to the home screen. */
    open val isBackToHomeVisible: Boolean
        get() = false

    /** Who a step is assigned to. */
    open fun getAssignees(step: WorkflowStep): List<Any?>? = step.assignees

    /** The rows were drawn again from new data. */
    open fun onDataChanged() {
    }

    /** Loading the workflow failed. */
    open fun onLoadError(errorCode: Int, message: String?) {
    }

    /** Adds what a step's preview needs to its arguments. */
    open fun providePreviewArgs(step: WorkflowStep, args: Bundle?) {
        addPreviewArguments(step, args)
    }

    /** Adds what a step's preview needs to its arguments, as a preview of a template adds them. */
    open fun addPreviewArguments(step: WorkflowStep, args: Bundle?) {
    }

    /** The screen goes: what the fragment holds is let go. */
    open fun onCleanup() {
    }

    /** Whether the steps can be submitted from here; a preview's can't. */
    open fun isSubmittable(): Boolean = true

    /** Whether the workflow is only previewed, as a template is before a flow is made of it. */
    open fun isPreviewMode(): Boolean = false

    /** A flow was asked to be made of a template that is locked or gone: as the template's deletion. */
    open fun onCreateRequested() {
        onFlowTemplateDeleted()
    }

    /** Closes the screen that holds this fragment. */
    fun finish() {
        activity?.finish()
    }

    /** The workspace's members changed: the rows are drawn again. */
    fun refreshMembers() {
        render()
    }

    /**
     * The extras that a step's screen reads: the step's temporary view token and its position in
     * the workflow's steps.
     */
    fun putStepExtras(step: WorkflowStep, bundle: Bundle) {
        bundle.putString("workflow_step_temp_binder_view_token", step.tmpBoardViewToken)
        bundle.putInt("workflow_step_position", steps.indexOf(step))
    }

    /** The kinds of step that can be added after the step; the chosen one's editor is opened. */
    private fun chooseNewStep(after: WorkflowStep) {
        val types = intArrayOf(60, 40, 41, 30, 31, 1000)
        val names = arrayOf(R.string.To_Do_, R.string.Approval, R.string.Acknowledgement, R.string.File_Request,
            R.string.Meeting_Request, R.string.Milestone).map { getString(it) }.toTypedArray()
        MaterialAlertDialogBuilder(requireContext())
            .setItems(names) { _, which ->
                BinderActionUtil.handleNextClick(requireContext(), Bundle(arguments), after, types[which], 100)
            }
            .show()
    }

    private fun render() {
        rows.clear()
        rowSteps.clear()
        val inMilestones = HashSet<WorkflowStep>()
        for (milestone in milestones) {
            rows.add(milestone.name)
            rowSteps.add(null)
            milestone.steps?.sortedBy { it.orderNumber }?.forEach {
                inMilestones.add(it)
                rows.add("    " + BinderActionUtil.getStepName(it))
                rowSteps.add(it)
            }
        }
        for (step in steps) {
            if (!inMilestones.contains(step)) {
                rows.add(BinderActionUtil.getStepName(step))
                rowSteps.add(step)
            }
        }
        adapter?.notifyDataSetChanged()
    }

    override fun updateItems(milestones: List<WorkflowMilestone>, steps: List<WorkflowStep>, scrollTo: Boolean) {
        hideProgress()
        this.milestones = milestones
        this.steps = steps
        render()
        onDataChanged()
    }

    override fun onWorkflowDeleted() {
        if (arguments?.getBoolean("finish_on_deleted", true) != false) {
            activity?.finish()
        }
    }

    override fun onWorkflowUpdated() {
        presenter.workflow?.let {
            updateItems(it.milestones.sortedBy { m -> m.orderNumber }, it.steps.sortedBy { s -> s.orderNumber }, false)
        }
    }

    /** The presenter tells of loading once the load's steps are drawn (handleLoadSuccess): no dialog covers them. */
    override fun showLoading() {
    }

    override fun onError(code: Int, message: String?) {
        hideProgress()
        showErrorMessage(message)
        onLoadError(code, message)
    }

    override fun onActivationError(errorCode: Int, message: String?) {
        showErrorMessage(message)
    }

    override fun onUnarchiveError(errorCode: Int, message: String?, forAllMembers: Boolean) {
        showErrorMessage(message)
    }

    override fun onUnarchiveSuccess() {
    }

    override fun onFlowTemplateDeleted() {
    }

    override fun onArchiveChanged(isArchive: Boolean) {
    }
}
