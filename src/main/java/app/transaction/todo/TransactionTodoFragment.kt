package app.transaction.todo

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.DialogUtils
import app.feed.action.HandlerProvider
import app.res.R
class TransactionTodoFragment : BaseActionFragment<TodoViewModel>() {
    override fun getRequestFrom() = "NEW_TODO"
    companion object Factory {
        /**
         * A null binder id is stored as an empty string. The REQUEST_FROM value matches what
         * getRequestFrom returns.
         */
        fun newInstance(destBinderId: String?): Fragment =
            TransactionTodoFragment().apply {
                arguments = Bundle().apply {
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_TODO")
                }
            }
    }

    override fun getIconRes() = R.drawable.ic_todo

    override fun createViewModel() = requireActivity().run {
        ViewModelProvider(this).get(TodoViewModel::class.java)
    }

    override fun goToNextStep() {
        rootView?.clearFocus()
        DialogUtils.hideKeyboard(requireContext(), titleInput)
        // Inputs are saved before the upload check, so they are kept even when the alert stops
        // navigation.
        saveInputs()
        if (viewModel.isUploading()) {
            showNoBinderAlert()
            return
        }
        // Adding to the back stack lets Back return to this form with the shared view model
        // unchanged.
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                ActionMultipleAssigneesFragment.newInstance(viewModel),
                ActionMultipleAssigneesFragment.TAG
            )
            .addToBackStack(null)
            .commit()
    }

    // 79 is the to-do action type
    override fun getTitleText() = if (viewModel.baseObject != null || viewModel.hasTempBinder()) {
            // The edit title is used when a base object exists or a temporary binder is present;
            // otherwise the new-item title is used.
            HandlerProvider.forType(79).run {
                createForSubtype(requireContext(), null).editTitle()
            }
        } else {
            HandlerProvider.forType(79).run {
                createForSubtype(requireContext(),null).newTitle()
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A workflow that processes in parallel hides the options button.
        additionalOptionsButton.visibility =
            if(viewModel.workflow?.isProcessInParallel == true) View.GONE else View.VISIBLE
        // The click handler is attached only when there is no workflow at all.
        if (viewModel.workflow == null) {
            additionalOptionsButton.setOnClickListener { showAdditionalOptions(it) }
        }
        // A fragment restored by the manager is rebuilt without its lateinit viewModel. This
        // reassigns it to the options fragment found under the tag used in showAdditionalOptions.
        parentFragmentManager.findFragmentByTag("fragment_additional_opts")?.also {
            if (it is TodoOptionsFragment) {
                it.viewModel = viewModel
            }
        }
    }

    private fun showAdditionalOptions(view: View?) {
        // The tag passed to replace must match the lookup in onViewCreated for the view model to
        // be reattached.
        TodoOptionsFragment.newInstance(viewModel).also {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, it, "fragment_additional_opts")
                .addToBackStack(null)
                .commit()
        }
    }

}
