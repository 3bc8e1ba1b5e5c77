package com.belrazo.binder.ui.freemium.memberlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.binder.share.BinderShareViewModel
import app.contact.ContactInfo
import app.media2.DisplayNames
import app.media2.ErrorDialogUtil
import app.model2.Entity
import app.model2.GroupMember
import app.model2.Team
import app.model2.User
import app.model2.WorkflowRole
import app.interactor.ResultCallback
import app.page.BaseFragment
import app.res.R
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import contract.StartIntentSenderForResultContract
import app.dialog.AlertDialogBuilder

/**
 * Lists the workflow roles that are still unassigned and lets the user pick a user or team for
 * each row. A pick is checked against the member limit before it is stored, and Done sends all
 * picks through the shared view model.
 */
class RoleAssignFragment : BaseFragment() {

    /**
     * The view model is shared with the hosting activity. It supplies the current members, the
     * unassigned roles, per-user roles and the submit status, and it performs team loading and
     * role assignment.
     */
    private val viewModel: BinderShareViewModel by activityViewModels()

    /**
     * Maps a team id to the user ids of its members. Entries are filled from loadTeamMembers so
     * that a team picked again is not fetched a second time.
     */
    private val teamMembers = LinkedHashMap<String, List<String>>()

    /**
     * Holds the role whose row was tapped. It is set before the picker launches and read when the
     * result returns. Because it is a plain field and not saved state, it is null after the
     * fragment is recreated.
     */
    private var selectedRole: WorkflowRole? = null

    private lateinit var actionProgress: View

    private lateinit var actionButton: Button

    private lateinit var progress: ProgressBar

    private lateinit var assignmentsAdapter: AssignmentsAdapter

    /**
     * Property initialization registers the launcher while the fragment is constructed, which is
     * before it is created, as the result API requires.
     */
    private val selectUserLauncher = registerForActivityResult(StartIntentSenderForResultContract()) {
        this@RoleAssignFragment.onSelectUserResult(it)
    }

    private val roleSelectListener = object : RoleSelectListener {
        override fun onRoleSelected(role: WorkflowRole) {
            // The picker intent's extras are passed to SelectUserActivity as they are.
            // selectedRole is stored before launch so that onSelectUserResult knows which row to
            // fill.
            val i = Intent(context, SelectUserActivity::class.java)
            i.putExtra("title", getString(R.string.ms_select_member))
            i.putExtra("invite_type", 25)
            i.putExtra("contact_type", 15)
            i.putExtra("arg_contains_myself", true)
            i.putExtra("is_show_invite_user_in_contacts_list", true)
            selectedRole = role
            selectUserLauncher.launch(i)
        }
    }

    /**
     * Counts the distinct user ids that would be involved if selectedUserOrTeam went to
     * selectedRole. Example: members {a,b}, role X already holds user c, and the new pick is team
     * T with cached [b,d]; the union is {a,b,c,d}, so the count is 4. The count works on a copy of
     * the map, so the real assignments stay unchanged, and it requires selectedRole to be
     * non-null.
     */
    private fun countSelectedMembers(selectedUserOrTeam: Entity): Int {
        val set = viewModel.members.map { it.userId }.toMutableSet()
        val assignments = assignmentsAdapter.assignments.toMutableMap()
        assignments[selectedRole!!] = selectedUserOrTeam

        for (obj in assignments.values.toList()) {
            when (obj) {
                is Team -> set.addAll(teamMembers[obj.teamId] ?: emptyList())
                is User -> set.add(obj.userId)
                else -> {
                }
            }
        }

        return set.size
    }

    private fun onNavigationClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onActionClick(view: View) {
        // Splits the assignments by role name into user ids and team ids. Rows that are still null
        // are skipped, and nothing is sent when both maps are empty. The outcome arrives through
        // inviteRoleStatus.
        val userRoles = LinkedHashMap<String, String>()
        val teamRoles = LinkedHashMap<String, String>()
        for ((role, obj) in assignmentsAdapter.assignments) {
            when (obj) {
                is Team -> teamRoles[role.roleName] = obj.teamId
                is User -> userRoles[role.roleName] = obj.userId
                else -> {
                }
            }
        }

        if (!userRoles.isEmpty() || !teamRoles.isEmpty()) {
            viewModel.assignRoles(userRoles, teamRoles)
        }
    }

