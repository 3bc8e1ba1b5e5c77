/*
 * Runs one step of a create flow, in which the user assigns a contact or team to each role and
 * builds a list of viewers before moving on. Role keys come from the activity-scoped
 * CreateFlowViewModel's workflowVariables, and the role picks are stored in its assignedRoles map.
 * Viewers live in a ViewersAdapter and are copied into viewModel.roleList. Picking happens in
 * other activities started through two result launchers, whose results flow into
 * handleSelectedUser and handleSelectViewers, which update the view model and the lists. goNext
 * checks the roles and viewers before pushing AddDetailsFragment, and every lateinit field is set
 * in onViewCreated, so all handlers depend on that having run.
 */
package com.belrazo.binder.ui.mitalio

import app.dialog.AlertDialogBuilder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mitalio.CreateFlowViewModel
import app.interactor.MyProfileInteractorImpl
import app.invite.InviteContactsAdapter
import app.contact.ContactInfo
import app.media2.DisplayNames
import app.model2.Team
import app.model2.User
import app.page.BaseFragment
import parcel.ParcelUtils
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log

/**
 * Fragment to Assign Roles
 */
class AssignRolesFragment : BaseFragment() {
    /**
     * Both factories return a new instance with no arguments; newInstance only delegates to
     * createFragment.
     */
    companion object {
        fun createFragment(): Fragment {
            return AssignRolesFragment()
        }

        fun newInstance(): Fragment = createFragment()
    }

    /**
     * Scoped to the host activity in onViewCreated, so role picks and viewers outlive this
     * fragment's view and are shared with other fragments of the same activity.
     */
    private lateinit var viewModel: CreateFlowViewModel

    /**
     * These views and adapters are assigned in onViewCreated; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rvRoles: RecyclerView
    private lateinit var rvViewers: RecyclerView
    private lateinit var addViewersLayout: ConstraintLayout
    private lateinit var noViewersContainer: View

    private lateinit var rolesAdapter: RolesAdapter
    private lateinit var viewersAdapter: InviteContactsAdapter

    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateNextMenu goes through safe
     * calls.
     */
    private var nextMenuItem: MenuItem? = null

