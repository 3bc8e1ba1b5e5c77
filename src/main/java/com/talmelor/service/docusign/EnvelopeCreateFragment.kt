/*
 * Final step of a new envelope. It shares the activity-scoped NewEnvelopeViewModel, so it sees the
 * signers picked on earlier screens. On Send, the typed title and message are copied into the
 * model's action data before applyCustomData and commitWorkflow run. The observed commit status
 * then decides the outcome: COMMITTED closes the activity, FAILED shows an error dialog, and any
 * other status is ignored.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.docusign.NewEnvelopeViewModel
import app.page.BaseFragment
import app.res.R
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.util.DialogUtils

/**
 * The last step of a new envelope in a binder ("binder_id"): its title and message, then Send,
 * which sends the envelope with the signers picked before and closes the screen once it is made.
 */
class EnvelopeCreateFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_envelope_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The model is scoped to the activity, not this fragment, so it is the same instance the
        // earlier steps filled.
        val viewModel = ViewModelProvider(requireActivity()).get(NewEnvelopeViewModel::class.java)
        // A null or absent binder id leaves the model's binder id unchanged.
        arguments?.getString("binder_id")?.let { viewModel.setBinderId2(it) }
        // Bound to the view's lifecycle, the observer stops once the view is destroyed.
        viewModel.commitState.observe(viewLifecycleOwner) { status ->
            if (status == ActionStatus.COMMITTED) {
                requireActivity().finish()
            } else if (status == ActionStatus.FAILED) {
                DialogUtils.showError(requireContext())
            }
        }
        view.findViewById<View>(R.id.envelope_send).setOnClickListener {
            // The fields are read at tap time, so an empty field gives an empty string, not null.
            viewModel.actionData.title = view.findViewById<EditText>(R.id.envelope_title).text.toString()
            viewModel.actionData.description = view.findViewById<EditText>(R.id.envelope_message).text.toString()
            viewModel.applyCustomData()
            viewModel.commitWorkflow()
        }
    }

    companion object {
        /**
         * A null binderId is stored as is, and onViewCreated then skips setting it on the model.
         */
        fun create(binderId: String?): EnvelopeCreateFragment {
            val args = Bundle()
            args.putString("binder_id", binderId)
            val fragment = EnvelopeCreateFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
