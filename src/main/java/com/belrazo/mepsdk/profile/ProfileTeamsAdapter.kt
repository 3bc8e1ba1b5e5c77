/*
 * Shows a profile's teams as a list whose first row is always a header, followed by either one
 * placeholder row when there are no teams or one row per team. getItemCount and getItemViewType
 * both work from the same layout rule, and onBindViewHolder maps each row after the header to
 * teams[position - 1]. setTeams sorts and stores the teams in their own list. setCanEdit changes
 * whether the header's edit button shows. A tap on that button is passed to the listener.
 */
package com.belrazo.mepsdk.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model2.Team
import app.res.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Collections

class ProfileTeamsAdapter(listener: OnEditGroupsListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the header's edit clicks; the safe call in onEditGroupsClicked skips the callback
     * when this is null.
     */
    private var listener: OnEditGroupsListener? = listener
    private val teams: MutableList<Team> = mutableListOf()
    private var canEdit: Boolean = false

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_TEAM = 1
        private const val TYPE_EMPTY = 2
    }

    private fun onEditGroupsClicked(view: View) {
        listener?.onEditGroupsClicked()
    }

    /**
     * The header always takes one row, and an empty list adds one placeholder row: no teams gives
     * 2, three teams give 4.
     */
    override fun getItemCount(): Int {
        if (teams.isEmpty()) {
            return 2
        }
        return teams.size + 1
    }

    /**
     * With no teams, position 1 is the placeholder; otherwise every position after 0 is a team
     * row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TYPE_HEADER
        }
        if (teams.size == 0) {
            return TYPE_EMPTY
        }
        return TYPE_TEAM
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
        // Only the header row depends on canEdit, so just position 0 is rebound.
        notifyItemRangeChanged(0, 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.messageView.text =
                holder.messageView.resources.getString(R.string.profile_teams_title)
            if (canEdit) {
                holder.editButton.visibility = View.VISIBLE
                // Setting the listener on every bind replaces any earlier one, so a recycled
                // header never fires twice.
                holder.editButton.setOnClickListener {
                    onEditGroupsClicked(it)
                }
            } else {
                holder.editButton.visibility = View.GONE
            }
        } else if (holder is TeamViewHolder) {
            // The header takes position 0, so rows are shifted by one: position 3 shows teams[2].
            val team = teams[position - 1]
            CoverLoader.loadFileCover(holder.avatarView, team)
            holder.titleView.text = team.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // The else branch also catches TYPE_TEAM and any unknown type.
        when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_profile_teams_header, parent, false)
                holder = com.belrazo.mepsdk.profile.ProfileTeamsAdapter.HeaderViewHolder(view)
            }
            TYPE_EMPTY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_profile_empty_teams, parent, false)
                holder = com.belrazo.mepsdk.profile.ProfileTeamsAdapter.EmptyTeamsViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_profile_team, parent, false)
                holder = com.belrazo.mepsdk.profile.ProfileTeamsAdapter.TeamViewHolder(view)
            }
        }
        return holder
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes creating the holder throw if the inflated layout lacks either id.
         */
        val messageView: AppCompatTextView = itemView.findViewById(R.id.tv_message)!!
        val editButton: Button = itemView.findViewById(R.id.button_edit_groups)!!
    }

    class TeamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: MXCoverView = itemView.findViewById(R.id.profile_client_avatar)!!
        val titleView: AppCompatTextView = itemView.findViewById(R.id.profile_client_group_title)!!
    }

    /**
     * The placeholder layout needs no binding, so this holder keeps no views.
     */
    class EmptyTeamsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    fun setTeams(teams: List<Team>) {
        // Sorts the given list in place by name, ignoring case
        val comparator = { o1: Team, o2: Team -> o1.name.compareTo(o2.name, true) }
        Collections.sort(teams, comparator)
        // The adapter keeps its own copy, so later changes to the caller's list do not change the
        // rows.
        this.teams.clear()
        this.teams.addAll(teams)
    }

    /**
     * Implemented by the screen that opens the team editor.
     */
    interface OnEditGroupsListener {
        fun onEditGroupsClicked()
    }
}