    /**
     * Only onChanged is overridden, so the viewer and empty views are toggled again only on
     * whole-set change notifications from the adapter.
     */
    private val viewersObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateViewersVisibility()
        }
    }

    /**
     * If we have viewers, show the viewer list. Otherwise, show the empty view of viewer list
     */
    private fun updateViewersVisibility() {
        // Both flags come from the same count, so exactly one of the two views is shown: with 0
        // viewers the empty container appears, and with 3 the list does.
        rvViewers.isVisible = viewersAdapter.itemCount != 0
        noViewersContainer.isVisible = viewersAdapter.itemCount == 0
    }

    /**
     * Collects every viewer and every role holder, except the holder of ignoreRoleName, as
     * parcel-wrapped users or teams. Passing null keeps all roles. Items that are neither User nor
     * Team are dropped, and nothing is de-duplicated. For example, with 2 viewers and roles A and
     * B both assigned, a call for A returns 3 entries.
     */
    private fun buildInitialMembers(ignoreRoleName: String?): ArrayList<Parcelable> {
        val initialMembers = ArrayList<Parcelable>()
        // Add non-role members.
        for (contact in viewersAdapter.invitedContacts) {
            val obj = contact.item
            if (obj is User) {
                initialMembers.add(ParcelUtils.wrap(UserObjectVO.from(obj)))
            } else if (obj is Team) {
                initialMembers.add(ParcelUtils.wrap(UserTeamVO.from(obj)))
            }
        }
        // Add members from the other roles.
        for ((key, value) in viewModel.assignedRoles) {
            if (ignoreRoleName != key) {
                val obj = value.item
                if (obj is User) {
                    initialMembers.add(ParcelUtils.wrap(UserObjectVO.from(obj)))
                } else if (obj is Team) {
                    initialMembers.add(ParcelUtils.wrap(UserTeamVO.from(obj)))
                }
            }
        }

        return initialMembers
    }

    /**
     * Handle the result of item selection.
     * @param roleName  The role name
     * @param selectedUsers The contact info
     */
    private fun handleSelectedUser(roleName: String?, selectedUsers: ContactInfo<*>) {
        Log.d("AssignRolesFragment", "handleSelectUser: roleName=$roleName, selectedUsers=$selectedUsers")
        // A result without a role name changes nothing.
        if (roleName != null) {
            // The email rule applies only to a User pick; a Team passes. A user with a null or
            // empty email2 gets an alert and is not assigned.
            if (viewModel.isEmailRequiredRole(roleName)) {
                // Require Email for the selected user
                val user = selectedUsers.item as? User
                if (user != null && TextUtils.isEmpty(selectedUsers.email2)) {
                    DialogUtils.showEmailRequiredAlert(requireContext())
                    return
                }
            }

            // Assign the selected users to the role.
            viewModel.assignedRoles[roleName] = selectedUsers

            // The assignment above replaces any earlier holder of the role. The row's index is
            // then found by a linear scan of the differ's current list, and only that row is
            // rebound, so bind reads the new pick. The diff callback compares only key strings and
            // cannot notice the change itself.
            val list = rolesAdapter.differ.currentList
            var position = RecyclerView.NO_POSITION
            for ((i, name) in list.withIndex()) {
                if (TextUtils.equals(name, roleName)) {
                    position = i
                    break
                }
            }
            if (position != RecyclerView.NO_POSITION) {
                rolesAdapter.notifyItemChanged(position)
            }
        }
    }

    /**
     * Handle the result of new viewers added.
     * @param selectedViewers List of the new added viewers.
     */
    private fun handleSelectViewers(selectedViewers: List<ContactInfo<*>>?) {
        Log.d("AssignRolesFragment", "handleSelectViewers: ")
        // Null means the result had no data or no contacts extra, and it is ignored.
        if (selectedViewers != null) {
            // Add the new viewers
            viewersAdapter.addContacts(selectedViewers)
            // Mirrors the adapter's invited contacts into the view model, so onViewCreated can
            // restore the viewers after the view is recreated.
            viewModel.roleList = viewersAdapter.invitedContacts
        }
    }

    /**
     * Registered as property initializers, that is while the fragment is constructed, which meets
     * the Activity Result API rule that registration happens before the fragment is created.
     */
    private val selectUserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onSelectUserResult(result)
    }

    private val addViewersLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onSelectViewersResult(result)
    }

    /**
     * Action trigger when the result of user selection
     */
    private fun onSelectUserResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply must carry an intent and the contact extra; if either is missing,
            // the non-null assertions throw.
            val data = result.data!!
            val contactInfo: ContactInfo<*> = data.getParcelableExtra(
                "arg_contact_info"
            )!!
            // Carries back the role name that selectUser put on the request, which ties the reply
            // to its row.
            val roleName: String? = data.getStringExtra("role_name")
            handleSelectedUser(roleName, contactInfo)
        }
    }

    /**
     * Action trigger when the result of viewers selection
     */
    private fun onSelectViewersResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // On Android 13 and later the typed getter is used, and older versions use the generic
            // one. Either returns null when the extra is absent, and handleSelectViewers then
            // ignores it.
            handleSelectViewers(
                result.data?.let { data ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
                    } else {
                        data.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
                    }
                }
            )
        }
    }

    /**
     * Action trigger when clicking the next layout in the toolbar
     */
    private fun onNextClicked(view: View) {
        goNext()
    }

    /**
     * Action trigger when clicking the add viewers
     */
    private fun onAddViewersClicked(view: View) {
        performAddViewers()
    }

    /**
     * Show the viewer selection page
     */
    private fun performAddViewers() {
        Log.d("AssignRolesFragment", "performAddViewers: ")
        // Starts the viewer picker with the current viewers passed as already invited.
        val inviteContactsIntent = InviteActivity.newIntentWithType(
            context,
            viewersAdapter.invitedContacts,
            26
        )
        val roleUsers = ArrayList<UserObjectVO>()
        val roleTeams = ArrayList<UserTeamVO>()
        // Role holders are split by kind into users and teams, and each group is attached only
        // when it is non-empty.
        viewModel.assignedRoles.forEach { (_: String?, contactInfo: ContactInfo<*>) ->
            val obj = contactInfo.item
            if (obj is User) {
                roleUsers.add(UserObjectVO.from(obj))
            } else if (obj is Team) {
                roleTeams.add(UserTeamVO.from(obj))
            }
        }
        if (roleUsers.isNotEmpty()) {
            inviteContactsIntent.putExtra(
                "extra_invited_roles_viewers",
                ParcelUtils.wrap(roleUsers)
            )
        }
        if (roleTeams.isNotEmpty()) {
            inviteContactsIntent.putExtra(
                "extra_invited_roles_viewers_teams",
                ParcelUtils.wrap(roleTeams)
            )
        }
        inviteContactsIntent.putExtra("arg_contains_myself", true)
        inviteContactsIntent.putExtra("is_show_invite_user_in_contacts_list", true)
        // Null keeps every role's holder, so the picker's initial members are all current viewers
        // plus all role holders.
        val initialMembers = buildInitialMembers(null)
        if (initialMembers.isNotEmpty()) {
            inviteContactsIntent.putParcelableArrayListExtra(
                "initial_members",
                initialMembers
            )
        }

        // The reply arrives in onSelectViewersResult.
        addViewersLauncher.launch(inviteContactsIntent)
    }

    /**
     * Goto the next page which is the addDetailsFragment
     */
    private fun goNext() {
        // Check if there are unassigned roles and block moving next.
        if (viewModel.isRoleCountChanged()) {
            showNoAssignedRolesAlert()
            return
        }

        // If there is no owner, check if the viewer list is empty.
        if (!viewModel.hasOwnerRole()) {
            // Reached only when the role check passed. With no owner role and no pending viewers,
            // the alert offers to add the current member as a viewer, and its OK path calls goNext
            // again, which repeats both checks.
            if (!viewersAdapter.hasPendingContacts()) {
                showAutoAddedAsViewerAlert()
                return
            }
        }

        // Viewers are saved to the view model before leaving. The next fragment is added on top
        // rather than replacing this one, and it goes on the back stack, so Back returns here with
        // this view intact.
        viewModel.roleList = viewersAdapter.invitedContacts
        // Create the addDetailsFragment.
        AddDetailsFragment.newInstance().also { addDetailsFragment ->
            // Show the addDetailsFragment.
            parentFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, addDetailsFragment, "add_basic_info")
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Show the user slection page
     */
    private fun selectUser(name: String) {
        // The role name is echoed back in the result, and the role's fixed, team-assignable and
        // permission flags come from the view model. Initial members leave out this role's own
        // holder, but they include the viewers and the other roles' holders.
        Log.d("AssignRolesFragment", "selectUser: name=$name")
        val context = requireContext()
        // Neither the request type nor the other number is defined in this code.
        val selectUserIntent = SelectUserActivity.intentFactory.buildIntent(
            context,
            25,
            15
        )
        // Add additional flags
        selectUserIntent.putExtra("role_name", name)
        selectUserIntent.putExtra("arg_contains_myself", true)
        selectUserIntent.putExtra("is_show_invite_user_in_contacts_list", true)
        selectUserIntent.putExtra("arg_is_select_prepare_role",
            viewModel.isRoleFixed(name))
        selectUserIntent.putExtra("arg_role_can_assign_to_team",
            viewModel.isRoleEnabled(name))
        selectUserIntent.putExtra("contact_can_select_type",
            viewModel.getRolePermissions(name))

        val roleUsers = ArrayList<UserObjectVO>()
        val roleTeams = ArrayList<UserTeamVO>()
        // Unlike performAddViewers, this splits the viewers, not the role holders, into the user
        // and team extras.
        viewersAdapter.invitedContacts.forEach { contactInfo: ContactInfo<*> ->
            val obj = contactInfo.item
            if (obj is User) {
                roleUsers.add(UserObjectVO.from(obj))
            } else if (obj is Team) {
                roleTeams.add(UserTeamVO.from(obj))
            }
        }
        if (roleUsers.isNotEmpty()) {
            selectUserIntent.putExtra(
                "extra_invited_roles_viewers",
                ParcelUtils.wrap(roleUsers)
            )
        }
        if (roleTeams.isNotEmpty()) {
            selectUserIntent.putExtra(
                "extra_invited_roles_viewers_teams",
                ParcelUtils.wrap(roleTeams)
            )
        }
        val initialMembers = buildInitialMembers(name)
        if (initialMembers.isNotEmpty()) {
            selectUserIntent.putParcelableArrayListExtra(
                "initial_members",
                initialMembers
            )
        }

        // The reply arrives in onSelectUserResult.
        selectUserLauncher.launch(selectUserIntent)
    }

    /**
     * The dialog cannot be dismissed by Back or by an outside tap. Cancel only closes it and
     * leaves the user on this page, while OK runs addSelfAsViewer.
     */
    private fun showAutoAddedAsViewerAlert() {
        Log.d("AssignRolesFragment", "showAutoAddedAsViewerAlert: ")
        // Show alert dialog
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.no_viewer_alert_title)
            .setMessage(R.string.no_viewer_alert_message)
            .setPositiveButton(R.string.ok, this@AssignRolesFragment::addSelfAsViewer)
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .show()
    }

    /**
     * Action trigger when click the OK button of the alert dialog
     */
    private fun addSelfAsViewer(dialog: DialogInterface, which: Int) {
        // Add myself as viewer
        val myInfo = MyProfileInteractorImpl.getInstance().currentMember
        val contactInfo = ContactInfo(myInfo)
        viewersAdapter.addContacts(listOf(contactInfo))
        // Runs goNext on a later pass of the current thread's looper, after the dialog's click
        // callback has returned. The looper assertion relies on this callback running on a thread
        // with a looper.
        Handler(Looper.myLooper()!!).post { continueNextAfterAdd() }
    }

    private fun continueNextAfterAdd() {
        goNext()
    }

    private fun showNoAssignedRolesAlert() {
        Log.d("AssignRolesFragment", "showNoAssignedRolesAlert: ")
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.no_assigned_roles_alert_title)
            .setMessage(R.string.no_assigned_roles_alert_message)
            .setNegativeButton(R.string.got_it, null)
            .show()
    }

    private fun updateNextMenu(enabled: Boolean) {
        Log.d("AssignRolesFragment", "updateNextMenu: enabled=$enabled")
        // Enables the action view button, not the MenuItem itself, and does nothing before the
        // menu exists.
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items already in the menu, so only this fragment's Next action is shown.
        menu.clear()

        // Add the "Next" action
        nextMenuItem =
            menu.add(Menu.NONE, 1000, Menu.NONE, R.string.Next)?.also { menuItem ->
                val nextMenuButton = MenuButton(requireContext())
                nextMenuButton.text = getString(R.string.Next)
                nextMenuButton.setOnClickListener(this@AssignRolesFragment::onNextClicked)

                menuItem.actionView = nextMenuButton
            }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        updateNextMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_assign_roles, container, false)
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated. A fresh adapter is built on each view
        // creation, so the old one must stop calling back into this fragment.
        viewersAdapter.unregisterAdapterDataObserver(viewersObserver)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Check for Event outside current context
        if (item.groupId != 0) return super.onOptionsItemSelected(item)

        // Check for Event inside current context
        // Handle item selection
        when (item.itemId) {
            1000 -> goNext()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        super.setHasOptionsMenu(true)

        // Activity scope means a recreated view finds the same role map and viewer list.
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]

        // Setup UI
        view.findViewById<Button>(R.id.addViewersBtn).setOnClickListener {
            onAddViewersClicked(it)
        }

        rvRoles = view.findViewById<RecyclerView>(R.id.rv_roles)!!
        rolesAdapter = RolesAdapter()
        with(rvRoles) {
            layoutManager = LinearLayoutManager(context)
            adapter = rolesAdapter
        }
        // Only the keys are submitted; their display labels are looked up in bind. AsyncListDiffer
        // applies the list later, so currentList can be briefly empty after this call.
        rolesAdapter.differ.submitList(viewModel.workflowVariables.keys.toList())

        addViewersLayout = view.findViewById<ConstraintLayout>(R.id.add_viewers_layout)!!
        rvViewers = view.findViewById<RecyclerView>(R.id.rv_viewers)!!
        rvViewers.layoutManager =
            FixedLinearLayoutManager(requireContext())
        val data = ArrayList<ContactInfo<*>>()
        // Starts empty and is refilled from the view model. That happens before the observer is
        // registered, so visibility is set explicitly at the end of this method.
        viewersAdapter = ViewersAdapter(
            requireContext(),
            data
        )
        viewModel.roleList?.let { roleList ->
            if (roleList.isNotEmpty()) {
                viewersAdapter.addContacts(roleList)
            }
        }
        viewersAdapter.registerAdapterDataObserver(viewersObserver)
        rvViewers.adapter = viewersAdapter

        // Must be assigned before updateViewersVisibility runs, because that method touches it.
        noViewersContainer = view.findViewById<View>(R.id.container_no_viewers)!!
        // Initial the UI status.
        updateViewersVisibility()
    }

    /**
     * Adapter for roles.
     */
    inner class RolesAdapter : RecyclerView.Adapter<RoleViewHolder>() {
        /**
         * Keys count as the same item and the same content only when the strings are equal, so
         * diffing never rebinds a row for an assignment change.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<String>() {
            override fun areContentsTheSame(
                oldItem: String,
                newItem: String
            ): Boolean {
                return TextUtils.equals(oldItem, newItem)
            }

            override fun areItemsTheSame(
                oldItem: String,
                newItem: String
            ): Boolean {
                return oldItem == newItem
            }
        }

        val differ = AsyncListDiffer(this, diffCallback)

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            val roleKey: String = differ.currentList[position]
            // Every row except the last gets a divider.
            holder.bind(roleKey, position != itemCount - 1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(
                R.layout.item_role,
                parent,
                false
            )
            return RoleViewHolder(view)
        }
    }

    /**
     * View Holder for role.
     */
    inner class RoleViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The item layout must contain all these ids, or the non-null assertions throw when the
         * holder is created.
         */
        private val roleNameView: AppCompatTextView = itemView.findViewById(R.id.tv_role_name)!!
        private val selectLayout: View = itemView.findViewById(R.id.layout_select)!!
        private val userNameView: TextView = itemView.findViewById(R.id.tv_user_name)!!
        private val externalBadge: View = itemView.findViewById(R.id.iv_external_badge)!!
        private val teamIndicator: View = itemView.findViewById(R.id.team_indicator)!!
        private val divider: View = itemView.findViewById(R.id.divider)!!

        init {
            // Set once per holder. The role is read from the tag that bind sets, so a recycled
            // holder always opens the picker for the role it currently shows.
            selectLayout.setOnClickListener(this::onSelectLayoutClicked)
        }

        /**
         * Action trigger when user click on role layout
         */
        private fun onSelectLayoutClicked(view: View) {
            val roleName = view.tag as String
            selectUser(roleName)
        }

        /**
         * Action trigger when user click the Team indicator
         */
        private fun onTeamIndicatorClicked(obj: Any?, view: View) {
            val intent = TeamMemberListActivity.createIntent(
                requireContext(),
                obj as Team
            )
            startActivity(intent)
        }

        /**
         * Init the UI for a specified role
         */
        fun bind(roleName: String, hasDivider: Boolean) {
            // Set the tag for click action.
            selectLayout.tag = roleName

            // Show the assigned role users.
            val contactInfo = viewModel.assignedRoles[roleName]
            val obj = contactInfo?.item
            // A team shows its name, its external badge and a tappable indicator that opens its
            // member list. A user shows a full name and a guest badge. No pick shows the Add text.
            // The indicator is hidden for anything other than a team, so its old listener cannot
            // fire.
            when (obj) {
                is Team -> {
                    userNameView.text = obj.name
                    externalBadge.isVisible = obj.isExternal
                    teamIndicator.visibility = View.VISIBLE
                    teamIndicator.setOnClickListener { v -> onTeamIndicatorClicked(obj, v) }
                }
                is User -> {
                    userNameView.text = DisplayNames.getFullName(obj)
                    externalBadge.isVisible = obj.isGuestUser
                    teamIndicator.visibility = View.GONE
                }
                null -> {
                    userNameView.text = getString(R.string.add)
                    externalBadge.isVisible = false
                    teamIndicator.visibility = View.GONE
                }
            }
            // Picked rows use the default text style and the Add placeholder uses the tips style.
            // The role label below is the workflowVariables value for the key, or empty when it is
            // missing.
            TextViewCompat.setTextAppearance(
                userNameView,
                if (obj != null) R.style.Text_Default else R.style.Text_Tips
            )

            // Show the role name.
            roleNameView.text = viewModel.workflowVariables[roleName] ?: ""

            divider.isVisible = hasDivider
        }
    }

    /**
     * Adapter for viewers list.
     */
    inner class ViewersAdapter(context: Context, data: List<ContactInfo<*>>) :
        InviteContactsAdapter(context, data) {

        init {
            // Turns off the inviting behavior on every instance of this adapter.
            setInviteEnabled(false)
        }

        override fun getItemCount(): Int {
            // A null contact list counts as empty, so the visibility logic sees 0.
            return if (contacts == null) 0 else contacts.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val info: ContactInfo<*> = contacts[position]
            if (holder is InviteContactsAdapter.ContactHolder) {
                // Only ContactHolder rows are bound, and each gets a divider except the last.
                holder.bindContact(info, position, position != itemCount - 1)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(
                R.layout.layout_invitee_list_header,
                parent, false
            )
            // Every row uses the invitee header layout with the holder's flag set to true and an
            // empty string resource.
            return ContactHolder(view, true, R.string.empty_string)
        }
    }
}
