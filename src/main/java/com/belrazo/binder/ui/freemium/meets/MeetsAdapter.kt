/*
 * Binds meets (UserBinder) into item_meet rows for a RecyclerView. The displayed rows come from
 * the AsyncListDiffer's current list. The separate meets list decides only whether a row takes the
 * restart path. bind first resets the recycled views, then sets the title icon, the date tiles and
 * the detail text from the meet's state. refreshButtons then shows at most one set of actions and
 * tags each button with an EventTag holding the meet and a type. The companion exposes an
 * ascending comparator by meet sort time.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.media2.BinderUtil
import app.model2.UserBinder
import app.res.R
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.DialogUtils
import app.attachment.AccountEvent
import theme.ColorUtils
import java.util.Calendar

/**
 * The single clickListener is attached to every row and every button; when it is null, none of
 * them has a listener.
 */
class MeetsAdapter(private val context: Context, private val clickListener: View.OnClickListener?) :
    RecyclerView.Adapter<MeetsAdapter.MeetViewHolder>() {
    private val diffCallback = MeetDiffCallback()
    /**
     * Item count and bound rows come only from differ.currentList. A list given to
     * differ.submitList is diffed in the background and then dispatched to this adapter.
     */
    val differ = AsyncListDiffer(this, diffCallback)

    /**
     * This list is not displayed. bind looks for the meet here with == to choose the restart path.
     */
    val meets: MutableList<UserBinder> = ArrayList()

    override fun getItemCount(): Int {
        return differ.currentList.count()
    }

    override fun onBindViewHolder(holder: MeetViewHolder, position: Int) {
        val meet = differ.currentList[position]
        holder.bind(meet)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_meet, parent, false)
        return MeetViewHolder(v)
    }

    inner class MeetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView?
        private val detailView: TextView?
        private val primaryButton: Button?
        private val actionGroup: View?
        private val declineButton: Button?
        private val acceptButton: Button?
        private val monthView: TextView?
        private val dayView: TextView?
        private val mutedColor: Int
        private val accentColor: Int
        private val defaultColor: Int


        init {
            titleView = itemView.findViewById<TextView>(R.id.tv_title)
            detailView = itemView.findViewById<TextView>(R.id.tv_detail)
            primaryButton = itemView.findViewById<Button>(R.id.btn_primary)
            actionGroup = itemView.findViewById<View>(R.id.action_group)
            declineButton = itemView.findViewById<Button>(R.id.btn_decline)
            acceptButton = itemView.findViewById<Button>(R.id.btn_accept)

            monthView = itemView.findViewById<TextView>(R.id.tv_month)
            dayView = itemView.findViewById<TextView>(R.id.tv_day)
            // The colours are resolved once per holder and reused on every rebind.
            mutedColor = ColorUtils.getThemeColor(itemView, R.attr.mutedTextColor)
            accentColor = ColorUtils.getThemeColor(itemView, R.attr.accentTextColor)
            defaultColor = context.resources.getColor(R.color.month_text)

            // One listener serves all four views and tells them apart by tag. The row's tag is the
            // meet, and each button's tag is an EventTag.
            itemView.setOnClickListener(clickListener)
            primaryButton?.setOnClickListener(clickListener)
            declineButton?.setOnClickListener(clickListener)
            acceptButton?.setOnClickListener(clickListener)
        }

        /**
         * The first matching case wins, in this order: restartable, in progress, ready to join,
         * can auto-start. An in-progress meet that is also in meets therefore gets restart rather
         * than join. If no case matches, the controls stay hidden as bind left them.
         */
        private fun refreshButtons(meet: UserBinder, restartable: Boolean) {
            if (restartable) {
                // restart
                if (primaryButton != null) {
                    primaryButton.setVisibility(View.VISIBLE)
                    val tag = AccountEvent.EventTag()
                    tag.event = meet
                    tag.type = 4
                    primaryButton.setTag(tag)
                    primaryButton.setText(R.string.restart)
                    Log.d(TAG, "refreshButtons: restart")
                }
            } else if (BinderUtil.isMeetInProgress(meet)) {
                // join
                if (primaryButton != null) {
                    primaryButton.setVisibility(View.VISIBLE)
                    val tag = AccountEvent.EventTag()
                    tag.event = meet
                    primaryButton.setTag(tag)

                    // Rejoin is shown when LiveMeetManager reports this meet's session key as the
                    // current meet; otherwise join is shown.
                    if (LiveMeetManager.isCurrentMeet(meet.meetSessionKey)) {
                        tag.type = 2
                        primaryButton.setText(R.string.rejoin)
                        Log.d(TAG, "refreshButtons: rejoin")
                    } else {
                        tag.type = 1
                        primaryButton.setText(R.string.join)
                        Log.d(TAG, "refreshButtons: join")
                    }
                }
            } else if (BinderUtil.isReadyToJoin(meet)) {
                if (primaryButton != null) {
                    primaryButton.setVisibility(View.VISIBLE)
                    primaryButton.setText(R.string.start)

                    val tag = AccountEvent.EventTag()
                    tag.type = 0
                    tag.event = meet
                    primaryButton.setTag(tag)
                    Log.d(TAG, "refreshButtons: start")
                }
            } else if (BinderUtil.canAutoStartMeet(meet)) {
                if (actionGroup != null) {
                    actionGroup.setVisibility(View.VISIBLE)

                    // The decline button gets its own tag object, because setting type 5 on the
                    // shared instance would change the accept button's tag as well.
                    var tag = AccountEvent.EventTag()
                    tag.type = 3
                    tag.event = meet
                    acceptButton?.setTag(tag)
                    tag = AccountEvent.EventTag()
                    tag.type = 5
                    tag.event = meet
                    declineButton?.setTag(tag)
                    Log.d(TAG, "refreshButtons: accept / decline")
                }
            }
        }

        fun bind(meet: UserBinder) {
            val expired = BinderUtil.isOutdated(meet)
            Log.d(TAG, "bind: meet=$meet, isPast=$expired")
            itemView.tag = meet

            titleView?.setText(meet.displayName)
            // The pending icon needs all of these: an available board, a positive scheduled start,
            // no actual start yet, no participants and not outdated.
            if (meet.board?.isAvailable() == true && meet.scheduledStartTime > 0 &&
                meet.meetStartTime <= 0 && !meet.hasParticipants() && !expired
            ) {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_meet_pending,
                    0, 0, 0
                )
            } else {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            val startTime = BinderUtil.getMeetStartTime(meet)
            val endTime = BinderUtil.getMeetEndTime(meet)

            // Both time strings use time-only formatting plus the extra flags from DialogUtils.
            val flags = DateUtils.FORMAT_SHOW_TIME or
                    DialogUtils.getTimeFormatFlags(context)
            val startTimeStr = DateUtils.formatDateTime(context, startTime, flags)
            val endTimeStr = DateUtils.formatDateTime(context, endTime, flags)

            val cal = Calendar.getInstance()
            cal.timeInMillis = startTime
            // The formatter patterns give a two-digit day and the locale's short month name, so a
            // start on January 5 shows 05 and Jan.
            dayView?.text = String.format("%td", cal)
            monthView?.text = String.format("%tb", cal)

            // Holders are recycled, and refreshButtons only ever makes controls visible. So both
            // action areas and the strike-through are cleared here before the state is applied.
            primaryButton?.visibility = View.GONE
            actionGroup?.visibility = View.GONE
            titleView?.paintFlags =
                titleView?.paintFlags?.and(Paint.STRIKE_THRU_TEXT_FLAG.inv()) ?: 0

            // A meet found in meets skips the muted past styling below and is offered a restart.
            val existed = meets.firstOrNull { it == meet }
            // A past meet not in meets gets muted dates and its time range. If it has a record
            // binder, a recording icon is set as the start drawable and tinted.
            if (expired && existed == null) {
                monthView?.setTextColor(mutedColor)
                dayView?.setTextColor(mutedColor)
                detailView?.text = context.getString(R.string.time_range, startTimeStr, endTimeStr)
                if (meet.meetRecordBinder != null) {
                    titleView?.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_recording,
                        0,
                        0,
                        0
                    )

                    val drawables = titleView?.compoundDrawables
                    var drawableStart: Drawable? = null
                    if (drawables != null) {
                        drawableStart = drawables[0]
                    }
                    if (drawableStart != null) {
                        DrawableCompat.setTint(
                            drawableStart,
                            ColorUtils.getThemeColor(titleView!!, R.attr.recordingIconTint)
                        )
                    }
                }
            } else if (meet.rsvpStatus == 20) {
                // An rsvpStatus of 20 gives muted dates, a struck-through title and the declined
                // text instead of a time range.
                monthView?.setTextColor(mutedColor)
                dayView?.setTextColor(mutedColor)
                titleView?.paintFlags = titleView?.paintFlags?.or(Paint.STRIKE_THRU_TEXT_FLAG) ?: 0
                detailView?.text = context.getString(R.string.declined)
            } else {
                // The normal case uses the month colour for the month and the accent colour for
                // the day.
                monthView?.setTextColor(defaultColor)
                dayView?.setTextColor(accentColor)
                detailView?.text = context.getString(R.string.time_range, startTimeStr, endTimeStr)
            }


            refreshButtons(meet, existed != null)
        }
    }

    private class MeetDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
        /**
         * Identity is ==, and contents never match. So every item kept between lists is reported
         * as changed and bound again on each submit.
         */
        override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            return false
        }
    }

    companion object {
        private val TAG = "MeetsAdapter"

        /**
         * The getter reads the comparator when called, so declaring ascendingComparator further
         * down is not a problem.
         */
        val comparator: Comparator<UserBinder>
            get() = ascendingComparator

        private val descendingComparator =
            Comparator { lft: UserBinder, rth: UserBinder ->
                compareMeetsDescending(
                    lft,
                    rth
                )
            }

        private fun compareMeetsAscending(lft: UserBinder, rth: UserBinder): Int {
            return BinderUtil.getMeetSortTime(lft).compareTo(BinderUtil.getMeetSortTime(rth))
        }

        /**
         * Negating the ascending result reverses the order. With sort times 100 and 200, compareTo
         * gives -1, which becomes 1, so 200 sorts first.
         */
        private fun compareMeetsDescending(lft: UserBinder, rth: UserBinder): Int {
            return -BinderUtil.getMeetSortTime(lft).compareTo(BinderUtil.getMeetSortTime(rth))
        }

        private val ascendingComparator = Comparator { lft: UserBinder, rth: UserBinder ->
            compareMeetsAscending(lft, rth)
        }
    }
}
