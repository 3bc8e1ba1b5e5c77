/*
 * Lets the user choose one assignee per role slot for an action and then moves on to that action's
 * next screen. The chosen users live in the `assignees` array, which has one or two slots and is
 * seeded from `viewModel.attachments`; `RoleAdapter` shows one row per slot. Tapping a row records
 * `selectedPosition` and launches `ReassignMemberActivity`, and `onPickerResult` writes the picked
 * user into that slot after its checks. The Next menu item checks the slots, rebuilds
 * `viewModel.attachments` from them and pushes an inputs or preview fragment onto the back stack.
 * `viewModel` must be set, as `newInstance` does, before `onViewCreated` runs.
 */
package com.belrazo.binder.ui.action

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import theme.ColorUtils
import app.dialog.AlertDialogBuilder
import app.integration.IntegrationInputsFragment
import app.integration.IntegrationViewModel
import app.integration.JumioInputsFragment
import app.integration.JumioViewModel
import parcel.ParcelUtils
import app.ui.acknowledgement.AcknowledgementViewModel
import app.contact.ContactInfo
import app.filerequest.FileRequestViewModel
import app.media2.BinderActionUtil
import app.media2.DisplayNames
import app.meet.MeetRequestInputsFragment
import app.meet.MeetRequestViewModel
import app.model2.BoardCollaborator
import app.model2.User
import app.model2.WorkflowRole
import app.page.BaseFragment
import app.reminder.NewTodoViewModel
import app.res.R
import app.util.AppLifecycle
import com.belrazo.binder.ui.pageview.sign.ESignViewModel
import app.workflow.StepWrapper
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.capitalizeSentence

class ActionAssigneesFragment : BaseFragment() {
    companion object {
        val TAG: String = ActionAssigneesFragment::class.java.simpleName

        /**
         * The view model is assigned straight onto the new instance rather than passed through
         * arguments, because `viewModel` is a lateinit property that `onViewCreated` reads at
         * once.
         */
        fun newInstance(vm: ActionViewModel<*>): ActionAssigneesFragment {
            val f = ActionAssigneesFragment()
            f.viewModel = vm
            return f
        }
    }

    private lateinit var errorView: View
    private lateinit var roleRecyclerView: RecyclerView
    /**
     * One entry per role row; null means the slot has no assignee yet. The size is fixed in
     * `onViewCreated` and never changes afterwards.
     */
    private lateinit var assignees: Array<User?>

