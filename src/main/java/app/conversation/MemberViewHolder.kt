package app.conversation

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.binder.share.MemberActionListener
import app.model2.Board
import app.model2.BoardCollaborator
import app.res.R
import android.view.Menu

/**
 * One row of MemberListAdapter: the member's name, a mark when they have pending actions, the tap,
 * and, on another member's row when the user owns the binder, the More button whose menu edits,
 * reassigns or removes the member.
 */
class MemberViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_conversation_member, parent, false)) {

    private val name: TextView = itemView.findViewById(R.id.member_name)
    private val pendingMark: TextView = itemView.findViewById(R.id.member_pending)
    private val moreButton: View = itemView.findViewById(R.id.member_more)

    fun bind(context: Context, member: BoardCollaborator, binder: Board, isGuest: Boolean, pending: Boolean,
             listener: MemberActionListener?) {
        name.text = member.displayName
        pendingMark.visibility = if (pending) View.VISIBLE else View.GONE
        itemView.setOnClickListener { listener?.onMemberClick(member) }
        // only the binder's owner manages the others (the owner rule of ConversationSettingsPresenter)
        moreButton.visibility = if (member.isMyself2 || !binder.owner.isMyself2) View.GONE else View.VISIBLE
        moreButton.setOnClickListener { showActions(it, member, listener) }
    }

    // Item ids: 0 = edit, 1 = reassign (the member's settings), 2 = remove
    private fun showActions(anchor: View, member: BoardCollaborator, listener: MemberActionListener?) {
        val popupMenu = PopupMenu(anchor.context, anchor)
        popupMenu.gravity = Gravity.END
        popupMenu.menu.add(Menu.NONE, 0, Menu.NONE, R.string.edit)
        popupMenu.menu.add(Menu.NONE, 1, Menu.NONE, R.string.reassign_task)
        popupMenu.menu.add(Menu.NONE, 2, Menu.NONE, R.string.remove)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> listener?.onMemberEdit(member)
                1 -> listener?.onMemberSettings(member)
                2 -> listener?.onMemberRemove(member)
            }
            true
        }
        popupMenu.show()
    }
}
