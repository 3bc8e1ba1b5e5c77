/*
 * Previews a workflow template handed over as a parcelled UserBinderVO, then starts building a
 * workspace from it when the user taps Continue. newInstance packs the template into the
 * arguments, and onViewCreated unpacks it, fills the title, description and a milestone list, and
 * observes the shared BuildWorkspaceViewModel for commit status and errors. MilestoneAdapter
 * groups the workflow's active steps under milestones by orderNumber when it is built, and each
 * milestone row hosts a nested WorkflowStepAdapter for its steps. On a successful commit the
 * fragment opens the main window and the new binder's chat, then finishes the activity.
 */
package com.belrazo.mepwl.bizportal.builder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.MEPClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import app.res.R
import com.belrazo.util.Log
import flow.CommitState
import app.interactor.MyProfileInteractorImpl
import app.media2.BinderActionUtil
import app.model2.UserBinder
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.page.BaseFragment
import parcel.ParcelUtils
import builder.workspace.BuildWorkspaceViewModel
import workspace.WorkspaceTemplateUtils
import wrapper.ValueWrapper

class BuildWorkspaceTemplatePreviewFragment: BaseFragment() {
    companion object {
        /**
         * A null template leaves the arguments empty, so onViewCreated later finds no VO, shows
         * the loading view and stops.
         */
        fun newInstance(template: UserBinder?): BuildWorkspaceTemplatePreviewFragment {
            val args = Bundle()
            template?.let {
                val vo = UserBinderVO().apply {
                    copyFrom(it)
                }
                // The "UserBinderVO" key must match the one read back in onViewCreated.
                args.putParcelable("UserBinderVO", ParcelUtils.toParcelable(vo))
            }
            val fragment = BuildWorkspaceTemplatePreviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var templateTitle: AppCompatTextView
    private lateinit var templateDescription: AppCompatTextView
    private lateinit var btnContinue: MaterialButton
    private lateinit var loading: ConstraintLayout
    private lateinit var adapter: MilestoneAdapter

    private var userBinder: UserBinder? = null
    private lateinit var viewModel: BuildWorkspaceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to the activity, so any other fragment of the same activity that
        // asks for it gets this same instance and its state.
        viewModel = ViewModelProvider(requireActivity()).get(BuildWorkspaceViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mepwl_fragment_template_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val vo: UserBinderVO? = ParcelUtils.fromParcelable(arguments?.getParcelable("UserBinderVO")) as UserBinderVO?
        loading = view.findViewById<ConstraintLayout>(R.id.loading)
        // Without a VO only the loading view is set up; the other lateinit views, the adapter, the
        // click listener and both observers are left unset.
        if (vo == null) {
            loading.visibility = View.VISIBLE
            return
        }
        loading.visibility = View.GONE

        // userBinder has to be assigned before MilestoneAdapter is created below, because the
        // adapter's init reads it to build the milestone list.
        userBinder = vo.toUserBinder()

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = MilestoneAdapter()
        recyclerView.adapter = adapter

        templateTitle = view.findViewById<AppCompatTextView>(R.id.tv_template_title)
        // A workflow with no name is formatted from an empty string rather than failing.
        templateTitle.text = WorkspaceTemplateUtils.formatTitle(userBinder!!.workflow?.name ?: "", requireContext())

        templateDescription = view.findViewById<AppCompatTextView>(R.id.tv_template_description)
        templateDescription.text = WorkspaceTemplateUtils.formatDescription(
            userBinder?.workflow?.name ?: "",
            userBinder?.workflow?.description ?: "",
            requireContext()
        )

        btnContinue = view.findViewById<MaterialButton>(R.id.btn_continue)
        btnContinue.setOnClickListener {
            // The board is handed to the view model twice, through setBoard and through the
            // workflowBoard property, before the roles and text fields are filled.
            viewModel.setBoard(userBinder)

            viewModel.let { vm ->
                vm.workflowBoard = userBinder

                // Every role whose displayName is "Internal" is assigned to the current user,
                // keyed by roleName; two such roles with the same roleName leave a single entry.
                userBinder?.workflow?.roles?.filter { it.displayName == "Internal" }?.forEach {
                    vm.assignedRoles[it.roleName] = ValueWrapper.wrap(MyProfileInteractorImpl.getInstance().currentUser)
                }

                // Creator, title and topic are all taken from the current user and the workflow
                // name, using the same formatter as the on-screen title.
                vm.setCreatorId(MyProfileInteractorImpl.getInstance().currentUser.userId)
                vm.setTitle(WorkspaceTemplateUtils.formatTitle(userBinder?.workflow?.name ?: "", requireContext()))
                vm.setTopic(WorkspaceTemplateUtils.formatTopic(userBinder?.workflow?.name ?: "", requireContext()))
            }

            // Launch runs only after all fields above are set; its outcome arrives through the
            // status and error LiveData observed below.
            viewModel.launchWorkspaceDefault()
        }

        // Observing with viewLifecycleOwner stops updates once the view is destroyed.
        viewModel.getStatusLiveData().observe(viewLifecycleOwner) {
            when (it) {
                CommitState.COMMITTING -> super.commitStarted()
                CommitState.COMMITTED -> {
                    super.commitFinished()
                    // After the commit the binder id is read from the view model; if it is still
                    // null an empty id is passed to openChat, and the extra flag asks the chat to
                    // show role tips.
                    MEPClient.showMainWindow(getHostContext())

                    val args = Bundle()
                    args.putBoolean("extra_show_role_tips", true)

                    MEPClient.openChat(
                        viewModel.getBinderIdLiveData().value ?: "",
                        0L,
                        args,
                        null
                    )
                    requireActivity().finish()
                }
                CommitState.FAILED -> {
                    // A failure only ends the commit indicator here; the message is shown by the
                    // error observer.
                    super.commitFinished()
                }

                else -> {
                    // do nothing
                }
            }
        }
        viewModel.getErrorLiveData().observe(viewLifecycleOwner) {
            Log.d("BuildWorkspaceTemplatePreviewFragment", "onViewCreated: code=${it.code}, message=${it.message}")
            // Error code 100 is shown as a success alert, while any other code shows the generic
            // error alert.
            if (it.code == 100) {
                DialogUtils.showSuccessAlert(requireContext())
            } else {
                DialogUtils.showErrorAlert(requireContext())
            }
        }
    }

    inner class MilestoneAdapter : RecyclerView.Adapter<MilestoneAdapter.MilestoneViewHolder>() {
        /**
         * Fixed at construction, so later changes to userBinder are not reflected until a new
         * adapter is made.
         */
        private val milestones: List<WorkflowMilestone>

        init {
            val ms = mutableListOf<WorkflowMilestone>()

            val steps = userBinder?.workflow?.activeSteps

            // Each milestone gets the steps whose order lies between it and the next milestone
            userBinder?.workflow?.milestones?.let { milestones ->
                ms.addAll(milestones)

                // The next milestone is taken in list order, because the milestones are not sorted
                // here. Example: milestones with order 1 and 5 and steps with order 2, 3, 6 and 7
                // give milestone 1 steps 2 and 3, and milestone 5 steps 6 and 7. A step whose
                // order equals a milestone's order, or is below the first one, is placed under
                // none of them.
                ms.forEachIndexed { index, milestone ->
                    val nextMilestone = if (index + 1 < ms.size) {
                        milestones[index + 1]
                    } else {
                        null
                    }
                    // The grouped steps are written onto the milestone objects themselves, since
                    // ms holds the same references as the workflow. Null active steps leave a
                    // milestone's steps null, and the row then shows an empty list.
                    milestone.steps = if (steps == null) {
                        null
                    } else if (nextMilestone != null) {
                        steps.filter { it.orderNumber > milestone.orderNumber && it.orderNumber < nextMilestone.orderNumber }
                            .sortedBy { it.orderNumber }
                    } else {
                        steps.filter { it.orderNumber > milestone.orderNumber }
                            .sortedBy { it.orderNumber }
                    }
                }
            }

            milestones = ms
        }

        /**
         * One extra row for the header at position 0.
         */
        override fun getItemCount(): Int = milestones.size + 1

        override fun getItemViewType(position: Int): Int {
            // View type 0 is the header and view type 1 is a milestone; onCreateViewHolder picks
            // the layout by this value.
            return if (position == 0) {
                0
            } else {
                1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MilestoneViewHolder {
            val view = if (viewType == 0) {
                layoutInflater.inflate(R.layout.mepwl_item_history_milestone_header, parent, false)
            } else {
                layoutInflater.inflate(R.layout.mepwl_item_history_milestone, parent, false)
            }
            return MilestoneViewHolder(view)
        }

        override fun onBindViewHolder(holder: MilestoneViewHolder, position: Int) {
            if (position == 0) {
                holder.bindHeader()
            } else {
                // The header takes position 0, so milestone rows are shifted by one; position 1
                // shows milestones[0].
                holder.bindMilestone(milestones[position - 1])
            }
        }

        inner class MilestoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * These views are nullable because the header and milestone layouts share this holder,
             * and each layout contains only some of the ids.
             */
            private val iconView: AppCompatImageView? = itemView.findViewById(R.id.binderCoverIcon)
            private val coverView: MXCoverView? = itemView.findViewById(R.id.binderCoverView)
            private val titleView: AppCompatTextView? = itemView.findViewById(R.id.milestoneTitle)
            /**
             * The layout manager is attached once when the holder is created, not on every bind.
             */
            private val stepsList: RecyclerView? = itemView.findViewById<RecyclerView>(R.id.milestoneSubSteps)?.also {
                it.layoutManager = LinearLayoutManager(requireContext())
            }

            fun bindHeader() {
                this.iconView?.let {
                    it.setImageResource(WorkspaceTemplateUtils.getIconRes(userBinder?.workflow?.name ?: "", requireContext()))
                }
                this.coverView?.apply {
                    // An empty UserBinder stands in for a missing one so the cover loader always
                    // gets an object.
                    CoverLoader.loadBinderCoverSimple(this, userBinder ?: UserBinder())
                }
            }

            fun bindMilestone(milestone: WorkflowMilestone) {
                titleView?.let {
                    it.text = milestone.name
                }
                // Each bind attaches a fresh step adapter, so a recycled holder drops the previous
                // milestone's steps.
                val adapter = WorkflowStepAdapter()
                adapter.setSteps((milestone.steps ?: ArrayList()).toMutableList())
                stepsList?.let {
                    it.adapter = adapter
                }
            }

        }

        inner class WorkflowStepAdapter : RecyclerView.Adapter<WorkflowStepAdapter.WorkflowStepViewHolder>() {
            private val steps: MutableList<WorkflowStep> = mutableListOf()

            override fun getItemCount(): Int = steps.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkflowStepViewHolder {
                val view = layoutInflater.inflate(R.layout.mepwl_item_history_milestone_sub_step, parent, false)
                return WorkflowStepViewHolder(view)
            }

            override fun onBindViewHolder(holder: WorkflowStepViewHolder, position: Int) {
                holder.bindStep(steps[position], position)
            }

            /**
             * Replaces the whole contents and refreshes every row, since the rows are not
             * compared.
             */
            fun setSteps(workflowSteps: List<WorkflowStep>) {
                steps.clear()
                steps.addAll(workflowSteps)
                notifyDataSetChanged()
            }

            inner class WorkflowStepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                private val stepNumberView: AppCompatTextView = itemView.findViewById(R.id.tv_step)
                private val typeIcon: ImageView = itemView.findViewById(R.id.iv_type)
                private val actionTitleView: AppCompatTextView = itemView.findViewById(R.id.tv_action_title)
                private val actionTypeView: AppCompatTextView = itemView.findViewById(R.id.tv_action_type)
                private val topDivider: MaterialDivider = itemView.findViewById(R.id.divider_1)
                private val bottomDivider: MaterialDivider = itemView.findViewById(R.id.divider_2)

                fun bindStep(workflowStep: WorkflowStep, position: Int) {
                    // The number shown is the step's position among all active steps sorted by
                    // order, not its position within this milestone. Example: if the first
                    // milestone holds two steps, the second milestone's first step shows 3.
                    val steps = userBinder?.workflow?.activeSteps?.sortedBy { it.orderNumber }
                    stepNumberView.text = steps?.indexOf(workflowStep)?.plus(1).toString()
                    typeIcon.setImageResource(BinderActionUtil.getStepIconRes(workflowStep.type, workflowStep.baseObject))
                    actionTitleView.text = BinderActionUtil.getStepName(workflowStep)
                    actionTypeView.text = BinderActionUtil.getStepTypeName(workflowStep, false)

                    // The first row hides its bottom divider and the last row hides its top
                    // divider, so a milestone with a single step shows neither.
                    if (position == 0) {
                        bottomDivider.visibility = View.GONE
                    } else {
                        bottomDivider.visibility = View.VISIBLE
                    }
                    if (position == itemCount - 1) {
                        topDivider.visibility = View.GONE
                    } else {
                        topDivider.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
