/*
 * Runs the first screen for creating a file request. It shares the activity-scoped
 * FileRequestViewModel, turns on file support, and on next saves the inputs and pushes the
 * assignee picker with the uploader role.
 */
package app.filerequest

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.R
import app.workflow.AssigneeType
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.DialogUtils

class NewFileRequestFragment : BaseActionFragment<FileRequestViewModel>() {

    companion object {
        private const val ARG_DEST_BINDER_ID = "dest_binder_id"
        /**
         * A null destination id is stored as an empty string, and the REQUEST_FROM value matches
         * getRequestFrom.
         */
        fun newInstance(destBinderId: String?): Fragment {
            return NewFileRequestFragment().apply {
                val bundle = Bundle()
                bundle.putString(ARG_DEST_BINDER_ID, destBinderId ?: "")
                bundle.putString("REQUEST_FROM", "NEW_FILE_REQUEST")
                arguments = bundle
            }
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_FILE_REQUEST"
    }

    /**
     * When the view model already has a base object or a temp binder, the review title is shown;
     * otherwise the describe title is shown.
     */
    override fun getTitleText(): String
        = if (viewModel.baseObject != null || viewModel.hasTempBinder()) {
            requireContext().getString(R.string.review_file_request_details);
        } else {
            requireContext().getString(R.string.describe_your_file_request)
        }

    override fun getIconRes(): Int
        = R.drawable.ic_action_file_request

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.supportFiles = true
        additionalOptionsButton.visibility = View.VISIBLE
    }

    override fun createViewModel(): FileRequestViewModel {
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    /**
     * Focus is cleared, the keyboard is hidden and the inputs are saved before the upload check,
     * so the inputs are stored even when the alert blocks navigation. The picker is added over
     * this fragment and placed on the back stack, so Back returns here.
     */
    override fun goToNextStep() {
        titleInput?.clearFocus()
        DialogUtils.hideKeyboard(requireContext(), titleInput)
        saveInputs()
        if (viewModel.isUploading()) {
            showNoBinderAlert()
        } else {
            viewModel.role = AssigneeType.UPLOADER
            parentFragmentManager.beginTransaction()
                .add(R.id.flow_container, ActionMultipleAssigneesFragment.newInstance(viewModel), ActionMultipleAssigneesFragment.TAG)
                .addToBackStack(null)
                .commit()
        }
    }

}
