/*
 * Lists workspace templates from the activity-scoped BuildWorkspaceViewModel and navigates to the
 * preview page for a tapped one. Each value of templatesLiveData replaces the RecyclerView's
 * adapter with a new TemplateAdapter over that list. loadTemplates is asked for on every view
 * creation. A tapped row calls open, which navigates with the arguments that
 * BuildWorkspaceTemplatePreviewFragment.newInstance builds.
 */
package com.belrazo.mepwl.bizportal.builder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.UserBinder
import app.page.BaseFragment
import app.res.R
import builder.workspace.BuildWorkspaceViewModel
import workspace.WorkspaceTemplateUtils

/** BuildWorkspaceActivity's first page (its nav graph's start): the org's templates; one tapped opens its preview. */
class BuildWorkspaceTemplatesFragment : BaseFragment() {

    private lateinit var viewModel: BuildWorkspaceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so every page of the builder shares one instance and its loaded
        // templates.
        viewModel = ViewModelProvider(requireActivity()).get(BuildWorkspaceViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mepwl_fragment_workspace_templates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.recyclerview)
        list.layoutManager = LinearLayoutManager(requireContext())
        // Every emission builds a fresh adapter, so the whole list is redrawn rather than updated
        // item by item.
        viewModel.templatesLiveData.observe(viewLifecycleOwner) { list.adapter = TemplateAdapter(it) }
        viewModel.loadTemplates()
    }

    private fun open(template: UserBinder) {
        // Only the arguments of newInstance are used, because the navigation component creates the
        // preview fragment itself.
        findNavController().navigate(R.id.action_buildWorkspaceTemplates_to_templatePreview,
            BuildWorkspaceTemplatePreviewFragment.newInstance(template).arguments)
    }

    /**
     * Inner, so rows can call open and use the fragment's layoutInflater and context.
     */
    private inner class TemplateAdapter(private val templates: List<UserBinder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = templates.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = layoutInflater.inflate(R.layout.mepwl_item_workspace_template, parent, false)
            // The holder keeps no views; the title is looked up by id on each bind.
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val template = templates[position]
            // A template with no workflow or no workflow name is formatted from an empty string.
            holder.itemView.findViewById<TextView>(R.id.tv_template_title).text =
                WorkspaceTemplateUtils.formatTitle(template.workflow?.name ?: "", requireContext())
            // The listener is set again on each bind, so a recycled row opens the template now at
            // its position.
            holder.itemView.setOnClickListener { open(template) }
        }
    }
}
