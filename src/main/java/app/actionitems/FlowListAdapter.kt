/*
 * Shows a list of UserBinder rows in a RecyclerView. setFlows copies the given flows into the
 * adapter's own list and asks for a full rebind. onCreateViewHolder inflates one row layout per
 * holder. onBindViewHolder fills the row's cover, title, unread count, subtitle and due-date
 * indicator, and makes a tap on the row open that binder's chat.
 */
package app.actionitems

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media2.BinderUtil
import app.media2.RelativeDateFormatter
import app.media2.StatusMessages
import app.media2.WorkflowUtil
import app.model2.UserBinder
import app.res.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverLoader

internal class FlowListAdapter(private val context: Context) : RecyclerView.Adapter<FlowViewHolder>() {

    /**
     * Holds only the items from the most recent setFlows call, in the order the caller gave them.
     */
    private val userBinders = ArrayList<UserBinder>()

    private fun openChat(board: UserBinder, view: View) {
        // A new OpenChat is built for each tap and given the binder of the row that was tapped.
        val openChat = OpenChat(context, null)
        openChat.openChat(board)
    }

    override fun getItemCount(): Int {
        return userBinders.size
    }

    override fun onBindViewHolder(holder: FlowViewHolder, position: Int) {
        val activity = userBinders[position]
        CoverLoader.loadBinderPreview(holder.getCoverView(), activity)
        holder.getTitleView().text = BinderUtil.getDisplayTitle(activity)
        holder.getUnreadView().setUnreadCount(activity.feedUnreadCount)
        val workflow = activity.workflow
        if (workflow == null) {
            holder.getMeetIndicator().setVisibility(View.GONE)
        } else {
            // The indicator is chosen in priority order: overdue, then due today, then actionable,
            // else hidden. An earliest due date of 0 or less counts as no due date.
            val earliestDueDate = WorkflowUtil.getEarliestDueDate(workflow)
            var hadDueDateToday = earliestDueDate > 0
                    && RelativeDateFormatter.isToday(earliestDueDate)
            // A due time earlier today is treated as due today, not overdue. For example, a due
            // time one hour ago that is still today shows due today.
            if (earliestDueDate > 0 && earliestDueDate <= System.currentTimeMillis() && !hadDueDateToday) {
                holder.getMeetIndicator().setVisibility(View.VISIBLE)
                holder.getMeetIndicator().showOverdue()
            } else if (hadDueDateToday) {
                holder.getMeetIndicator().setVisibility(View.VISIBLE)
                holder.getMeetIndicator().showDueToday()
            } else if (WorkflowUtil.hasActionableStep(workflow)) {
                holder.getMeetIndicator().setVisibility(View.VISIBLE)
                holder.getMeetIndicator().showActionable()
            } else {
                // The indicator is hidden explicitly because a recycled holder may still show it
                // from a previous row.
                holder.getMeetIndicator().setVisibility(View.GONE)
            }
        }
        val statusMessage: CharSequence? = StatusMessages.getMessageFor(activity)
        holder.getSubtitleView().text = statusMessage
        // The listener is set again on every bind so that a recycled row opens its current binder.
        holder.itemView.setOnClickListener { view -> openChat(activity, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view: View = layoutInflater.inflate(R.layout.v7, parent, false)
        return FlowViewHolder(view)
    }

    fun setFlows(flows: Collection<UserBinder>) {
        userBinders.clear()
        userBinders.addAll(flows)
        notifyDataSetChanged()
    }
}
