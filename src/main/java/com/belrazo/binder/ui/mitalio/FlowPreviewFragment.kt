/*
 * Hosts the workflow create preview: a two-page pager (a combined preview with a project header,
 * and a workflow tab) plus a Create action in the options menu. Every Create request goes through
 * performCreate, which defers to the embedded preview tab when the board is locked, stops when the
 * member count exceeds the limit, and otherwise asks the activity-scoped CreateFlowViewModel to
 * create. Results come back only through that view model's LiveData: a binder id or a template
 * switch finishes the activity, errors go to handleCreateResult, and status changes swap the
 * menu's action view. CombinedPreviewTab.previewTab is assigned only in CombinedPreviewTab's
 * onViewCreated, and both performCreate and handleCreateResult read it.
 */
package com.belrazo.binder.ui.mitalio

import org.greenrobot.eventbus.EventBus
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.contact.ContactInfo
import app.conversation.WorkflowDetailsFragment
import app.interactor.AppContext
import app.mitalio.CreateFlowStatus
import app.mitalio.CreateFlowViewModel
import app.mitalio.FlowError
import app.mitalio.WorkflowTab
import app.media2.ErrorDialogUtil
import app.media2.ViewModelFactory
import app.model.Payload
import app.page.BaseFragment
import app.res.R
import app.res.ToastUtil
import app.roles.ProjectHeader
import app.util.MembersCountViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belrazo.binder.model.entity.EntityBase
import app.model2.UserBinder
import app.model2.WorkflowStep
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

/**
 * The single fragment for workflow create screen
 */
class FlowPreviewFragment : BaseFragment() {

    /**
     * Kept so the Create item's action view can be enabled or swapped for a loading view; it stays
     * null until onCreateOptionsMenu runs.
     */
    private var createMenuItem: MenuItem? = null

    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var membersCountViewModel: MembersCountViewModel
    /**
     * Page 0 of the pager; its previewTab receives create requests when the board is locked or
     * creation returns 403 or 404.
     */
    private lateinit var combinedPreviewTab: CombinedPreviewTab

    /**
     * Shared end step for both a successful create and a template switch: posts the event with
     * code 235, then closes the host activity.
     */
    private fun onWorkspaceCreated() {
        Log.d(TAG, "onWorkspaceCreateSuccess: ")
        EventBus.getDefault().post(Payload(this, 235))
        requireActivity().finish()
    }

    /**
     * Checks run in a fixed order: a locked board hands the request to the preview tab and nothing
     * is created; then showIfExceedsLimit is given the total from membersCountViewModel and, when
     * it returns true, creation stops; only after both checks does the view model create.
     */
    private fun performCreate() {
        if (viewModel.isBoardLocked()) {
            combinedPreviewTab.previewTab.onCreateRequested()
            return
        }
        val attendeesNum = membersCountViewModel.totalCount
        Log.d(TAG, "performCreate: attendeesNum=$attendeesNum")
        if (ErrorDialogUtil.showIfExceedsLimit(requireContext(), attendeesNum,
                        R.string.ws_attendee_number_has_exceeeded)) {
            Log.w(TAG, "performCreate: exceed max limit: $attendeesNum")
            return
        }
        viewModel.createFlowConversation()
    }

