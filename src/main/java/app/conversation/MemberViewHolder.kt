package app.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binder.share.MemberActionListener
import app.model2.Board
import app.model2.BoardCollaborator
import app.res.R

/** One row of MemberListAdapter: the member's name, a mark when they have pending actions, and the tap. */
class MemberViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_conversation_member, parent, false)) {

    private val name: TextView = itemView.findViewById(R.id.member_name)
    private val pendingMark: TextView = itemView.findViewById(R.id.member_pending)

    fun bind(context: Context, member: BoardCollaborator, binder: Board, isGuest: Boolean, pending: Boolean,
             listener: MemberActionListener?) {
        name.text = member.displayName
        pendingMark.visibility = if (pending) View.VISIBLE else View.GONE
        itemView.setOnClickListener { listener?.onMemberClick(member) }
    }
}
