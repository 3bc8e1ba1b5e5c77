/*
 * Renders a mixed list of ActionEntity rows in a RecyclerView: section headers, an empty
 * placeholder, a bottom button, a dismissible guide banner, two load-more rows, and action rows
 * for to-dos, transactions and e-sign documents. Each entity's type string is mapped by
 * getItemViewType to one of the private int constants, onCreateViewHolder maps that constant to a
 * layout, and onBindViewHolder switches on the same string again to fill the row. The list is
 * changed through getActions(), which returns the backing list itself, so whoever edits it must
 * also notify the adapter. All taps are reported through the one ActionListener given to
 * setListener.
 */
package com.belrazo.mepsdk.actions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.action.ActionEntity
import app.feed.action.EntityIcons
import app.feed.action.IconType
import app.media2.BinderActionUtil
import app.interactor.AppContext
import app.media2.DisplayNames
import app.media2.PreferenceStore
import app.media2.RelativeDateFormatter
import app.model2.User as Actor
import app.model2.Board
import com.belrazo.binder.ui.common.BinderDetail
import app.model2.BoardCollaborator
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.res.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * context is dereferenced with !! when binding to-do rows, e-sign rows and transactions with a
 * custom icon, so it must be non-null whenever such a row is bound.
 */
class ActionListAdapter(private var context: Context?, private val isFromOverView: Boolean = false) :
    RecyclerView.Adapter<ActionListAdapter.ActionViewHolder>() {

    /**
     * Backing list in display order; adapter position i always shows actions[i].
     */
    private val actions = mutableListOf<ActionEntity>()

    /**
     * Every call goes through ?., so while this is null all row taps are ignored.
     */
    private var listener: ActionListener? = null

    companion object

    interface ActionListener {
        fun onActionSelected(actionEntity: ActionEntity)
        /**
         * Called when a load-more row is tapped, with true only when that row's checked flag is
         * true; a null flag counts as false.
         */
        fun onTurnChanged(isYourTurn: Boolean)
        fun onBottomClicked()
    }

    /**
     * One holder class serves all seven layouts, so each lookup is nullable: a layout holds only
     * some of these ids, and the ?. calls during binding skip the missing views.
     */
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView? = itemView.findViewById(R.id.name_text)
        val countView: TextView? = itemView.findViewById(R.id.count_text)
        val subtitleView: TextView? = itemView.findViewById(R.id.subtitle_text)
        val iconView: ImageView? = itemView.findViewById(R.id.icon_image)
        val detailView: TextView? = itemView.findViewById(R.id.detail_text)
        val timeView: TextView? = itemView.findViewById(R.id.time_text)
        val dueView: TextView? = itemView.findViewById(R.id.due_text)
        val overdueView: TextView? = itemView.findViewById(R.id.overdue_text)
        val dividerView: View? = itemView.findViewById(R.id.divider)
        val actionButton: View? = itemView.findViewById(R.id.action_button)
        val coverView: MXCoverView? = itemView.findViewById(R.id.cover_view)
        val guideView: ImageView? = itemView.findViewById(R.id.guide_image)
        val titleView: TextView? = itemView.findViewById(R.id.title_text)
        val workFlowView: WorkFlowIndicator? = itemView.findViewById(R.id.workflow_indicator)
        val loadMoreView: TextView? = itemView.findViewById(R.id.load_more_text)
        val progressView: CircularProgressIndicator? = itemView.findViewById(R.id.progress_indicator)
    }

    fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    /**
     * Any type string not listed here, null included, becomes TYPE_ACTION, so onBindViewHolder
     * also sends it down the action-row path.
     */
    override fun getItemViewType(position: Int): Int {
        return when (actions[position].type) {
            "header" -> TYPE_HEADER
            "empty" -> TYPE_EMPTY
            "bottom" -> TYPE_BOTTOM
            "guide" -> TYPE_GUIDE_BANNER
            "load_more" -> TYPE_BINDER_LIST_LOAD_MORE
            "data_load_more" -> TYPE_ACTION_LIST_LOAD_MORE
            else -> TYPE_ACTION
        }
    }

    /**
     * Hands out the live list, not a copy; edits show on screen only after the caller calls one of
     * the notify methods.
     */
    fun getActions(): MutableList<ActionEntity> {
        return actions
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ActionViewHolder {
        var view: View? = null
        when (viewType) {
            TYPE_HEADER -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.action_list_header, parent, false)
            }
            TYPE_ACTION -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.action_list_item, parent, false)
            }
            TYPE_BOTTOM -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.action_list_bottom, parent, false)
            }
            TYPE_EMPTY -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.action_list_empty, parent, false)
            }
            TYPE_GUIDE_BANNER -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.action_list_guide, parent, false)
            }
            TYPE_BINDER_LIST_LOAD_MORE -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.binder_list_load_more, parent, false)
            }
            TYPE_ACTION_LIST_LOAD_MORE -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.action_list_load_more, parent, false)
            }
        }
        // view stays null only for a viewType outside the seven constants, which getItemViewType
        // never returns.
        return ActionViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val actionEntity = actions[position]
        val any = actionEntity.entity
        // Runs before the type switch, so the workflow indicator is set on every kind of row that
        // has one; a null entity passes a null binder id.
        updateTurnIndicator(Board(any?.binderId), holder)
        when (actionEntity.type) {
            "empty" -> {
                holder.nameView?.text = actionEntity.label
                return
            }
            "data_load_more", "load_more" -> {
                // Each bind resets the row to idle (text shown, spinner hidden). A tap swaps to
                // the spinner and calls onTurnChanged, and the row only goes back to idle when it
                // is bound again.
                holder.loadMoreView?.let { loadMoreView ->
                    loadMoreView.visibility = View.VISIBLE
                    holder.progressView?.visibility = View.GONE
                    loadMoreView.setOnClickListener {
                        holder.progressView?.visibility = View.VISIBLE
                        loadMoreView.visibility = View.GONE
                        listener?.onTurnChanged(actionEntity.checked == true)
                    }
                }
                return
            }
            "header" -> {
                holder.nameView?.text = actionEntity.label
                // The count sits beside the label in parentheses, e.g. a title of "3" gives "
                // (3)".
                holder.countView?.text =
                    String.format(" (%1\$s)", actionEntity.title)
                return
            }
            "bottom" -> {
                holder.actionButton?.setOnClickListener {
                    listener?.onBottomClicked()
                }
                return
            }
            "guide" -> {
                // Stores the flag as false, then removes index 0, so the guide row must be first
                // in the list; notifyDataSetChanged rebinds every row.
                holder.guideView?.setOnClickListener {
                    PreferenceStore.put(
                        holder.guideView?.context,
                        "show_action_overview_guide_message", false
                    )
                    actions.removeAt(0)
                    notifyDataSetChanged()
                }
                return
            }
        }
        // Only action rows reach this point. The whole row and its action button both report
        // onActionSelected.
        holder.itemView.setOnClickListener { listener?.onActionSelected(actionEntity) }
        var title = ""
        var subTitle = ""
        var dueDate = 0L
        var completeTime = 0L
        // Each branch of the when below assigns this; an unknown entity type gets 0.
        var startTime: Long
        var creator: BoardCollaborator? = null
        val assignees = mutableListOf<Actor>()
        // Finished items fill completeTime and open items fill dueDate, so at most one of the two
        // comes from the entity; the other stays 0.
        when (any) {
            is Todo -> {
                title = any.name
                subTitle = context!!.getString(R.string.To_Do_)
                startTime = any.createdTime
                creator = any.creator
                if (any.isCompleted) {
                    completeTime = any.completedTime
                } else {
                    dueDate = any.dueDate
                }
                any.assignee?.let {
                    assignees.add(it)
                }
                holder.iconView?.setImageResource(R.drawable.ic_action_todo)
            }
            is Transaction -> {
                title = any.title
                subTitle = BinderActionUtil.getTransactionTypeName(any)
                if (EntityIcons.hasCustomIcon(any)) {
                    EntityIcons.loadIcon(context!!, any, holder.iconView!!, IconType.ACTION_ICON)
                }else{
                    holder.iconView?.setImageResource(BinderActionUtil.getTransactionIconRes(any))
                }
                startTime = any.createdTime
                creator = any.creator
                if (any.isCompleted) {
                    completeTime = any.completedTime
                } else {
                    dueDate = any.dueDate
                }
                // Adds one assignee per step that has one, so an actor assigned to two steps is
                // added twice.
                any.steps.forEach {
                    val assignee = it.assignee
                    if (assignee != null) {
                        assignees.add(assignee)
                    }
                }
            }
            is SignDocument -> {
                title = any.name
                subTitle = context!!.getString(R.string.E_Sign)
                startTime = any.createdTime
                creator = any.creator
                // A closed document is shown with its completion time, like a completed one.
                if (any.isCompleted || any.isClosed) {
                    completeTime = any.completedTime
                } else {
                    dueDate = any.dueDate
                }
                any.orderedSignees.forEach {
                    val assignee = it.actor
                    if (assignee != null) {
                        assignees.add(assignee)
                    }
                }
                holder.iconView?.setImageResource(R.drawable.ic_action_esign)
            }
            else -> {
                startTime = 0L
            }
        }
        // The cover strip is hidden when there are no assignees; otherwise the whole list,
        // duplicates included, goes to CoverLoader.
        if (assignees.isEmpty()) {
            holder.coverView?.visibility = View.GONE
        } else {
            holder.coverView?.visibility = View.VISIBLE
            CoverLoader.loadTopThreeCovers(holder.coverView!!, assignees)
        }
        holder.nameView?.text = title
        holder.detailView?.text = subTitle
        // Joins the relative start time and the creator's display name with a bullet. An unknown
        // entity type passes a start time of 0 and a null creator.
        holder.subtitleView?.text = String.format(
            "%1\$s \u2022 %2\$s",
            RelativeDateFormatter.formatRelativeDateTime(startTime),
            DisplayNames.userDisplayName(creator)
        )
        bindDueDate(dueDate, holder)
        bindCompletedTime(actionEntity, completeTime, holder)
        // The divider shows only when the next row exists and is not an action row, e.g. the last
        // action before a header. It stays hidden between two action rows and on the last row.
        if ((position < itemCount - 1) &&
            (getItemViewType(position + 1) != TYPE_ACTION)
        ) {
            holder.dividerView?.visibility = View.VISIBLE
        } else {
            holder.dividerView?.visibility = View.GONE
        }

        // Show the type label only when the title leaves enough room for it
        holder.titleView?.post {
            // post defers this until after layout, so measuredWidth is the title's laid-out width
            // and not 0.
            val width = holder.titleView?.measuredWidth
            val maxWidth =
                context?.resources?.getDimension(R.dimen.action_title_min_width)?.toInt()
            // The tag makes the width check run once per entity and detail view; rebinding the
            // same entity skips it, while a new entity runs it again.
            if (actionEntity != holder.detailView?.tag) {
                holder.detailView?.tag = actionEntity
                // A title no wider than the limit hides the label. A hidden label comes back only
                // if the title width minus the label width and twice the padding still exceeds the
                // limit, e.g. 300 - (100 + 2*16) = 168 > 120. A label that is already visible
                // stays visible.
                if (width!! <= maxWidth!!) {
                    holder.detailView?.visibility =
                        View.GONE
                } else if (holder.detailView?.visibility == View.GONE) {
                    val detailWidth =
                        holder.detailView.paint.measureText(subTitle).toInt()
                    val availableWidth =
                        width - (detailWidth + AppContext.getDimensionPixelSize(R.dimen.action_detail_padding) * 2)
                    if (availableWidth > maxWidth) {
                        holder.detailView.visibility =
                            View.VISIBLE
                    }
                }
            }
        }
        holder.actionButton?.setOnClickListener {
            listener?.onActionSelected(actionEntity)
        }
    }

    /**
     * The workflow indicator is visible only for boards whose isTypeOneHundred is true.
     */
    private fun updateTurnIndicator(
        binderObject: Board,
        holder: ActionViewHolder
    ) {
        if (binderObject.isTypeOneHundred) {
            holder.workFlowView?.visibility = View.VISIBLE
        } else {
            holder.workFlowView?.visibility = View.GONE
        }
    }

    private fun bindCompletedTime(
        actionEntity: ActionEntity,
        completeTime: Long,
        holder: ActionViewHolder
    ) {
        // With a completion time, the row shows it with the completed icon. With checked true but
        // no time, it is shown without an icon and its text is not set here. Otherwise it is
        // hidden.
        if (actionEntity.checked == true || completeTime > 0) {
            if (completeTime > 0) {
                holder.timeView?.text = RelativeDateFormatter.formatRelativeDateTime(completeTime)
                holder.timeView?.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_action_completed,
                    0, 0, 0
                )
            } else {
                holder.timeView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            holder.timeView?.visibility = View.VISIBLE
        } else {
            holder.timeView?.visibility = View.GONE
        }
    }

    /**
     * Three cases: a future due date shows the due label, 0 hides both labels, and any other past
     * value shows the overdue label.
     */
    private fun bindDueDate(dueDate: Long, holder: ActionViewHolder) {
        val now = System.currentTimeMillis()
        if (dueDate > now) {
            holder.overdueView?.visibility = View.GONE
            holder.dueView?.visibility = View.VISIBLE
            // Near dates use the short due-soon text instead of the formatted date.
            if (RelativeDateFormatter.isNearFuture(dueDate)) {
                holder.dueView?.text =
                    context?.resources?.getString(R.string.due_soon)
            } else {
                holder.dueView?.text = context?.resources?.getString(
                    R.string.due_date,
                    RelativeDateFormatter.formatRelativeOrDate(
                        dueDate, false, true,
                        false, true
                    )
                )
            }
        } else if (dueDate == 0L || dueDate > System.currentTimeMillis()) {
            holder.overdueView?.visibility = View.GONE
            holder.dueView?.visibility = View.GONE
        } else {
            // Overdue dates within the last week use the recent overdue text; older ones use the
            // plain text.
            if (RelativeDateFormatter.isWithinLastWeek(dueDate)) {
                holder.overdueView?.text =
                    context?.resources?.getString(R.string.overdue_recent)
            } else {
                holder.overdueView?.text =
                    context?.resources?.getString(R.string.overdue)
            }
            holder.overdueView?.visibility = View.VISIBLE
            holder.dueView?.visibility = View.GONE
        }
    }
}

/**
 * File-private view-type ids; they only need to be distinct, since they never leave this adapter.
 */
private const val TYPE_HEADER = 1
private const val TYPE_ACTION = 2
private const val TYPE_BOTTOM = 3
private const val TYPE_EMPTY = 4
private const val TYPE_GUIDE_BANNER = 5
private const val TYPE_BINDER_LIST_LOAD_MORE = 6
private const val TYPE_ACTION_LIST_LOAD_MORE = 7
