/*
 * Edits an existing workflow milestone or creates a new one, based on the fragment's arguments.
 * initViewModel reads the argument bundle into MilestoneViewModel. A null tempBaseObject selects
 * create mode, which sets the toolbar title and the save button's label. The toolbar button copies
 * the title and description text into viewModel.actionType and calls commit. The result comes back
 * through commitState, and file errors come back through fileErrorEvents. The menu and the field
 * prefill both read tempBaseObject, so initViewModel must run right after the view model is
 * assigned in onViewCreated.
 */
package app.milestone

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.vo.WorkflowMilestoneVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.MenuButton
import app.model2.Board
import app.model2.WorkflowMilestone
import app.page.BaseFragment
import app.res.R
import parcel.ParcelUtils

class WorkflowStepEditFragment : BaseFragment(), TextWatcher {

    private var saveItem: MenuItem? = null
    private lateinit var viewModel: MilestoneViewModel

    /**
     * Read from the arguments on every access, using the typed getParcelable overload on API 33
     * and later and the untyped one before that; it is null when the key is absent.
     */
    private val actionObject: Parcelable? get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("action_obj", Parcelable::class.java)
        } else {
            requireArguments().getParcelable("action_obj")
        }
    }

    private val currentStep: Parcelable? get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("current_step", Parcelable::class.java)
        } else {
            requireArguments().getParcelable("current_step")
        }
    }

    /**
     * Falls back to an empty string when no binder id was passed.
     */
    private val destBinderId: String get() = requireArguments().getString("dest_binder_id", "")

    /**
     * Falls back to 100 when the caller gave no position.
     */
    private val newStepPosition: Int get() = requireArguments().getInt("new_step_position", 100)

    private fun initViewModel() {
        Log.d("", "initViewModel: ")
        // A null wrapper yields a null tempBaseObject, which puts the screen in create mode. A
        // non-null value of another type makes the nullable cast throw.
        var toObj = ParcelUtils.unwrap(actionObject) as WorkflowMilestoneVO?
        viewModel.tempBaseObject = toObj?.toMilestone()
        var unwrap = ParcelUtils.unwrap(currentStep) as WorkflowStepVO?
        viewModel.pendingStep = unwrap?.toWorkflowStep()
        viewModel.newStepPosition = newStepPosition
        // The Board is built even when destBinderId is the empty default.
        var board = Board(destBinderId)
        viewModel.targetBinder = board
    }

    private fun onSaveClicked(view: View) {
        performCreate()
    }

    private fun onCloseClicked(view: View) {
        requireActivity().finish()
    }

    /**
     * Only the text currently in the two fields is copied before commit. Success or failure is
     * handled later by the commitState observer, not here.
     */
    private fun performCreate() {
        Log.d("", "performCreate: ")
        viewModel.actionType.title = etTitle.text.toString()
        viewModel.actionType.description = etDescription.text.toString()
        viewModel.commit()
    }

    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText

    override fun afterTextChanged(s: Editable?) { }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first means a rebuild triggered by invalidateOptionsMenu replaces the save item
        // instead of adding a second one.
        menu.clear()
        inflater.inflate(R.menu.menu_save, menu)
        saveItem = menu.findItem(R.id.menu_save)
        var menuButton = MenuButton(requireContext())
        // Save when an existing milestone was passed in, Create otherwise, matching the toolbar
        // title chosen in onViewCreated.
        var stringRes = if (viewModel.tempBaseObject != null) R.string.Save else R.string.Create
        menuButton.setText(getString(stringRes))
        menuButton.setOnClickListener { view -> onSaveClicked(view) }
        // Saving is driven by the custom action view's click listener, so the save item is never
        // handled through onOptionsItemSelected.
        saveItem!!.actionView = menuButton
        setupMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun setupMenu() { }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_workflow_step_edit, container, false)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(MilestoneViewModel::class.java)
        initViewModel()
        var commitState2 = viewModel.commitState
        var viewLifecycleOwner2 = viewLifecycleOwner
        commitState2.observe(viewLifecycleOwner2) { actionStatus: ActionStatus? ->
            when (actionStatus) {
                ActionStatus.COMMITTING -> {
                    // Replace the save button with a progress view while committing
                    if (saveItem != null) {
                        saveItem!!.setActionView(R.layout.menu_progress)
                    }
                }
                ActionStatus.COMMITTED -> {
                    requireActivity().finish()
                }
                ActionStatus.FAILED -> {
                    // Rebuilding the menu reruns onCreateOptionsMenu, which swaps the progress
                    // view back to a fresh save button so the user can try again.
                    activity?.invalidateOptionsMenu()
                }
                else -> {
                    Log.d("", "onViewCreated: unknown status!")
                }
            }
        }
        var milestoneFileErrorEvents = viewModel.fileErrorEvents
        var viewLifecycleOwner3 = viewLifecycleOwner
        // The dialog receives the view model and a callback that closes the activity when invoked.
        milestoneFileErrorEvents.observe(viewLifecycleOwner3) { actionCommitError: ActionCommitError? ->
            showCommitErrorDialog(
                actionCommitError,
                requireContext(),
                viewModel
            ) { requireActivity().finish() }
        }
        // Installs this fragment's toolbar as the activity's action bar so the options menu above
        // appears on it; the up arrow closes the screen instead of navigating.
        var toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        var supportActionBar: ActionBar? = (requireActivity() as AppCompatActivity).supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { view: View -> onCloseClicked(view) }
        if (viewModel.tempBaseObject != null) {
            toolbar.title = getString(R.string.edit_title)
        } else {
            toolbar.title = getString(R.string.create_title)
        }
        // The trailing asterisk marks the title as required in the hint only. No check on an empty
        // title happens before commit.
        view.findViewById<TextInputLayout>(R.id.title_input_layout).hint = getString(R.string.Title) + "*"
        etTitle = view.findViewById<TextInputEditText>(R.id.et_title)!!
        etDescription = view.findViewById<TextInputEditText>(R.id.et_description)!!
        // Fields are prefilled only in edit mode; in create mode they start empty.
        var milestone = viewModel.tempBaseObject as WorkflowMilestone?
        if (milestone != null) {
            etTitle.setText(milestone.name)
            etDescription.setText(milestone.description)
        }
        // The listeners are added after the prefill, so the setText calls above do not reach the
        // callbacks, all of which are empty.
        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)
    }

    companion object

}
