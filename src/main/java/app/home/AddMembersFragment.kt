/*
 * Lets the user build a group member list by picking contacts and then save it. A one-row button
 * adapter is placed in front of the inherited list adapter. Tapping it opens the invite screen
 * with the current members, and the picked contacts come back through resultLauncher into
 * memberAdapter. The toolbar Save button's enabled state comes from comparing the adapter's member
 * ids with the view model's, and pressing it calls saveMembers. The status observer then swaps the
 * Save and progress items, leaves the screen on completion, or shows an error. The status observer
 * needs saveMenu and progressMenu, so the menu must be created before status changes from IDLE.
 */
package app.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.contact.ContactInfo
import app.dialog.AlertDialogBuilder
import resource.Resource
import app.model2.User
import app.res.R
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.util.Log

class AddMembersFragment : ClientGroupMemberListFragment() {

    /**
     * Assigned in onCreateMenu. The status observer and setSaveEnabled read it and throw if they
     * run before the menu exists.
     */
    private lateinit var saveMenu: MenuItem
    private lateinit var progressMenu: MenuItem

    /**
     * Registered as a property initializer so the launcher exists before the fragment starts,
     * which the Activity Result API requires.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onInviteResult(result)
        }

    /**
     * Only a RESULT_OK result that carries data is used. Its "contacts" list is converted to users
     * and inserted, and a cancelled or empty result leaves the list as it was.
     */
    private fun onInviteResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { i ->
                i.getParcelableArrayListExtra<ContactInfo<User>>("contacts")?.let {
                 memberAdapter.insertMembers(it.map {it.toUser()} )
                }
            }
        }
    }

    /**
     * Compares only userIds, in both directions, so order and repeated ids do not count. For
     * example, adapter [b, a] against model [a, b] gives false, while adapter [a, b] against model
     * [a] leaves b in excludes and gives true.
     */
    private fun isMemberListChanged(): Boolean {
        val excludes = memberAdapter.members.map { it.userId }.minus(viewModel.members.map{it.userId}.toSet())
        if (excludes.isNotEmpty()) return true
        val missing = viewModel.members.map{it.userId}.minus(memberAdapter.members.map { it.userId }.toSet())
        return missing.isNotEmpty()
    }

    private fun showMaxMembersDialog() {
        AlertDialogBuilder(requireContext()).setTitle(R.string.member_limit_title)
            .setMessage(getString(R.string.member_limit_message,
                40,
                40))
            .setNegativeButton(R.string.dialog_dismiss, null)
            .show()
    }

    private fun  setSaveEnabled(enabled: Boolean) {
        // The action view is the MenuButton set in onCreateMenu. The safe call does nothing if no
        // action view is attached.
        saveMenu.actionView?.isEnabled = enabled
    }

    override fun canOpenClientProfile(): Boolean {
        return false
    }

    override fun setupToolbar(view: View) {
        super.setupToolbar(view)

        (requireActivity() as? AppCompatActivity)?.let { activity ->
            activity.supportActionBar?.let {
                activity.setTitle(activity.resources.getString(R.string.add_members_title))
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeAsUpIndicator(R.drawable.home_as_up_indicator)
                it.setHomeActionContentDescription(R.string.home_action_description)
            }
        }
    }

    override fun setupViews(view: View) {
        super.setupViews(view)

        // Index 0 makes the add-button row render above the member rows supplied by the base
        // adapters.
        adapter.addAdapter(0, MemberAdapter()) // insert at the very beginning

        // Setting IDLE before observing means the first value the observer receives falls into the
        // else branch. Without it, an earlier COMPLETED or FAILED value would be replayed to the
        // observer.
        viewModel.status.value = Resource(Resource.ResourceStatus.IDLE)
        viewModel.status.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    super.showProgress()
                    progressMenu.isVisible = true
                    saveMenu.isVisible = false
                }
                Resource.ResourceStatus.COMPLETED -> {
                    super.hideProgress()
                    progressMenu.isVisible = false
                    saveMenu.isVisible = true
                    // A finished save closes this screen by popping it from the back stack.
                    parentFragmentManager.popBackStack()
                }
                Resource.ResourceStatus.FAILED -> {
                    super.hideProgress()
                    progressMenu.isVisible = false
                    saveMenu.isVisible = true
                    DialogUtils.showErrorDialog(requireContext(), null)
                }
                else -> {
                    Log.d(
                        "LOG_TAG",
                        "addMembersStatusObserve: handle ${it.status}"
                    )
                }
            }
        }
    }

    override fun showsMemberMenu(): Boolean {
        return false
    }
    override fun canRemoveMember(): Boolean {
        return true
    }

    override fun observeMembers() {
        // Intentionally does nothing.
    }
    override fun removeMember(member: User, position: Int) {
        super.removeMember(member, position)
        // Rechecks after each removal, so removing the only added member turns Save off again.
        setSaveEnabled(isMemberListChanged())
    }

    override fun setupMenu() {
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clears items already in the menu so only this screen's items appear.
                menu.clear()
                menuInflater.inflate(R.menu.add_members_menu, menu)

                saveMenu = menu.findItem(R.id.menu_item_save)
                val button = MenuButton(requireActivity())
                button.setText(getString(R.string.Save))
                button.setOnClickListener {
                    // Saves the adapter's current list, which includes invited and removed
                    // members, not viewModel.members.
                    viewModel.saveMembers(memberAdapter.members)
                }
                // The initial state uses the comparison at the moment the menu is created.
                button.isEnabled = isMemberListChanged()
                saveMenu.actionView = button

                progressMenu = menu.findItem(R.id.menu_item_progress)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
               TODO("Not yet implemented")
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Adapter with a single "add member" button, placed before the member list.
     */
    inner class MemberAdapter: RecyclerView.Adapter<ButtonViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.add_member_button_item, parent, false)
            return ButtonViewHolder(v)
        }

        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
            // The listener is set on every bind because the holder can be rebound.
            holder.addButton.setOnClickListener { v -> onAddMemberClick(v) }
        }

        override fun getItemCount(): Int {
            // Always exactly one row, which holds the add button.
            return 1
        }

        private fun onAddMemberClick(view: View) {
            // Checks the cap against the adapter's current size before opening the picker, and
            // shows the limit dialog instead.
            if (memberAdapter.members.size >= 40) {
                showMaxMembersDialog()
                return
            }

            // Each current member is wrapped as a ContactInfo and passed to the invite intent.
            val selectedContacts = ArrayList<ContactInfo<*>>()
            memberAdapter.members.forEach {
                val contactInfo = ContactInfo.wrap(it)
                selectedContacts.add(contactInfo)
            }
            val intent = InviteActivity.newIntentWithType(context,
                selectedContacts,
                29)
            val args = Bundle()
            args.putInt("contact_type", 2)
            intent.putExtras(args)
            resultLauncher.launch(intent)
        }
    }

    inner class ButtonViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertion makes a layout without this button fail as soon as the holder is
         * created.
         */
        val addButton: MaterialButton = itemView.findViewById(R.id.button_add_member)!!
    }

    companion object {
        /**
         * Attaches an empty arguments bundle, so arguments is never null.
         */
        fun newInstance(): AddMembersFragment {
            return AddMembersFragment().apply {
                arguments = Bundle()
            }
        }
    }

}