    private fun assignUserOrTeam(userOrTeam: Entity) {
        // A limit below 1 never blocks. With limit 5, a count of 6 shows the limit dialog and
        // leaves the row unchanged, while a count of 5 assigns.
        val limit = ErrorDialogUtil.memberLimit()
        val count = countSelectedMembers(userOrTeam)
        // limits below 1 are not enforced
        if (limit >= 1 && limit < count) {
            ErrorDialogUtil.showLimitDialog(requireContext(), count, limit, 0)
        } else if (assignmentsAdapter.assignUser(selectedRole!!, userOrTeam)) {
            if (userOrTeam is User) {
                // The guest dialog appears only when the picked user is already a member of this
                // board and that member came in through a team.
                val boardMember = viewModel.members.find { it.userId == userOrTeam.userId }
                if (boardMember != null && boardMember.isFromTeam) {
                    DialogUtils.showGuestDialog(requireContext(), userOrTeam.isGuestUser)
                }
            }

            updateActionButtonEnabled()
        }

        // The role is cleared on every path through this method, including when the limit refuses
        // the pick.
        selectedRole = null
    }

    private fun onSelectUserResult(result: ActivityResult) {
        // A cancelled picker returns here and leaves selectedRole set; the next row tap overwrites
        // it.
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }

        val contactInfo = result.data?.getParcelableExtra<ContactInfo<*>>("arg_contact_info")
        if (selectedRole == null) {
            return
        }

