/*
 * Screen where the signed-in user picks the client groups of the user passed in the arguments.
 * onCreate hands that user to the view model. onViewCreated sets up the toolbar and the selectable
 * list, observes loadState and updateState, and starts a load only when none has run yet. Save
 * sends the adapter's selection to the view model, and a completed update closes the activity.
 */
package app.home

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.clientgroups.GroupTouchListener
import app.clientgroups.GroupsAdapter
import app.clientgroups.createGroupTracker
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.profile.BaseProfileFragment
import parcel.ParcelUtils
import resource.Resource

/**
 * The client groups of the user named by the "UserObjectVO" argument: the groups the signed-in
 * user may assign, ticked where the user is a member; Save adds and removes the user and closes.
 */
class GroupAssignmentFragment : BaseProfileFragment() {

    lateinit var viewModel: EditGroupAssignmentViewModel
    lateinit var adapter: GroupsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so its lists and states survive configuration
        // changes.
        viewModel = ViewModelProvider(this).get(EditGroupAssignmentViewModel::class.java)
        // Without this argument currentUser stays null.
        arguments?.getParcelable<Parcelable>(UserObjectVO.NAME)?.let {
            viewModel.currentUser = ParcelUtils.unwrap<UserObjectVO>(it)?.toUserObject()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_profile_edit, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_group_assignment, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes the host activity without saving.
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }

            R.id.menu_save -> {
                viewModel.updateClientGroupsToUser(adapter.selectedGroups)
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Enabling the options menu here is what makes onCreateOptionsMenu add the Save item.
        super.setHasOptionsMenu(true)

        activity?.let {
            // When the host is not an AppCompatActivity, the toolbar setup is skipped.
            val activity = it as? AppCompatActivity ?: return@let
            val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
            }
        }
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(requireContext())
        adapter = GroupsAdapter(requireContext())
        list.adapter = adapter
        adapter.tracker = createGroupTracker(list)
        list.addOnItemTouchListener(GroupTouchListener(requireContext(), list))
        viewModel.loadState.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> showProgress()
                Resource.ResourceStatus.COMPLETED -> {
                    // Only the groups the signed-in user may assign can change; the user's own
                    // groups stay selectable whatever their size.
                    adapter.setAllowedIds(viewModel.allTeamIds)
                    adapter.setExemptIds(viewModel.assignedTeamIds)
                    adapter.setTeams(viewModel.groups)
                    // Selection goes through the tracker after setTeams, so the ticks start out
                    // matching current membership.
                    viewModel.assignedTeamIds.forEach { adapter.tracker.select(it) }
                    adapter.notifyDataSetChanged()
                    hideProgress()
                }
                else -> hideProgress()
            }
        }
        // Any status other than REQUESTING or COMPLETED shows an error dialog and keeps the screen
        // open.
        viewModel.updateState.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> showProgress()
                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    requireActivity().finish()
                }
                else -> {
                    hideProgress()
                    DialogUtils.showErrorDialog(requireContext(), null)
                }
            }
        }
        // loadState is null only before the first load. After recreation the observer above
        // receives the last value again, so the load is not repeated.
        if (viewModel.loadState.value == null) {
            viewModel.loadClientGroups()
        }
    }
}
