/*
 * Feeds a RecyclerView with board collaborators, binding each row through a MeetUtils holder along
 * with the board, the guest flag, the optional action listener and whether that collaborator has
 * pending actions. updateMembers replaces the member list and the pending-id set together and then
 * redraws every row, so positions and pending flags come from the same snapshot.
 */
package app.conversation

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.conversation.MemberViewHolder as MeetUtils
import app.binder.share.MemberActionListener
import app.model2.Board
import app.model2.BoardCollaborator

class MemberListAdapter(private val context: Context,
                        private val binderObject: Board,
                        private val isGuest: Boolean,
                        private val listener: MemberActionListener?): RecyclerView.Adapter<MeetUtils>() {

    /**
     * Publicly mutable, but direct edits are not drawn until a notify call runs, and in this class
     * only updateMembers makes one.
     */
    val members: MutableList<BoardCollaborator> = ArrayList()
    private val pendingAssigneeIds: MutableSet<String> = LinkedHashSet() /* ids of all members who have pending actions */

    override fun getItemCount(): Int  = members.size

    override fun onBindViewHolder(holder: MeetUtils, position: Int) {
        val member = members[position]
        // Matching is by identifier, so a member whose identifier is absent from the set binds as
        // not pending.
        val pending = pendingAssigneeIds.contains(member.identifier)
        holder.bind(context, member, binderObject, isGuest, pending, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetUtils {
        return MeetUtils(parent)
    }

    public fun updateMembers(members: List<BoardCollaborator>, pendingActionAssigneeIds: Set<String>) {
        this.members.clear()
        this.members.addAll(members)
        this.pendingAssigneeIds.clear()
        this.pendingAssigneeIds.addAll(pendingActionAssigneeIds)
        // A full refresh is used because both collections are swapped wholesale and no diff is
        // computed.
        this.notifyDataSetChanged()
    }
}
