/*
 * Shows the first page of creating a form request and then pushes the assignees page on top of it.
 * Both pages work on the same activity-scoped NewFormViewModel, which is passed along to the
 * assignees page.
 */
package com.belrazo.binder.ui.form

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.R
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.DialogUtils

class NewFormRequestFragment : BaseActionFragment<NewFormViewModel>() {

    companion object {
        /**
         * A null destination binder id is stored as an empty string.
         */
        fun newInstance(destBinderId: String?): Fragment = NewFormRequestFragment().apply {
            arguments = bundleOf(
                "dest_binder_id" to (destBinderId ?: ""),
                "REQUEST_FROM" to "NEW_FORM_REQUEST"
            )
        }
    }

    override fun getRequestFrom(): String
        = "NEW_FORM_REQUEST"

    override fun createViewModel(): NewFormViewModel {
        val activity = requireActivity()
        return ViewModelProvider(activity).get(NewFormViewModel::class.java)
    }

    override fun getTitleText(): String
        {
            // The review title is shown once a base object or temporary binder exists; otherwise
            // the add title is shown.
            return if (viewModel.baseObject != null || viewModel.hasTempBinder()) {
                requireContext().getString(R.string.review_form_details)
            } else {
                requireContext().getString(R.string.add_form_details)
            }
        }

    override fun getIconRes(): Int
        = R.drawable.FORMPROPERTIES

    override fun canAddFiles(): Boolean {
        return false
    }

    override fun goToNextStep() {
        rootView?.clearFocus()
        DialogUtils.hideKeyboard(requireContext(), titleInput)
        // Inputs are saved into the view model before either outcome, so the alert path keeps them
        // as well.
        saveInputs()

        // While an upload is running, an alert appears and the next page is not shown.
        if (viewModel.isUploading()) {
            showNoBinderAlert()
            return
        }

        // The assignees page is added over this one and put on the back stack, so Back returns
        // here with this page still in place.
        parentFragmentManager.beginTransaction().run {
            add(R.id.new_action_fragment_container, ActionMultipleAssigneesFragment.newInstance(viewModel), ActionMultipleAssigneesFragment.TAG)
            addToBackStack(null)
            commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
