package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.docusign.DocuSignService
import app.docusign.NewEnvelopeViewModel
import app.model.Envelope
import app.page.BaseFragment
import app.res.R
import kotlinx.coroutines.launch

/**
 * The file tab of a new envelope: until one is picked, the linked e-sign account's envelopes that
 * are not sent yet, by name; the one tapped becomes the new envelope (its id, documents and
 * signers), and the tab lists its documents by name. It hands the binder of the screen
 * ("binder_id") to the envelope model that the tabs share, and has the model make its temp binder.
 */
class EnvelopeFormFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_envelope_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(requireActivity()).get(NewEnvelopeViewModel::class.java)
        arguments?.getString("binder_id")?.let { viewModel.setBinderId2(it) }
        // the temp binder where the envelope's transaction is made before it is copied into the binder
        if (viewModel.tempBinder.objectId.isNullOrEmpty()) {
            viewModel.createTempConversation()
        }
        val list = view.findViewById<ListView>(R.id.envelope_documents)
        if (!viewModel.getEnvelopeId().isNullOrEmpty()) {
            showDocuments(list, viewModel)
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val token = DocuSignService.getAccessToken()
            val drafts = DocuSignService.listEnvelopes(token).filter { it.status == "created" }
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, drafts.map { it.name })
            list.setOnItemClickListener { _, _, position, _ ->
                val envelope = drafts[position]
                list.onItemClickListener = null
                viewModel.setEnvelopeId(envelope.id)
                viewModel.getSigners().addAll(envelope.recipients.map { r ->
                    Envelope.Recipient().also {
                        it.recipientId = r.recipientId
                        it.name = r.name
                        it.email = r.email
                        it.routingOrder = r.routingOrder
                        it.isReady = r.isReady
                        it.isRequired = r.isRequired
                    }
                })
                viewLifecycleOwner.lifecycleScope.launch {
                    viewModel.setDocuments(DocuSignService.fetchDocuments(token, envelope.id, null))
                    showDocuments(list, viewModel)
                }
            }
        }
    }

    private fun showDocuments(list: ListView, viewModel: NewEnvelopeViewModel) {
        val names = viewModel.getDocuments()?.documentList?.map { it.name ?: "" } ?: emptyList()
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
    }

    companion object {
        fun create(args: Bundle?): EnvelopeFormFragment {
            val fragment = EnvelopeFormFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
