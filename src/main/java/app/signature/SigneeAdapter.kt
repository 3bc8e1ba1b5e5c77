package app.signature

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import app.model2.Submission
import app.res.R

/**
 * The signees of a signature file, one choice at a time; the chosen one is currentSignee. A
 * preselected signee is matched by id.
 */
class SigneeAdapter(private val context: Context) : RecyclerView.Adapter<SigneeAdapter.Holder>() {
    private val signees = mutableListOf<Submission>()
    private var selected: Submission? = null
    private var originalBinderId: String? = null

    class Holder(val radio: RadioButton) : RecyclerView.ViewHolder(radio)

    /** The binder the signature file came from. */
    fun setOriginalBinderId(binderId: String?) {
        originalBinderId = binderId
    }

    fun setSignees(list: List<Submission>, current: Submission?) {
        signees.clear()
        signees.addAll(list)
        selected = signees.firstOrNull { it.id == current?.id }
        notifyDataSetChanged()
    }

    fun currentSignee(): Submission? = selected

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_signee_select, parent, false)
        return Holder(view as RadioButton)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val signee = signees[position]
        // a signee's user is its actor (owner is set by no one)
        holder.radio.text = (signee.owner ?: signee.actor)?.displayName
        holder.radio.isChecked = signee === selected
        holder.radio.setOnClickListener {
            selected = signee
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = signees.size
}
