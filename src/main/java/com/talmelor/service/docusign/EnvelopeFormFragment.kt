package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import app.docusign.NewEnvelopeViewModel
import app.page.BaseFragment
import app.res.R

/**
 * The file tab of a new envelope: the envelope's documents by name. It hands the binder of the
 * screen ("binder_id") to the envelope model that the tabs share.
 */
class EnvelopeFormFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_envelope_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(requireActivity()).get(NewEnvelopeViewModel::class.java)
        arguments?.getString("binder_id")?.let { viewModel.setBinderId2(it) }
        val names = viewModel.getDocuments()?.documentList?.map { it.name ?: "" } ?: emptyList()
        view.findViewById<ListView>(R.id.envelope_documents).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
    }

    companion object {
        fun create(args: Bundle?): EnvelopeFormFragment {
            val fragment = EnvelopeFormFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