        // A missing extra or item returns without clearing selectedRole.
        val userOrTeam = contactInfo?.item ?: return
        if (userOrTeam is Team) {
            // This check runs only for teams. The lookup is keyed by the selected role's userId,
            // and when an entry exists and canAssign() is false, the pick is refused with a
            // dialog.
            val userRole = viewModel.userRoles[selectedRole!!.userId]
            if (userRole != null && !userRole.canAssign()) {
                showClientGroupDialog(userOrTeam.isClientGroup)
                selectedRole = null
                return
            }

            // A cached team skips the load and goes straight to the limit check.
            if (teamMembers.containsKey(userOrTeam.teamId)) {
                assignUserOrTeam(userOrTeam)
                return
            }

            progress.visibility = View.VISIBLE

            viewModel.loadTeamMembers(userOrTeam, object : ResultCallback<List<GroupMember>> {
                override fun onSuccess(membres: List<GroupMember>) {
                    progress.visibility = View.GONE

                    // The cache is filled before assigning because countSelectedMembers reads
                    // teamMembers to count this team's members.
                    teamMembers[userOrTeam.teamId] = membres.map { it.userId }

                    assignUserOrTeam(userOrTeam)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    progress.visibility = View.GONE
                    // context?.let skips the dialog when the callback arrives after the fragment
                    // is detached.
                    context?.let { DialogUtils.showErrorDialog(it) }
                    selectedRole = null
                }
            })
        } else if (userOrTeam is User) {
            assignUserOrTeam(userOrTeam)
        } else {
            // Any entity that is neither a team nor a user is ignored.
            selectedRole = null
        }
    }

    private fun showClientGroupDialog(isClientGroup: Boolean) {
        AlertDialogBuilder(requireContext())
                .setTitle(R.string.ms_unassignable_title)
                .setMessage(if (isClientGroup) R.string.ms_unassignable_external_group_message else R.string.ms_unassignable_member_message)
                .setNegativeButton(R.string.c_right_ok, null)
                .show()
    }

    private fun updateActionButtonEnabled() {
        // The button is enabled once any row holds a non-null entity.
        val enabled = assignmentsAdapter.assignments.values.find { it != null } != null
        actionButton.isEnabled = enabled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ms_fragment_role_assignment, container, false)

        // The adapter is built here, so every method that touches assignmentsAdapter depends on
        // onCreateView having run.
        assignmentsAdapter = AssignmentsAdapter(requireActivity(), roleSelectListener)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener { this.onNavigationClick(it) }

        // The Done button and its progress bar live in the action view of a toolbar menu item. The
        // button starts disabled until some row is assigned.
        val actionView = toolbar.menu.findItem(R.id.action_button).actionView!!
        val button = actionView.findViewById<Button>(R.id.button)!!
        button.setText(R.string.c_right_done)
        button.setOnClickListener { this.onActionClick(it) }
        button.isEnabled = false
        actionButton = button

        actionProgress = actionView.findViewById<View>(R.id.progressBar_action)!!
        progress = view.findViewById<ProgressBar>(R.id.cpi_progress)!!

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        recyclerView.adapter = assignmentsAdapter

        // Each emission rebuilds the rows. Picks are kept for roles that are still present and
        // dropped for the rest, so the button state is recomputed afterwards.
        viewModel.unassignedRoles.observe(viewLifecycleOwner) {
            val roles = it.map { it.role }
            assignmentsAdapter.updateRoles(roles)
            updateActionButtonEnabled()
        }

        // Every status first resets to button shown and spinner hidden, and then the branch
        // adjusts. 100 swaps in the spinner, 200 leaves the screen, 312 and 313 show their own
        // dialogs, 0 keeps the reset state, and any other value shows a generic error.
        viewModel.inviteRoleStatus.observe(viewLifecycleOwner) { status ->
            actionProgress.visibility = View.GONE
            actionButton.visibility = View.VISIBLE

            when (status) {
                0 -> {
                }

                100 -> {
                    actionProgress.visibility = View.VISIBLE
                    actionButton.visibility = View.GONE
                }

                200 -> {
                    requireActivity().onBackPressed()
                }

                312 -> {
                    ErrorDialogUtil.showUpgradeDialog(requireContext())
                }

                313 -> {
                    DialogUtils.actionIgnoreMessageDialog(requireContext(), null)
                }

                else -> {
                    DialogUtils.showErrorDialog(requireContext())
                }
            }
        }

        return view
    }

    /**
     * Rows come from an insertion-ordered map from role to entity, so a row's position is its
     * index in iteration order. A null value means unassigned.
     */
    private class AssignmentsAdapter(private val context: Context, private val listener: RoleSelectListener) : RecyclerView.Adapter<AssignmentViewHolder>() {

        val assignments = LinkedHashMap<WorkflowRole, Entity?>()

        override fun getItemCount(): Int {
            return assignments.size
        }

        override fun onBindViewHolder(holder: AssignmentViewHolder, position: Int) {
            // elementAt walks the entries, so each bind is linear in the number of roles.
            val (key, value1) = assignments.entries.elementAt(position)

            holder.roleName.text = key.displayName

            if (value1 == null) {
                holder.externalBadge.visibility = View.GONE
                holder.teamBadge.visibility = View.GONE
                holder.userName.setText(R.string.ms_action_assign)
                // Holders are recycled, so badge visibility and text style are set in every
                // branch. Otherwise a row that once showed an assignment would keep that look.
                TextViewCompat.setTextAppearance(holder.userName, R.style.MS_P2_Blue_600)
            } else {
                if (value1 is User) {
                    holder.externalBadge.visibility = if (value1.isGuestUser) View.VISIBLE else View.GONE
                    holder.teamBadge.visibility = View.GONE
                    holder.userName.text = DisplayNames.userFullName(value1)
                } else if (value1 is Team) {
                    holder.externalBadge.visibility = if (value1.isClientGroup) View.VISIBLE else View.GONE
                    holder.teamBadge.visibility = View.VISIBLE
                    // The listener is set on every bind so that a recycled holder opens the team
                    // it currently shows.
                    holder.teamBadge.setOnClickListener { v -> onTeamMembersClick(value1, v) }
                    holder.userName.text = value1.teamName
                }

                TextViewCompat.setTextAppearance(holder.userName, R.style.MS_P2_Black_900)
            }

            // The divider is hidden only on the last row.
            holder.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
            holder.selectView.setOnClickListener { v -> onRoleClick(key, v) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssignmentViewHolder {
            return AssignmentViewHolder(parent)
        }

        fun assignUser(role: WorkflowRole, user: Entity): Boolean {
            // Only a role that is already a key is replaced, so this method never adds rows. It
            // returns false when the role is absent.
            val index = assignments.entries.indexOfFirst { it.key == role }
            if (index >= 0) {
                assignments[role] = user
                notifyItemChanged(index)
                return true
            }

            return false
        }

        fun updateRoles(roles: List<WorkflowRole>) {
            // Capacity is at least 16; for example, 3 roles still give 16. The new map follows the
            // order of the incoming list and carries over any existing pick.
            val roleMaps = LinkedHashMap<WorkflowRole, Entity?>(roles.size.coerceAtLeast(16))
            for (role in roles) {
                roleMaps[role] = assignments[role]
            }

            assignments.clear()
            assignments.putAll(roleMaps)

            // A full refresh is used because rows may have been added, removed or reordered.
            notifyDataSetChanged()
        }

        private fun onTeamMembersClick(userOrTeam: Team, view: View) {
            context.startActivity(TeamMemberListActivity.createIntent(context, userOrTeam))
        }

        private fun onRoleClick(role: WorkflowRole, view: View) {
            listener.onRoleSelected(role)
        }
    }

    private class AssignmentViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ms_item_board_role_assignment, parent, false)) {
        val roleName: TextView = itemView.findViewById(R.id.tv_role_name)!!
        val selectView: View = itemView.findViewById(R.id.cl_select)!!
        val externalBadge: View = itemView.findViewById(R.id.iv_external_badge)!!
        val userName: TextView = itemView.findViewById(R.id.tv_user_name)!!
        val teamBadge: View = itemView.findViewById(R.id.siv_team_badge)!!
        val divider: View = itemView.findViewById(R.id.divider)!!
    }

    private interface RoleSelectListener {
        fun onRoleSelected(role: WorkflowRole)
    }

    companion object {

        /**
         * Takes no arguments because the fragment reads nothing from its arguments bundle.
         */
        fun createFragment(): RoleAssignFragment {
            return RoleAssignFragment()
        }
    }
}
