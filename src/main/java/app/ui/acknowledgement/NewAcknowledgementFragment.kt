/*
 * Shows the first screen for creating an acknowledgement, built on BaseActionFragment. Its
 * AcknowledgementViewModel is scoped to the activity, so the additional options and assignee
 * screens share its state. goToNextStep saves the inputs, then opens the assignee picker, or shows
 * an alert while an upload is still running.
 */
package app.ui.acknowledgement

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.R
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.DialogUtils

class NewAcknowledgementFragment : BaseActionFragment<AcknowledgementViewModel>() {

    override fun getRequestFrom(): String? {
        return "NEW_ACKNOWLEDGEMENT"
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_acknowledgement
    }

    override fun getTitleText(): String? {
        // The new-binder title is used when there is neither a base object nor a temporary binder.
        return if ((viewModel as AcknowledgementViewModel).baseObject == null && !viewModel.hasTempBinder()) {
            requireContext().getString(R.string.details_to_acknowledge_new_binder)
        } else {
            requireContext().getString(R.string.details_to_acknowledge)
        }
    }

    override fun createViewModel(): AcknowledgementViewModel {
        // Activity scope gives every fragment of this flow the same view model instance.
        return ViewModelProvider(requireActivity()).get(AcknowledgementViewModel::class.java)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        additionalOptionsButton.visibility = View.VISIBLE
    }

    override fun goToNextStep() {
        // This repeats the options screen's rule, so force reading is never left on without valid
        // attachments.
        if (!viewModel.hasValidAttachments())
            viewModel.isForceReading = false
        titleInput?.clearFocus()
        DialogUtils.hideKeyboard(requireContext(), titleInput)

        // Inputs are saved before the upload check, so the assignee screen opened next sees them.
        saveInputs()
        if (viewModel.isUploading()) {
            showNoBinderAlert()
        } else {
            parentFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    ActionMultipleAssigneesFragment.newInstance(viewModel),
                    ActionMultipleAssigneesFragment.TAG
                )
                .addToBackStack(null)
                .commit()
        }
    }

    companion object NewAcknowledgementFactory {

        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewAcknowledgementFragment()

            // Supply destBinderId as an argument.
            val args = Bundle()
            // A null binder id is stored as an empty string.
            args.putString("dest_binder_id", destBinderId ?: "")
            // This matches the value returned by getRequestFrom.
            args.putString("REQUEST_FROM", "NEW_ACKNOWLEDGEMENT")
            fragment.arguments = args
            return fragment
        }
    }

}
