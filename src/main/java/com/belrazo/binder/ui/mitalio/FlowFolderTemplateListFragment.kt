/*
 * Shows the Flow Library template list by binding the inherited view model's templates LiveData to
 * the inherited adapter and starting loads through the same view model. A reload shows the
 * progress view and asks the view model to load; on success or error it hides progress and
 * refreshes the empty state, while the list itself arrives through the LiveData observer.
 */
package com.belrazo.binder.ui.mitalio

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.interactor.ResultCallback
import app.model2.UserBinder
import com.belrazo.util.Log

/**
 * Fragment to show template list for Flow Library
 */
class FlowFolderTemplateListFragment : TemplateListFragment() {

    override fun observeTemplates() {
        // Clearing the value before observing makes the first delivery null, which the null check
        // skips, so a list from an earlier load is not shown again until a new load posts one.
        viewModel.templates.value = null // reset
        viewModel.templates.observe(viewLifecycleOwner) { templates ->
            templates?.let {
                templatesAdapter.items = it
                templatesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Read straight from the LiveData, so this is null until a load has delivered a value or after
     * the reset above.
     */
    override val currentTemplates: List<UserBinder>?
        get() = viewModel.templates.value

    override fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.visibility = View.VISIBLE
        viewModel.loadTemplates(object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError2(errorCode: Int, message: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val TAG = "FlowFolderTemplateListFragment"

        fun newInstance(args: Bundle?): Fragment = FlowFolderTemplateListFragment().apply {
            arguments = args
        }
    }
}