    /**
     * Slot index of the picker most recently launched; `buildReassignIntent` and `onPickerResult`
     * both read it, so it must be set before `startPicker`.
     */
    private var selectedPosition = 0
    lateinit var viewModel: ActionViewModel<*>
    private var nextMenuItem: MenuItem? = null

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * as the Activity Result API requires.
     */
    private val pickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPickerResult(result)
        }

    /**
     * True only for a `NewTodoViewModel` whose `completableControl` equals 10; this gates the
     * guest and owner restriction in both the Next handler and the picker result.
     */
    private fun isNewTodoRequired(): Boolean {
        return viewModel is NewTodoViewModel
                && (viewModel as NewTodoViewModel).completableControl == 10
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        val vm = viewModel
        val tvTitle = view.findViewById<TextView>(R.id.N)!!
        // The first matching view model type picks the title; any other type gets the default
        // string.
        val titleId = when (vm) {
            is ESignViewModel -> R.string.hv
            is AcknowledgementViewModel -> R.string.gv
            is FileRequestViewModel -> R.string.lv
            is NewFormViewModel -> R.string.LG
            is MeetRequestViewModel -> R.string.MG
            else -> R.string.iv
        }
        tvTitle.setText(titleId)

        errorView = view.findViewById<View>(R.id.E)!!
        roleRecyclerView = view.findViewById<RecyclerView>(R.id.M)!!
        roleRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        roleRecyclerView.adapter = RoleAdapter()

        // Two slots only when a file request also has reviewers, otherwise one; for example, a
        // `FileRequestViewModel` with `hasReviewers` false gets a single slot.
        val maximum = if (vm is FileRequestViewModel && vm.hasReviewers) 2 else 1
        assignees = arrayOfNulls(maximum)
        // Attachments with an assignee fill the slots in order, and any beyond `maximum` are
        // dropped. For example, three such attachments with one slot keep only the first, and a
        // single one with two slots leaves slot 1 null.
        viewModel.attachments.filter { it.assignee != null }
            .forEachIndexed { index, stepWrapper ->
                if (index < maximum) {
                    assignees[index] = stepWrapper.assignee
                }
            }

        // Child fragments already pushed from this screen are found by the same tags that
        // `onOptionsItemSelected` uses and given the current view model again.
        val fragPreview = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (fragPreview is ActionPreviewFragment) {
            fragPreview.viewModel = viewModel
        }
        // When no fragment has this tag the safe cast yields null, so the call is skipped and the
        // view model cast in its argument is not evaluated.
        val fragJumioInputs = parentFragmentManager.findFragmentByTag(JumioInputsFragment.TAG)
        (fragJumioInputs as? JumioInputsFragment)?.setViewModel(viewModel as JumioViewModel)
        val fragIntgInputs = parentFragmentManager.findFragmentByTag(IntegrationInputsFragment.TAG)
        (fragIntgInputs as? IntegrationInputsFragment)?.setViewModel(viewModel as IntegrationViewModel)
        val fragScheduler = parentFragmentManager.findFragmentByTag(MeetRequestInputsFragment.TAG)
        (fragScheduler as? MeetRequestInputsFragment)?.setViewModel(viewModel as MeetRequestViewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.N0, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first leaves Next as the only item in the menu.
        menu.clear()

        val groupId = 2022
        // This item id must match the 831 branch in `onOptionsItemSelected`.
        val nextitemId = 831
        val order = Menu.NONE
        val next = R.string.Oi

        val nextMenu = menu.add(groupId, nextitemId, order, next)
        nextMenuItem = nextMenu
        // `MenuItem.setContentDescription` exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextMenu.contentDescription = getString(R.string.O6)
        }
        nextMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // With a custom action view the menu does not route taps to `onOptionsItemSelected`, so
        // the button forwards them itself.
        val buttonNext = MenuButton(requireContext())
        buttonNext.setText(getString(next))
        buttonNext.setOnClickListener { view ->
            invokeOptionsItem(nextMenu, view)
        }
        nextMenu.actionView = buttonNext
    }

    /**
     * The view argument is not used; the item is dispatched as if it were chosen from the menu.
     */
    private fun invokeOptionsItem(item: MenuItem, view: View) {
        onOptionsItemSelected(item)
    }

    /**
     * Returns true at the first non-null slot the view model reports as being in a workflow; empty
     * slots are skipped, so all-null slots give false.
     */
    private fun isAssigneeInWorkflow(assignees: Array<User?>): Boolean {
        assignees.filterNotNull().forEach { u ->
            if (viewModel.isAssigneeInWorkflow(u)) {
                return true
            }
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            831 -> {
                // Check users
                var notAllSelected = assignees.any { it == null }
                // A restricted assignee only shows `errorView` here; the view is hidden again only
                // in `onPickerResult`, once no slot is restricted.
                val isRestricted = isAssigneeInWorkflow(assignees)
                if (isRestricted) {
                    errorView.visibility = View.VISIBLE
                }
                if (isNewTodoRequired()) {
                    // Because `&&` binds tighter than `||`, this reads as: slot 0 is a guest, or
                    // slot 0 is a BoardCollaborator that is an owner and whose permissions are
                    // also owner. Either case shows an alert and stops before the empty-slot
                    // check.
                    if ((assignees[0] != null && assignees[0]?.isGuestUser == true) ||
                        assignees[0] is BoardCollaborator &&
                        (assignees[0] as BoardCollaborator).isOwner &&
                        (assignees[0] as BoardCollaborator).permissions.isOwner
                    ) {
                        DialogUtils.showAssigneeNotAllowedAlert(requireContext())
                        return true
                    }
                }
                // If any slot is empty, only the alert is shown; if an assignee is restricted,
                // only the error view shows. In both cases the attachments stay unchanged.
                if (notAllSelected) {
                    val str = getString(R.string.Sn)
                    AlertDialogBuilder(requireContext()).setTitle(str.capitalizeSentence())
                        .setMessage(R.string.Ir)
                        .setPositiveButton(R.string.W6, null)
                        .show()
                } else if (!isRestricted) {
                    // Attachments are replaced by one `StepWrapper` per assignee in slot order, so
                    // a second slot becomes the second attachment.
                    viewModel.attachments.clear()
                    assignees.filterNotNull().forEach {
                        viewModel.attachments.add(StepWrapper(null, it))
                    }
                    // `initActionData` runs after the attachments are rebuilt, so it sees the new
                    // assignees.
                    if (viewModel is TransactionViewModel) {
                        val vm = viewModel as TransactionViewModel
                        vm.initActionData()
                    }
                    // Branches are tested top to bottom, so a view model matching several types
                    // takes the first one.
                    when (viewModel) {
                        is JumioViewModel -> {
                            // When `BinderActionUtil.checkDeletingStatus` returns true, no
                            // fragment is pushed and false is returned; the lambda passed to it
                            // finishes the activity.
                            if (confirmFinishAction()) {
                                return false
                            }
                            val vm = viewModel as JumioViewModel
                            val fragment = JumioInputsFragment.newInstance(vm)
                            // The fragment is added to the back stack, so Back returns to this
                            // screen; its tag is what `onViewCreated` looks up to reattach the
                            // view model.
                            parentFragmentManager.beginTransaction()
                                .add(
                                    R.id.Kc, fragment,
                                    JumioInputsFragment.TAG
                                ).addToBackStack(null).commit()
                        }

                        is IntegrationViewModel -> {
                            if (confirmFinishAction()) {
                                return false
                            }
                            val vm = viewModel as IntegrationViewModel
                            val fragment = IntegrationInputsFragment.newInstance(vm)
                            parentFragmentManager.beginTransaction()
                                .add(
                                    R.id.Kc, fragment,
                                    IntegrationInputsFragment.TAG
                                ).addToBackStack(null).commit()
                        }

                        is MeetRequestViewModel -> {
                            if (confirmFinishAction()) {
                                return false
                            }
                            val vm = viewModel as MeetRequestViewModel
                            val fragment = MeetRequestInputsFragment.newInstance(vm)
                            parentFragmentManager.beginTransaction()
                                .add(
                                    R.id.Kc,
                                    fragment,
                                    MeetRequestInputsFragment.TAG
                                )
                                .addToBackStack(null).commit()
                        }

                        else -> {
                            // Every other view model type goes to the preview, tagged
                            // "action_preview_fragment" so `onViewCreated` can find it again.
                            val preview = ActionPreviewFragment.create(viewModel)
                            parentFragmentManager.beginTransaction()
                                .add(R.id.Kc, preview, "action_preview_fragment")
                                .addToBackStack(null).commit()
                        }
                    }
                }
                // The Next tap counts as handled even when only an alert or the error view was
                // shown.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun confirmFinishAction(): Boolean {
        return BinderActionUtil.checkDeletingStatus(requireContext(), viewModel) {
            requireActivity().finish()
        }
    }

    /**
     * Binds each slot of `assignees` and reads `viewModel` at bind time, so `notifyItemChanged` is
     * enough to show a new pick.
     */
    inner class RoleAdapter : RecyclerView.Adapter<RoleViewHolder>() {
        override fun getItemCount(): Int {
            return assignees.size
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            // The divider is hidden on the last row only; with one slot, no divider shows.
            holder.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
            // default value
            holder.roleNameView.setText(R.string.q2)
            holder.promptView.visibility = View.GONE

            if (viewModel is FileRequestViewModel) {
                holder.promptView.visibility = View.VISIBLE
                when (position) {
                    0 -> {
                        holder.roleNameView.setText(R.string.Vt)
                        holder.promptView.setText(R.string.SB)
                    }
                    1 -> {
                        holder.roleNameView.setText(R.string.Ha)
                        holder.promptView.setText(R.string.TB)
                    }
                }
            }

            val profile = assignees[position]
            // The member record from the view model, looked up by userId, decides below whether
            // the row counts as disabled; it is null for an empty slot.
            val cm: User? = profile?.let { viewModel.findMember(it.userId) }
            // Filled and empty slots get different text styles.
            TextViewCompat.setTextAppearance(
                holder.userNameView, if (profile != null) R.style.Q2 else R.style.R2
            )
            // An empty slot shows placeholder text, a workflow role shows its label, and any other
            // user shows their full name.
            if (profile == null) {
                holder.userNameView.setText(R.string.ho)
            } else if (profile is WorkflowRole) {
                holder.userNameView.text = profile.roleLabel
            } else {
                holder.userNameView.text = DisplayNames.userFullName(profile)
            }
            // External users and team owners whose owner icon is enabled get the same badge image;
            // every other row hides it.
            if (AppLifecycle.isExternalUser(profile)) {
                holder.externalBadge.visibility = View.VISIBLE
                holder.externalBadge.setImageResource(R.drawable.W1)
            } else if (profile is BoardCollaborator && profile.isOwner && AppLifecycle.isTeamOwnerIconShown(
                    profile.permissions)) {
                holder.externalBadge.visibility = View.VISIBLE
                holder.externalBadge.setImageResource(R.drawable.W1)
            } else {
                holder.externalBadge.visibility = View.GONE
            }

            // Only team-owner collaborators show the team indicator, which opens the team's member
            // list; the listener is set again on every bind.
            if (profile is BoardCollaborator && profile.isOwner) {
                holder.teamIndicator.visibility = View.VISIBLE
                holder.teamIndicator.setOnClickListener { v ->
                    onAssigneeInfoClick(profile, v)
                }
            } else {
                holder.teamIndicator.visibility = View.GONE
            }

            // Both backgrounds must be `GradientDrawable` shapes in the row layout, or these casts
            // throw.
            val bk1 = holder.layoutSelect.background as GradientDrawable
            val bk2 = holder.teamIndicator.background as GradientDrawable
            // A row is usable unless its member is disabled or it is an owner collaborator whose
            // owner was deleted. An empty slot has a null `cm` and is not a collaborator, so it
            // stays usable.
            if (!(cm?.isDisabled == true || (profile is BoardCollaborator) &&
                        profile.isOwner && profile.isOwnerDeleted())
            ) {
                val bkColor = ColorUtils.getColor(holder.layoutSelect, R.attr.p)
                bk1.setColor(bkColor)
                bk2.setColor(bkColor)
                holder.userNameView.setTextColor(
                    ColorUtils.getColor(
                        holder.userNameView,
                        R.attr.h
                    )
                )

                // In the usable state, the whole row opens the picker and the reassign button is
                // hidden with its listener removed.
                holder.layoutSelect.setOnClickListener {
                    onRoleClick(position, it)
                }
                holder.reassignButton.visibility = View.GONE
                holder.reassignButton.setOnClickListener(null)
                holder.teamIndicator.isEnabled = true
                holder.externalBadge.alpha = 1.0f
            } else {
                val bkColor = Color.parseColor("#1F1F1F1F")
                bk1.setColor(bkColor)
                bk2.setColor(bkColor)
                holder.userNameView.setTextColor(
                    ColorUtils.getColor(
                        holder.userNameView,
                        R.attr.d
                    )
                )

                // In the disabled state, the row itself is not clickable; the reassign button
                // opens the picker for the same slot, the team indicator is disabled and the badge
                // is dimmed.
                holder.layoutSelect.setOnClickListener(null)
                holder.reassignButton.visibility = View.VISIBLE
                holder.reassignButton.setOnClickListener {
                    onSelectRoleClick(position, it)
                }
                holder.teamIndicator.isEnabled = false
                holder.externalBadge.alpha = 0.6f
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            val v =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.K6, parent, false)
            return RoleViewHolder(v)
        }

        /**
         * Both click paths do the same thing: they record the slot and then launch the picker for
         * it.
         */
        private fun onRoleClick(position: Int, view: View) {
            selectedPosition = position
            startPicker()
        }

        private fun onSelectRoleClick(position: Int, view: View) {
            selectedPosition = position
            startPicker()
        }

        /**
         * The cast holds because this listener is attached only when the profile is a
         * BoardCollaborator.
         */
        private fun onAssigneeInfoClick(profile: User, view: View) {
            val intent = TeamMemberListActivity.createIntent(
                requireContext(),
                (profile as BoardCollaborator).permissions
            )
            startActivity(intent)
        }
    }

    /**
     * Views are looked up once per holder; each `!!` fails at creation if the row layout lacks
     * that id.
     */
    inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val roleNameView: TextView = itemView.findViewById(R.id.fF)!!
        val layoutSelect: View = itemView.findViewById(R.id.Ek)!!
        val userNameView: TextView = itemView.findViewById(R.id.KG)!!
        val externalBadge: AppCompatImageView = itemView.findViewById(R.id.cg)!!
        val reassignButton: MaterialButton = itemView.findViewById(R.id.c4)!!
        val promptView: TextView = itemView.findViewById(R.id.HE)!!
        val divider: View = itemView.findViewById(R.id.Q8)!!
        val teamIndicator: ImageView = itemView.findViewById(R.id.qx)!!
    }

    private fun startPicker() {
        val intent = buildReassignIntent()
        pickerLauncher.launch(intent)
    }

    /**
     * Requires `viewModel.targetBinder` to be non-null. The extras pass the view model's role,
     * team and action flags and the binder, so the picker can offer matching choices.
     */
    private fun buildReassignIntent(): Intent {
        val binder = viewModel.targetBinder!!
        val assignee = assignees[selectedPosition]

        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val extras = Bundle()
        extras.putInt("invite_type", 28)
        extras.putBoolean("is_role_support", viewModel.canCommitWorkflow())
        extras.putBoolean("is_role_enable", viewModel.isActionAllowed())
        extras.putBoolean("is_team_support", viewModel.isSupportedType())
        extras.putBoolean("is_create_edit", true)
        // The current assignee is passed so the picker can mark it. A BoardCollaborator is sent by
        // identifier and any other user by userId.
        if (assignee != null) {
            if (assignee is BoardCollaborator) {
                extras.putString("current_assignee_user_id", assignee.identifier)
            } else {
                extras.putString("current_assignee_user_id", assignee.userId)
            }
        }
        extras.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binder)))
        intent.putExtras(extras)
        return intent
    }

    /**
     * A cancelled result or one without data leaves every slot unchanged.
     */
    private fun onPickerResult(result: ActivityResult?) {
        val data = result?.data
        if (result != null && result.resultCode == Activity.RESULT_OK && data != null) {
            val isBoardMember = data.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = data.getBooleanExtra("is_team_board_member", false)
            // A successful result must carry a "contact" extra, or the `!!` throws.
            val c = data.getParcelableExtra<ContactInfo<*>>("contact")!!
            var c2: User? = c.item as User?
            if (isBoardMember) {
                // Board members are rebuilt as BoardCollaborator from the picked item's boardId and id,
                // which the owner and admin checks depend on.
                c2 = BoardCollaborator(c2!!.binderId, c2.id)
            }
            val newAssignee = c2
            // This is the only path that hides `errorView`: it stores the pick in the selected
            // slot, redraws that row, and hides the error once no slot is restricted.
            val r = Runnable {
                assignees[selectedPosition] = newAssignee
                roleRecyclerView.adapter!!.notifyItemChanged(selectedPosition)
                // Check if any one of assignee in restricted workflow
                val isRestricted = isAssigneeInWorkflow(assignees)
                if (!isRestricted) {
                    errorView.visibility = View.GONE
                }
            }
            // Picking the user already in this slot (compared with `equals`) does nothing.
            if (newAssignee != assignees[selectedPosition]) {
                // Workflow roles are applied at once, without the duplicate, guest, owner or
                // membership checks.
                if (newAssignee is WorkflowRole) {
                    r.run()
                } else {
                    // Check if duplicated
                    if (newAssignee != null && !assignees.contains(newAssignee)) {
                        // For a required to-do, a guest or an owner-permissioned team owner gets
                        // the not-allowed alert, and the slot is left unchanged.
                        if ((newAssignee.isGuestUser || newAssignee is BoardCollaborator &&
                                    newAssignee.isOwner && newAssignee.permissions.isOwner)
                            && isNewTodoRequired()
                        ) {
                            DialogUtils.showAssigneeNotAllowedAlert(requireContext())
                        } else if (!isBoardMember) {
                            DialogUtils.showNonMemberConfirmDialog(
                                requireContext()
                            ) { _, _ ->
                                r.run()
                            }
                        } else {
                            // Team board members trigger an informational alert, but the pick is
                            // applied whether or not that alert is shown.
                            if (isTeamBoardMember) {
                                DialogUtils.showTeamMemberAlert(
                                    requireContext(),
                                    newAssignee.isGuestUser
                                )
                            }
                            r.run()
                        }
                    } else {
                        r.run()
                    }
                }
            }
        }
    }
}
