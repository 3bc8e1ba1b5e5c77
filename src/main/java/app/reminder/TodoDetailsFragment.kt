/*
 * Shows the details step of creating a to-do on a NewTodoViewModel that is scoped to the activity,
 * so later fragments in the same activity share its state. The title switches between "new" and
 * "add details" depending on whether a base object or temporary binder already exists.
 * goToNextStep saves the inputs and pushes the assignee picker when the notification manager
 * supports it; otherwise it defers to the base class. onViewCreated wires the additional-options
 * button and hands the current view model to an AdditionalOptionsFragment restored under its tag.
 */
package app.reminder

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binder2.MepCoreManager
import app.res.R
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.DialogUtils

class TodoDetailsFragment : BaseActionFragment<NewTodoViewModel>() {

    override fun getRequestFrom(): String {
        return "NEW_TODO"
    }

    override fun createViewModel(): NewTodoViewModel {
        // An activity-scoped provider returns the same instance to every fragment of this
        // activity, which keeps this step and the assignee and options fragments in sync.
        return ViewModelProvider(requireActivity()).get(NewTodoViewModel::class.java)
    }

    override fun getTitleText(): String {
        return requireContext().getString(
            if (viewModel.baseObject == null && !viewModel.hasTempBinder()) {
                R.string.new_todo
            } else {
                R.string.add_details
            }
        )
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_todo
    }

    override fun isBlackListEnabled(): Boolean {
        return false
    }

    override fun goToNextStep() {
        if (MepCoreManager.getInstance().getNotificationManager().isSupported()) {
            // Focus is cleared and inputs are saved before the upload check, so pending edits
            // reach the view model before the next fragment reads it.
            rootView?.clearFocus()
            DialogUtils.hideKeyboard(requireContext(), titleInput)
            saveInputs()
            // While an upload is in progress the flow stops at an alert instead of advancing.
            if (viewModel.isUploading()) {
                showNoBinderAlert()
            } else {
                // add keeps this fragment underneath, and the back-stack entry lets Back return to
                // it.
                parentFragmentManager.beginTransaction()
                    .add(
                        R.id.fragment_container,
                        ActionMultipleAssigneesFragment.newInstance((viewModel)),
                        ActionMultipleAssigneesFragment.TAG)
                    .addToBackStack(null)
                    .commit()
            }
        } else {
            super.goToNextStep()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only a parallel workflow hides the button.
        additionalOptionsButton.visibility =
            if (viewModel.workflow?.isProcessInParallel == true) {
                View.GONE
            } else {
                View.VISIBLE
            }

        // When a workflow exists but is not parallel, the button stays visible with no click
        // listener set here.
        if (viewModel.workflow == null) {
            additionalOptionsButton.setOnClickListener { v ->
                onAddDetailsClicked(
                    v
                )
            }
        }

        // Reset the view model for additional options fragment
        parentFragmentManager.findFragmentByTag("fragment_additional_opts")
            .apply {
                // The tag matches the one used in onAddDetailsClicked. A restored options fragment
                // is not created through newInstance, so without this it would keep no view model.
                if (this is AdditionalOptionsFragment) {
                    viewModel = this@TodoDetailsFragment.viewModel
                }
            }
    }

    private fun onAddDetailsClicked(v: View) {
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                AdditionalOptionsFragment.newInstance(viewModel), "fragment_additional_opts")
            .addToBackStack(null)
            .commit()
    }

    companion object {
        /**
         * A null binder id is stored as an empty string, and REQUEST_FROM matches getRequestFrom.
         */
        fun newInstance(binderIdFrom: String?): Fragment {
            val fragment = TodoDetailsFragment()
            val arg = Bundle()
            arg.putString("dest_binder_id", binderIdFrom ?: "")
            arg.putString("REQUEST_FROM", "NEW_TODO")
            fragment.arguments = arg
            return fragment
        }
    }
}
