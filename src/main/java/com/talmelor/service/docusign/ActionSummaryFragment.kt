package com.talmelor.service.docusign

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.docusign.NewEnvelopeViewModel
import app.model.Envelope
import app.model2.User
import app.res.R

/**
 * The signers of a new envelope, one row each: the member picked for the signer (or the
 * signer's own name), its routing order where the signers sign in turn, and a switch that leaves
 * the signer out. A tap on a row asks the listener to pick the signer's member.
 */
class ActionSummaryFragment(private val viewModel: NewEnvelopeViewModel) :
    RecyclerView.Adapter<ActionSummaryFragment.SignerHolder>() {

    /** What the signer list tells its screen. */
    interface TalvaViaEventListener {
        fun onSignerEnabledChanged(enabled: Boolean)
        fun onSignerAction(signer: Envelope.Recipient)
    }

    private var listener: TalvaViaEventListener? = null
    private var sameSigners = false

    fun setListener(listener: TalvaViaEventListener?) {
        this.listener = listener
    }

    fun setSameSigners(sameSigners: Boolean) {
        this.sameSigners = sameSigners
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    /** Picks the user as the member of the signer with this recipient id. */
    fun addSigner(recipientId: String, user: User) {
        viewModel.getMembers()[recipientId] = user
        refresh()
    }

    override fun getItemCount(): Int = viewModel.getSigners().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerHolder {
        return SignerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_docusign_signer, parent, false))
    }

    override fun onBindViewHolder(holder: SignerHolder, position: Int) {
        val signer = viewModel.getSigners()[position]
        val member = viewModel.getMember(signer)
        holder.name.text = member?.displayName ?: signer.name
        holder.order.visibility = if (sameSigners) View.VISIBLE else View.GONE
        holder.order.text = signer.routingOrder?.toString() ?: ""
        holder.enabled.setOnCheckedChangeListener(null)
        holder.enabled.isChecked = !signer.isReady
        holder.enabled.setOnCheckedChangeListener { _, checked ->
            signer.isReady = !checked
            listener?.onSignerEnabledChanged(checked)
        }
        holder.itemView.setOnClickListener { listener?.onSignerAction(signer) }
    }

    class SignerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.signer_name)
        val order: TextView = itemView.findViewById(R.id.signer_order)
        val enabled: CompoundButton = itemView.findViewById(R.id.signer_enabled)
    }
}
