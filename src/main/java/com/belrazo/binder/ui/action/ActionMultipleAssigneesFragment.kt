package com.belrazo.binder.ui.action

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import app.contact.ContactInfo
import app.dialog.AlertDialogBuilder
import app.filerequest.FileRequestViewModel
import app.media2.DisplayNames
import app.model2.BoardCollaborator
import app.model2.User
import app.model2.WorkflowRole
import app.reminder.NewTodoViewModel
import app.page.BaseFragment
import app.res.R
import app.workflow.AssigneeType
import app.workflow.StepWrapper
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import parcel.ParcelUtils

/**
 * Lets the user build a list of assignees for the action, in order: any number, a to-do's one. Each pick is
 * added as one assignee of the view model (for a file request, under the role it is choosing);
 * Next builds the action's steps from them and opens the preview.
 */
class ActionMultipleAssigneesFragment : BaseFragment() {
    companion object {
        val TAG: String = ActionMultipleAssigneesFragment::class.java.simpleName

        /** The view model is set on the field; the editors hand over their own. */
        fun newInstance(vm: ActionViewModel<*>): ActionMultipleAssigneesFragment {
            val f = ActionMultipleAssigneesFragment()
            f.viewModel = vm
            return f
        }

        private const val MENU_NEXT = 832
    }

    lateinit var viewModel: ActionViewModel<*>
    private lateinit var listView: RecyclerView

    private val pickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPickerResult(result)
        }

    /** The assignees of the role being chosen: all of them, or a file request's current role. */
    private fun roleAssignees(): List<StepWrapper> {
        val vm = viewModel
        return if (vm is FileRequestViewModel) vm.assignees.filter { it.assigneeType == vm.role } else vm.assignees
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_multiple_assignees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        listView = view.findViewById<RecyclerView>(R.id.multiple_assignees_list)!!
        listView.layoutManager = FixedLinearLayoutManager(requireContext())
        listView.adapter = AssigneeAdapter()
        view.findViewById<View>(R.id.multiple_assignees_add)!!.setOnClickListener { startPicker() }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // the page under this one filled the menu with its own Next: only this page's is shown
        menu.clear()
        menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, R.string.Oi).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_NEXT) {
            return super.onOptionsItemSelected(item)
        }
        if (roleAssignees().isEmpty()) {
            AlertDialogBuilder(requireContext()).setMessage(R.string.Ir)
                .setPositiveButton(R.string.W6, null)
                .show()
            return true
        }
        val vm = viewModel
        if (vm is TransactionViewModel) {
            vm.initActionData()
        }
        // The preview goes into the container this screen lives in, on top of it.
        val containerId = (requireView().parent as View).id
        parentFragmentManager.beginTransaction()
            .add(containerId, ActionPreviewFragment.create(vm), "action_preview_fragment")
            .addToBackStack(null)
            .commit()
        return true
    }

    private fun startPicker() {
        // A target binder is required here. A null value throws before the picker opens.
        val binder = viewModel.targetBinder!!
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val extras = Bundle()
        extras.putInt("invite_type", 28)
        extras.putBoolean("is_role_support", viewModel.canCommitWorkflow())
        extras.putBoolean("is_role_enable", viewModel.isActionAllowed())
        extras.putBoolean("is_create_edit", true)
        extras.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binder)))
        intent.putExtras(extras)
        pickerLauncher.launch(intent)
    }

    private fun onPickerResult(result: ActivityResult?) {
        val data = result?.data
        if (result == null || result.resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        val contact = data.getParcelableExtra<ContactInfo<*>>("contact") ?: return
        var user = contact.item as? User ?: return
        if (data.getBooleanExtra("is_board_member", false)) {
            user = BoardCollaborator(user.objectId, user.id)
        }
        // The same user is not added twice.
        if (viewModel.assignees.any { it.assignee == user }) {
            return
        }
        val vm = viewModel
        // a to-do keeps one assignee: a new pick takes the place of the one before
        if (vm is NewTodoViewModel) {
            vm.assignees.clear()
        }
        val type = if (vm is FileRequestViewModel) vm.role else AssigneeType.NORMAL
        vm.assignees.add(StepWrapper(null, user, type))
        listView.adapter!!.notifyDataSetChanged()
    }

    private inner class AssigneeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.multiple_assignees_name)!!
        val removeView: View = itemView.findViewById(R.id.multiple_assignees_remove)!!
    }

    private inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeHolder>() {
        override fun getItemCount(): Int = roleAssignees().size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeHolder {
            val v = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_action_multiple_assignee, parent, false)
            return AssigneeHolder(v)
        }

        override fun onBindViewHolder(holder: AssigneeHolder, position: Int) {
            val wrapper = roleAssignees()[position]
            val user = wrapper.assignee
            holder.nameView.text = when (user) {
                null -> getString(R.string.ho)
                is WorkflowRole -> user.roleLabel
                else -> DisplayNames.userFullName(user)
            }
            holder.removeView.setOnClickListener {
                viewModel.assignees.remove(wrapper)
                notifyDataSetChanged()
            }
        }
    }
}