    /**
     * A null error does nothing. Codes 403 and 404 are routed like a locked board, 120 shows the
     * upgrade prompt, 3000 gets its own dialog text and every other code gets the generic failure
     * text. Retry in either dialog reruns performCreate, so the lock and limit checks apply again.
     */
    private fun handleCreateResult(err: FlowError?) {
        err?.also {
            if (it.code == 403 || it.code == 404) {
                combinedPreviewTab.previewTab.onCreateRequested()
            } else if (it.code == 120) {
                ErrorDialogUtil.showUpgradeRequired(requireContext())
            } else {
                val builder = MaterialAlertDialogBuilder(requireContext())
                if (it.code == 3000) {
                    builder.setTitle(R.string.create_flow_error_3000_title).setMessage(R.string.create_flow_error_3000_message)
                } else {
                    builder.setTitle(R.string.create_flow_failed_title).setMessage(R.string.create_flow_failed_message)
                }
                builder.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.retry) { _, _ ->
                    performCreate()
                }.show()
            }
            return
        }
    }

    /**
     * Does nothing before the menu exists or after a FAILED status has cleared the action view.
     */
    private fun updateCreateMenu(enabled: Boolean) {
        Log.d(TAG, "updateCreateMenu: enabled=$enabled")
        createMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * The menu is cleared so Create is its only item. Clicks on the MenuButton action view call
     * performCreate directly, because clicks on a custom action view do not reach
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        createMenuItem = menu.add(MENU_GROUP_CREATE, MENU_ID_CREATE, 0, R.string.Create)?.apply {
            actionView = MenuButton(requireContext()).apply {
                text = getString(R.string.Create)
                setOnClickListener {
                    performCreate()
                }
            }
        }
        createMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateCreateMenu(true)
    }

    /**
     * Returns the prebuilt fragment instances from the list instead of constructing new ones, so
     * positions follow the list order.
     */
    class PreviewPagerAdapter(private val fragmentList: List<Fragment>, fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int = fragmentList.size
        override fun createFragment(position: Int): Fragment {
            return fragmentList[position]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.preview_container_fragment, container, false)
        return rootView
    }

    /**
     * Handles Create when the item has no action view, for example after a FAILED status cleared
     * it and the item shows as a plain menu entry.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != MENU_GROUP_CREATE) {
            return super.onOptionsItemSelected(item)
        }
        if (item.itemId == MENU_ID_CREATE) {
            performCreate()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // Activity scope means this is the same CreateFlowViewModel instance that
        // CombinedPreviewTab and WorkflowPreviewTab fetch.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        membersCountViewModel = ViewModelProvider(requireActivity(), ViewModelFactory.create(AppContext.getApplication()))
                .get(MembersCountViewModel::class.java)
        // Every assigned role's value plus roleList's contents, when roleList is non-null, feed
        // membersCountViewModel, whose totalCount performCreate checks against the attendee limit.
        val members = mutableListOf<ContactInfo<*>?>()
        for (entry in viewModel.assignedRoles) {
            members += entry.value
        }
        viewModel.roleList?.also {
            members += it
        }
        membersCountViewModel.setMembers(members, null)

        val viewPager = view.findViewById<ViewPager2>(R.id.vp_pager)!!
        val pages = mutableListOf<Fragment>()
        // After recreation the restored CombinedPreviewTab is reused, so previewTab refers to the
        // child fragment on screen rather than a detached new one.
        combinedPreviewTab = childFragmentManager.fragments.filterIsInstance<CombinedPreviewTab>().firstOrNull()
                ?: CombinedPreviewTab().apply {
            // Forwards the wrapped UserBinderVO from newInstance; CombinedPreviewTab passes these
            // same arguments on to its WorkflowPreviewTab.
            arguments = this@FlowPreviewFragment.arguments
        }
        pages += combinedPreviewTab
        pages += WorkflowTab()

        viewPager.adapter = PreviewPagerAdapter(pages, this)
        // Falls back to inflating the activity's stub when no TabLayout is present; if neither
        // yields a TabLayout, no tabs are set up and the pager still works.
        val tabLayout = requireActivity().findViewById<TabLayout>(R.id.tab_layout)
                ?: requireActivity().findViewById<ViewStub>(R.id.stub_tab).inflate() as? TabLayout

        tabLayout?.also { layout ->
            layout.visibility = View.VISIBLE
            layout.setSelectedTabIndicatorColor(MaterialColors.getColor(layout, R.attr.highlight_color))
            // Titles follow the page order above: 0 is the combined preview, 1 the workflow tab.
            TabLayoutMediator(layout, viewPager) { tab, position ->
                when (position) {
                    0 -> tab.text = getString(R.string.tab_preview)
                    1 -> tab.text = getString(R.string.tab_workflow)
                }
            }.attach()
        }

        // A delivered binder id is shown in a toast, then the activity is finished.
        viewModel.getBinderIdLiveData().observe(viewLifecycleOwner) {
            ToastUtil.showToast(it, 0L, null)
            onWorkspaceCreated()
        }
        viewModel.getErrorLiveData().observe(viewLifecycleOwner) {
            handleCreateResult(it)
        }
        viewModel.getStatusLiveData().observe(viewLifecycleOwner) {
            when (it) {
                // COMMITTING replaces the Create button with a loading layout, so that button
                // cannot be clicked while committing; FAILED removes the action view, leaving a
                // plain item handled by onOptionsItemSelected.
                CreateFlowStatus.COMMITTING -> createMenuItem?.setActionView(R.layout.loading_view)
                CreateFlowStatus.FAILED -> createMenuItem?.actionView = null
                CreateFlowStatus.SWITCHING_TEMPLATE -> {
                    // Sticky posting keeps event 237 available to subscribers that register after
                    // this activity finishes.
                    EventBus.getDefault().postSticky(Payload(this, 237))
                    onWorkspaceCreated()
                }
                else -> {
                }
            }
        }
    }

    companion object {
        private const val TAG = "FlowPreviewFragment"
        private const val MENU_GROUP_CREATE = 2
        private const val MENU_ID_CREATE = 1001

        /**
         * A null template leaves arguments unset; otherwise the binder is copied into a
         * UserBinderVO and stored as a Parcelable under "UserBinderVO".
         */
        fun newInstance(template: UserBinder?): Fragment = FlowPreviewFragment().apply {
            template?.let { value ->
                arguments = Bundle().apply {
                    putParcelable("UserBinderVO", parcel.ParcelUtils.wrap(UserBinderVO().apply { copyFrom(value) }))
                }
            }
        }
    }

    /**
     * Preview variant of the workflow details screen: it never allows submitting, reports preview
     * mode, and resolves step assignees through the view model's role assignments.
     */
    class WorkflowPreviewTab : WorkflowDetailsFragment() {
        private val previewMode = true
        private lateinit var viewModel: CreateFlowViewModel

        override fun onCleanup() {
        }

        override fun isSubmittable(): Boolean = false

        override fun isPreviewMode(): Boolean = previewMode

        /**
         * For each step assignee, the first assigned role whose key is a prefix of the assignee id
         * supplies the contact. For example, id "role7-abc" matches key "role7". Assignees with an
         * empty id or no matching key are left out, and map iteration order decides which role
         * wins when several keys are prefixes.
         */
        override fun getAssignees(step: WorkflowStep): MutableList<EntityBase> {
            return mutableListOf<EntityBase>().apply {
                for (assignee in step.assignees) {
                    val roleUser = assignee.id
                    for (entry in viewModel.assignedRoles) {
                        val roleId = entry.key
                        val contact = entry.value.item
                        if (!TextUtils.isEmpty(roleUser)) {
                            if (roleUser.startsWith(roleId)) {
                                add(contact as EntityBase)
                                break
                            }
                        }
                    }
                }
            }
        }

        /**
         * Tags the arguments with preview type 101 and attaches the wrapped role assignments; a
         * null bundle is left untouched.
         */
        override fun addPreviewArguments(step: WorkflowStep, args: Bundle?) {
            args?.apply {
                putInt("workflow_preview_type", 101)
            }
            args?.apply {
                putParcelable("workflow_assigned_roles", parcel.ParcelUtils.wrap(viewModel.assignedRoles))
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        }
    }

    /**
     * Combined preview page: a ProjectHeader above a WorkflowPreviewTab child, which
     * FlowPreviewFragment reaches through previewTab.
     */
    class CombinedPreviewTab : BaseFragment() {
        private lateinit var viewModel: CreateFlowViewModel
        private var projectHeader: ProjectHeader? = null

        lateinit var previewTab: WorkflowPreviewTab

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            rootView = inflater.inflate(R.layout.preview_tab_fragment, container, false)
            return rootView
        }

        /**
         * The header is released with the view and rebuilt in each onViewCreated.
         */
        override fun onDestroyView() {
            projectHeader?.release()
            super.onDestroyView()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The tag lookup reuses a child restored by the fragment manager instead of adding a
            // second preview tab.
            var childFragment: Fragment? = childFragmentManager.findFragmentByTag("preview_tab")
            if (childFragment == null) {
                previewTab = WorkflowPreviewTab().apply {
                    // The child gets this tab's own Bundle instance, so the in_preview_mode flag
                    // is also written into this tab's arguments; with null arguments nothing is
                    // set.
                    arguments = this@CombinedPreviewTab.arguments
                    arguments?.putBoolean("in_preview_mode", true)
                }
                childFragmentManager.beginTransaction().add(R.id.flow_preview_container, previewTab, "preview_tab").commit()
            } else {
                previewTab = childFragment as WorkflowPreviewTab
            }
            viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

            val parent = view.findViewById<ViewGroup>(R.id.project_header_layout)
            // With a binder present, banner and cover each come from the binder when it has one,
            // otherwise from workflowBoard. Without a binder both come from workflowBoard, and
            // nothing is shown when workflowBoard is null.
            projectHeader = ProjectHeader(requireActivity(), parent).apply {
                setEditable(true)
                if (viewModel.hasBinder()) {
                    val binder = viewModel.binderObject
                    if (binder != null && binder.hasBanner()) {
                        showBanner(binder) // show workspace banner
                    } else {
                        viewModel.workflowBoard?.let { template ->
                            showBanner(template)
                        }
                    }

                    if (binder != null && binder.hasCover()) {
                        showCover(binder) // show workspace cover
                    } else {
                        viewModel.workflowBoard?.let { template ->
                            showCover(template)
                        }
                    }
                } else {
                    viewModel.workflowBoard?.let {
                        showBanner(it)
                        showCover(it)
                    }
                }

                setCreator(viewModel.getCreatorId())
                setTopic(viewModel.getTopic())
            }

            // Header members arrive asynchronously through this LiveData after
            // loadHeaderMembersData runs below.
            viewModel.getHeaderMembersData().observe(viewLifecycleOwner) {
                projectHeader?.updateMembers(it)
            }

            viewModel.loadHeaderMembersData()
        }
    }
}
