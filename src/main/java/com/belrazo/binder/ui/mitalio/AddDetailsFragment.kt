/*
 * Shows a name field for a flow held in an activity-scoped CreateFlowViewModel and moves on
 * through a Next action. The field is filled when the view is created. Next, whether pressed as
 * the toolbar button or chosen as the menu item, trims the name and writes it and the retention
 * period into the view model. It then stacks the preview on top of this fragment.
 */
package com.belrazo.binder.ui.mitalio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.mitalio.CreateFlowViewModel
import app.page.BaseFragment
import app.res.R
import com.belrazo.binder.ui.widget.MenuButton

/**
 * The step between assigning the roles and the preview of a flow made from a template: the new
 * flow's name, which starts as the template's topic. Next shows the preview.
 */
class AddDetailsFragment : BaseFragment() {

    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var nameView: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_add_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // Scoping to the activity rather than this fragment shares the view model with the other
        // fragments of the same activity, including the preview.
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        nameView = view.findViewById(R.id.et_flow_name)!!
        // A topic already set, for example when Back returns here from the preview, wins over the
        // initial topic.
        nameView.setText(if (viewModel.getTopic().isEmpty()) viewModel.initTopic else viewModel.getTopic())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items added before, so Next is the only action shown.
        menu.clear()
        menu.add(Menu.NONE, MENU_ID_NEXT, Menu.NONE, R.string.Next)?.also { menuItem ->
            menuItem.actionView = MenuButton(requireContext()).apply {
                text = getString(R.string.Next)
                setOnClickListener { goNext() }
            }
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_ID_NEXT) {
            goNext()
        }
        return super.onOptionsItemSelected(item)
    }

    /** A flow needs a name: with one, the preview of the template is shown. */
    private fun goNext() {
        // Blank or whitespace-only input keeps the user on this step with nothing written to the
        // view model.
        val name = nameView.text.toString().trim()
        if (name.isEmpty()) {
            return
        }
        viewModel.setTopic(name)
        viewModel.setRetentionDays(viewModel.retentionPeriod)
        // Using add rather than replace, with a back-stack entry, keeps this fragment and its
        // typed name beneath the preview, so Back returns to it.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, FlowPreviewFragment.newInstance(viewModel.workflowBoard), "flow_preview")
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private const val MENU_ID_NEXT = 1002

        fun newInstance(): Fragment = AddDetailsFragment()
    }
}
