/*
 * Shows client groups as selectable rows keyed by teamId and answers the selectability checks used
 * by the key provider, predicate and touch listener. setTeams fills both the ordered list and the
 * id map that the position, key and selection lookups read. A group passes the member-limit check
 * when its id is exempt or it has fewer than 40 members, and a non-empty allowed list further
 * restricts ids. The lateinit tracker must be assigned before any row is bound or selectedGroups
 * is read.
 */
package app.clientgroups

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import app.model2.Team
import app.res.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * Adapter implementation for Groups on the client.
 */
class GroupsAdapter(private val context: Context) :
    RecyclerView.Adapter<GroupsAdapter.GroupViewHolder>() {

    /**
     * Read by onBindViewHolder and selectedGroups; reading it before assignment throws.
     */
    lateinit var tracker: SelectionTracker<String>

    private val items = ArrayList<Team>(3)
    /**
     * Maps teamId to team for key-based checks; a teamId repeated in setTeams keeps only the last
     * team.
     */
    private val itemsById: MutableMap<String, Team> =
        HashMap()
    private val allowedIds: MutableList<String> = ArrayList()
    private val exemptIds: MutableList<String> = ArrayList()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Control if this position can be selected or deselected.
     * Groups with 40 or more members can only be selected when exempt.
     */
    fun canSelectPosition(position: Int): Boolean {
        val group: Team = items[position]
        // Example: a non-exempt group with 39 members is selectable, one with 40 is not.
        if (group != null && exemptIds.contains(group.teamId)) {
            return true
        } else return group.memberCount < 40
    }

    /**
     * Control if this item can be selected or deselected.
     */
    fun canSelectKey(key: String): Boolean {
        // Unknown keys are never selectable, so keys left over from a replaced list cannot be set.
        val group: Team? = itemsById.get(key)
        if (group != null && exemptIds.contains(group.teamId)) {
            return true
        }
        return group != null && group.memberCount < 40
    }

    fun getKeyAt(position: Int): String {
        // Positions past the end yield an empty key instead of throwing.
        return if (position < items.size) items[position].teamId else ""
    }

    fun positionOf(key: String): Int {
        val group: Team? = itemsById.get(key)
        // Returns -1 for unknown keys; indexOf scans the list linearly.
        return if (group != null) items.indexOf(group) else -1
    }

    val selectedGroups: List<Team>
        get() {
            // Walks the tracker's selected keys and drops any that no longer match a loaded team.
            val selectedItemIds = tracker.selection
            val selectedChats = ArrayList<Team>()

            for (id in selectedItemIds) {
                val group: Team? = itemsById.get(id)
                if (group != null) {
                    selectedChats.add(group)
                }
            }

            return selectedChats
        }

    fun isAllowed(key: String): Boolean {
        // Example: with allowed ids [a, b], key c is not allowed; with an empty list every key is
        // allowed.
        return if (allowedIds.isNotEmpty()) allowedIds.contains(key) else true
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group: Team = items[position]
        // Selection state comes from the tracker, so a recycled holder shows the checkbox state of
        // its new group.
        holder.bind(group, tracker.isSelected(group.teamId))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.client_group_list_item, parent, false)
        return GroupViewHolder(itemView)
    }

    /**
     * Replaces the previous exempt list; rows already bound keep their old enabled state until
     * rebound.
     */
    fun setExemptIds(ids: List<String>) {
        exemptIds.clear()
        exemptIds.addAll(ids)
    }

    /**
     * Clears and refills both the list and the map together so they stay consistent; teams keep
     * the given order.
     */
    fun setTeams(teams: List<Team>) {
        items.clear()
        itemsById.clear()
        items.addAll(teams)
        for (team in teams) {
            itemsById.put(team.teamId, team)
        }
    }

    fun setAllowedIds(ids: MutableList<String>) {
        allowedIds.clear()
        allowedIds.addAll(ids)
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkBox: CheckBox
        private val titleView: TextView
        private val subtitleView: TextView
        private val avatarView: MXCoverView
        private val externalIndicator: View

        /**
         * The Group this viewholder is currently binding.
         */
        private var group: Team? = null

        /**
         * Bind to a group.
         */
        fun bind(group: Team, isSelected: Boolean) {
            this.group = group
            titleView.text = group.name
            val memberCount: Int = group.memberCount
            subtitleView.text =
                context.getResources().getQuantityString(R.plurals.member_count, memberCount, memberCount)

            CoverLoader.loadFileCover(avatarView, group)

            checkBox.setChecked(isSelected)

            // A row is enabled only when both the member-limit and allowed checks pass; otherwise
            // it is dimmed to 30% opacity and disabled.
            if (canSelectKey(group.teamId) && isAllowed(group.teamId)) {
                avatarView.setAlpha(1.0f)
                titleView.setAlpha(1.0f)
                subtitleView.setAlpha(1.0f)
                checkBox.setEnabled(true)
                itemView.setEnabled(true)
            } else {
                avatarView.setAlpha(0.3f)
                titleView.setAlpha(0.3f)
                subtitleView.setAlpha(0.3f)
                itemView.setEnabled(false)
                checkBox.setEnabled(false)
            }
        }

        /**
         * Make the selection proxy for this ViewHolder.
         */
        fun createItemDetails(): ItemDetailsLookup.ItemDetails<String> {
            return object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    return getBindingAdapterPosition()
                }

                override fun getSelectionKey(): String {
                    // Throws if this holder has never been bound.
                    return group!!.teamId
                }

                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    // Every touch on the row counts as inside the hotspot, so a single tap toggles
                    // selection without a long press first.
                    return true
                }
            }
        }

        init {
            checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
            titleView = itemView.findViewById<TextView>(R.id.tv_title)
            subtitleView = itemView.findViewById<TextView>(R.id.tv_subtitle)
            avatarView = itemView.findViewById<MXCoverView>(R.id.user_avatar)
            externalIndicator = itemView.findViewById<View>(R.id.external_indicator)

            checkBox.setVisibility(View.VISIBLE)
            subtitleView.setVisibility(View.VISIBLE)
            externalIndicator.setVisibility(View.GONE)
        }
    }
}
