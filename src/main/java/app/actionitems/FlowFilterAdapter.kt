/*
 * Shows filtered search results in a RecyclerView: a block of flows, then a block of member flows,
 * then one load-more footer row that is always present. The caller passes both lists through
 * setFlows and the search text through setKeyword, and this adapter highlights that text in titles
 * and member names. getItemViewType maps each position to a list by offset, and onBindViewHolder
 * uses the same offsets to pick the item, so the two methods must stay in step. Tapping a row
 * opens the chat for that row's flow.
 */
package app.actionitems

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media2.BinderUtil
import app.media2.DisplayNames
import app.media2.RelativeDateFormatter
import app.media2.StatusMessages
import app.media2.WorkflowUtil
import app.model2.BoardCollaborator
import app.model2.UserBinder
import app.res.R
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.widget.SectionHelper
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverLoader
import app.binder2.MepCoreManager
import java.util.Locale

class FlowFilterAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val flows: ArrayList<UserBinder> = ArrayList<UserBinder>()
    private val memberFlows: ArrayList<UserBinder> = ArrayList<UserBinder>()
    private var loadMoreShown = false
    private var keyword: String = ""
    /**
     * Set up once in init and shared by every row, so all highlights use the same style and color.
     */
    private var sectionHelper: SectionHelper

    init {
        this.sectionHelper = SectionHelper()
        // The highlight color comes from the theme's highlightColor attribute, and falls back to 0
        // if the theme does not define it.
        this.sectionHelper.style(0).color(
            MaterialColors.getColor(
                context, R.attr.highlightColor.toInt(),
                0
            )
        )
    }

    /**
     * Fills a flow row: cover, keyword-highlighted title, unread count, a due-date or actionable
     * indicator for workflow flows, and the status message.
     */
    private fun bindFlow(holder: FlowViewHolder, flow: UserBinder) {
        CoverLoader.loadBinderPreview(holder.cover, flow)
        sectionHelper.highlight(BinderUtil.getMeetTitle(flow), keyword)
            .applyTo(holder.titleView)
        holder.unreadView.setUnreadCount(flow.getFeedUnreadCount())
        if (flow.getWorkflow() == null) {
            holder.meetIndicator.setVisibility(View.GONE)
        } else {
            val workflow = flow.getWorkflow()!!
            // A dueDate of 0 or less means there is no usable due date, so every date test below
            // requires 0 < dueDate first.
            val dueDate: Long = WorkflowUtil.getEarliestDueDate(workflow)
            val today: Boolean = 0 < dueDate && RelativeDateFormatter.isToday(dueDate)
            // Overdue wins only when the date has passed and is not today. A date earlier today
            // (dueDate <= now with today true) falls to showToday instead.
            if (0 < dueDate && dueDate <= System.currentTimeMillis() && !today) {
                holder.meetIndicator.setVisibility(View.VISIBLE)
                holder.meetIndicator.showOverdue()
            } else if (today) {
                holder.meetIndicator.setVisibility(View.VISIBLE)
                holder.meetIndicator.showToday()
            } else if (WorkflowUtil.hasActionableStep(workflow)) {
                holder.meetIndicator.setVisibility(View.VISIBLE)
                holder.meetIndicator.showActionable()
            } else {
                holder.meetIndicator.setVisibility(View.GONE)
            }
        }
        holder.subtitleView.setText(StatusMessages.getMessageFor(flow))
        holder.itemView.setOnClickListener(View.OnClickListener { v: View? ->
            OpenChat(
                context,
                null
            ).openChat(flow)
        })
    }

    /**
     * Fills a member-flow row. The member list always comes from the member flow, even when the
     * cover and title come from the matching chat binder.
     */
    private fun bindMemberFlow(holder: MemberFlowViewHolder, flow: UserBinder) {
        val chatFlow: UserBinder? =
            MepCoreManager.getInstance().getMessageManager().getUserBinder(flow.getBoardId())
        // If the message manager has no binder for this board id, the cover, title and unread
        // views show the member flow itself.
        if (chatFlow != null) {
            CoverLoader.loadBinderPreview(holder.cover, chatFlow)
            holder.titleView.setText(BinderUtil.getMeetTitle(chatFlow))
            holder.unreadView.setUnreadCount(chatFlow.getFeedUnreadCount())
            // Only the chat-binder branch sets a status message here, and the member-list step
            // below then replaces it, either with highlighted names or with an empty string.
            holder.membersView.setText(StatusMessages.getMessageFor(chatFlow))
        } else {
            CoverLoader.loadBinderPreview(holder.cover, flow)
            holder.titleView.setText(BinderUtil.getMeetTitle(flow))
            holder.unreadView.setUnreadCount(flow.getFeedUnreadCount())
        }
        var memberString = ""
        val members: MutableList<BoardCollaborator> = flow.innerBinder.members
        // Matching members are listed first, the rest follow
        val matchIterator: MutableIterator<BoardCollaborator> = members.iterator()
        var member: BoardCollaborator
        while (matchIterator.hasNext()) {
            member = matchIterator.next()
            if (matchesMember(member, keyword)) {
                memberString = memberString + DisplayNames.getDisplayName(member) + ", "
                // Each match is removed through the iterator, so the second pass over the same
                // list gives only the members that did not match.
                matchIterator.remove()
            }
        }
        // If the keyword is empty, matchesMember is true for everyone, so the first pass takes
        // every member and this loop appends nothing.
        val remainingIterator: Iterator<BoardCollaborator> = members.iterator()
        while (remainingIterator.hasNext()) {
            member = remainingIterator.next()
            memberString = memberString + DisplayNames.getDisplayName(member) + ", "
        }
        if (!TextUtils.isEmpty(memberString)) {
            // Strips the trailing ", " separator, for example "Ann, Bo, " becomes "Ann, Bo".
            memberString = memberString.substring(0, memberString.length - 2)
            holder.membersView.setVisibility(View.VISIBLE)
            sectionHelper.highlightNames(memberString, keyword, true)
                .applyTo(holder.membersView)
        } else {
            // The view's visibility is left as it was. Only the text is cleared.
            holder.membersView.setText("")
        }
        // The click opens the member flow passed in, not the chat binder looked up above.
        holder.itemView.setOnClickListener(View.OnClickListener { v: View? ->
            OpenChat(
                context,
                null
            ).openChat(flow)
        })
    }

    /**
     * Checks the keyword, ignoring case, against the display name first, then email, display
     * email, phone, display phone, unique id and display id, and returns true at the first field
     * that contains it.
     */
    private fun matchesMember(member: BoardCollaborator, keywords: String): Boolean {
        val name: String = DisplayNames.getDisplayName(member).lowercase(Locale.getDefault())
        // The name test uses the keyword with its spaces kept. An empty keyword matches every
        // name, because every string contains "".
        if (name.contains(keywords.lowercase(Locale.getDefault()))) {
            return true
        } else {
            val email: String? = member.email
            var keyword = keywords
            if (!TextUtils.isEmpty(keywords)) {
                // The other fields are checked with all spaces removed, so "j doe" is tested as
                // "jdoe".
                keyword = keywords.replace(" ".toRegex(), "")
            }

            if (!TextUtils.isEmpty(email) && email!!.lowercase(Locale.getDefault())
                    .contains(keyword.lowercase(Locale.getDefault()))
            ) {
                return true
            } else {
                val displayEmail: String? = member.displayEmail
                if (!TextUtils.isEmpty(displayEmail) && displayEmail!!.lowercase(Locale.getDefault())
                        .contains(keyword.lowercase(Locale.getDefault()))
                ) {
                    return true
                } else {
                    val phoneNumber: String? = member.phoneNumber
                    // The phone fields are not lowercased. Only the keyword is, which matters only
                    // if the keyword has letters in it.
                    if (!TextUtils.isEmpty(phoneNumber) && phoneNumber!!.contains(
                            keyword.lowercase(Locale.getDefault())
                        )
                    ) {
                        return true
                    } else {
                        val displayPhoneNumber: String? = member.displayPhoneNumber
                        if (!TextUtils.isEmpty(displayPhoneNumber) && displayPhoneNumber!!.contains(
                                keyword.lowercase(Locale.getDefault())
                            )
                        ) {
                            return true
                        } else {
                            val uniqueId: String? = member.uniqueId
                            if (!TextUtils.isEmpty(uniqueId) && uniqueId!!.lowercase(Locale.getDefault())
                                    .contains(keyword.lowercase(Locale.getDefault()))
                            ) {
                                return true
                            } else {
                                // A null or empty field is skipped and does not count as a match,
                                // so a member with only a non-matching name returns false here.
                                val displayId: String? = member.displayId
                                return (!TextUtils.isEmpty(displayId)
                                        && displayId!!.lowercase(Locale.getDefault())
                                    .contains(keyword.lowercase(Locale.getDefault())))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the load-more footer, so two flows and three member flows give 6 rows.
        return flows.size + memberFlows.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The footer is always the last position, and is checked before either list is indexed.
        if (position == itemCount - 1) {
            return TYPE_LOAD_MORE
        } else {
            // Positions below flows.size map to flows. With two flows and three member flows,
            // positions 0 and 1 are flows and 2 to 4 map to memberFlows indices 0 to 2.
            if (0 < flows.size && position < flows.size) {
                val flow = flows[position]
                if (!TextUtils.isEmpty(flow.boardId)) {
                    return TYPE_FLOW
                }
            } else {
                val memberFlow = memberFlows[position - flows.size]
                if (!TextUtils.isEmpty(memberFlow.boardId)) {
                    return TYPE_MEMBER_FLOW
                }
            }

            // An item with an empty boardId falls through to 0, which is TYPE_TITLE, so it is
            // drawn as a section header.
            return 0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleViewHolder) {
            // A header picks its text by range, the same way getItemViewType does: inside the
            // flows block it reads as the flows section, otherwise as the member flows section.
            if (0 < flows.size && position < flows.size) {
                holder.headerText.setText(R.string.section_flows.toInt())
            } else {
                holder.headerText.setText(R.string.section_member_flows.toInt())
            }
        } else if (holder is LoadMoreViewHolder) {
            holder.progress.setVisibility(if (loadMoreShown) View.VISIBLE else View.GONE)
        } else if (holder is FlowViewHolder) {
            // Uses the same offsets as getItemViewType: a flow uses its own position, and a member
            // flow uses its position minus flows.size.
            bindFlow(holder, flows[position])
        } else if (holder is MemberFlowViewHolder) {
            bindMemberFlow(holder, memberFlows[position - flows.size])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_TITLE -> {
                val titleView: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.filter_title.toInt(), parent, false)
                viewHolder = TitleViewHolder(titleView)
            }

            TYPE_FLOW -> {
                val flowView: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_flows.toInt(), parent, false)
                viewHolder = FlowViewHolder(flowView)
            }

            TYPE_MEMBER_FLOW -> {
                val memberFlowView: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.member_flows_filter.toInt(), parent, false)
                viewHolder = MemberFlowViewHolder(memberFlowView)
            }

            TYPE_LOAD_MORE -> {
                val loadMoreView: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.load_more.toInt(), parent, false)
                viewHolder = LoadMoreViewHolder(loadMoreView)
            }

            else -> {
                val loadMoreView: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.load_more.toInt(), parent, false)
                viewHolder = LoadMoreViewHolder(loadMoreView)
            }
        }

        return viewHolder
    }

    /**
     * Does not notify the adapter, so the footer updates only when it is next bound. showLoadMore
     * does notify.
     */
    fun setLoadMoreShown(visible: Boolean) {
        this.loadMoreShown = visible
    }

    /**
     * Does not redraw the rows. The new keyword takes effect when rows are next bound, for example
     * after setFlows.
     */
    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }

    /**
     * Replaces both lists and redraws everything. A null or empty flows list leaves only member
     * flows and the footer.
     */
    fun setFlows(flows: List<UserBinder>?, memberFlows: List<UserBinder>) {
        this.flows.clear()
        if (flows != null && !flows.isEmpty()) {
            this.flows.addAll(flows)
        }

        this.memberFlows.clear()
        this.memberFlows.addAll(memberFlows)
        notifyDataSetChanged()
    }

    fun showLoadMore(isShow: Boolean) {
        loadMoreShown = isShow
        notifyDataSetChanged()
    }

    companion object {
        /**
         * TYPE_TITLE equals the 0 that getItemViewType falls back to for items without a boardId.
         */
        private const val TYPE_TITLE: Int = 0
        private const val TYPE_FLOW: Int = 1
        private const val TYPE_MEMBER_FLOW: Int = 2
        private const val TYPE_LOAD_MORE: Int = 3
    }
}
