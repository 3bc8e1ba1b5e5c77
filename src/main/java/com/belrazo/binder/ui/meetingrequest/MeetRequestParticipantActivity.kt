/*
 * Shows a read-only list of a meeting request's participants, each row labelled host, assignee,
 * both, or participant. createIntent packs the contacts, host id and assignee ids into intent
 * extras, and onCreate reads them back, sorts the contacts, puts the count in the toolbar title
 * and attaches ParticipantAdapter. The adapter reads the activity's contacts, hostId and
 * assigneeIds fields directly instead of holding its own copy. Each row is bound by the runtime
 * type of the contact's item: workflow role, team, user (an owner board collaborator is shown as a
 * team), email invitee or local contact.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contact.ContactInfo
import app.interactor.MyProfileInteractorImpl
import app.media2.DisplayNames
import app.media2.PhoneFormatter
import app.model2.BoardCollaborator
import app.model2.Team
import app.model2.User
import app.model2.WorkflowRole
import app.page.BaseActivity
import app.res.FeatureFlags
import app.res.R
import app.util.AppLifecycle
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

class MeetRequestParticipantActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Filled from the "contacts" extra in onCreate and sorted in place there; the adapter indexes
     * it by position, so its order is the display order.
     */
    var contacts: MutableList<ContactInfo<*>>? = null
        private set

    /**
     * Empty unless the intent carried a host; the comparator and every row's role label compare
     * ids against it.
     */
    var hostId: String = ""
        private set
    /**
     * Ids marked as assignees; an id that is both this and hostId gets the combined "host |
     * assignee" label.
     */
    var assigneeIds = ArrayList<String>()
        private set
    private lateinit var adapter: ParticipantAdapter

    // Host first, then assignees, then the current user, then by display name.
    private val contactComparator = Comparator<ContactInfo<*>> { lhs, rhs ->
        val myId = MyProfileInteractorImpl.getInstance().currentUser.userId
        // The sort key is userId2, or the local contact's name when that id is empty, so a
        // nameless contact with no id gets a null or empty key that matches no host or assignee
        // id.
        var c1 = lhs.userId2
        if (c1.isNullOrEmpty() && lhs.item is LocalContact) {
            c1 = (lhs.item as LocalContact).name
        }
        var c2 = rhs.userId2
        if (c2.isNullOrEmpty() && rhs.item is LocalContact) {
            c2 = (rhs.item as LocalContact).name
        }
        // Each rule applies only when exactly one side matches. Example with host "h", assignee
        // "a" and current user "m": keys x, a, m, h sort to h, a, m, x, and ties within a group
        // fall through to the name comparison.
        if (c1 == hostId && c2 != hostId) {
            -1
        } else if (c2 == hostId && c1 != hostId) {
            1
        } else if (assigneeIds.contains(c1) && !assigneeIds.contains(c2)) {
            -1
        } else if (assigneeIds.contains(c2) && !assigneeIds.contains(c1)) {
            1
        } else if (c1 == myId && c2 != myId) {
            -1
        } else if (c2 == myId && c1 != myId) {
            1
        } else if (lhs.displayName != null && rhs.displayName != null) {
            // Both names present: plain case-sensitive String ordering.
            lhs.displayName.compareTo(rhs.displayName)
        } else {
            // Both null gives 0; otherwise the item with a null name sorts after the one that has
            // a name.
            if (lhs.displayName == rhs.displayName) 0 else if (lhs.displayName == null) 1 else -1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meet_request_participant)
        intent.extras?.let { extras ->
            contacts = extras.getParcelableArrayList<ContactInfo<*>>(EXTRA_CONTACT_INFO)
            // These keys must match the literals used in createIntent. A host stored as null also
            // yields "", because getString returns the default for a null value.
            hostId = extras.getString("host_id", "")
            // A missing or null list becomes empty, so the contains checks in the comparator and
            // adapter have a list to search.
            assigneeIds = extras.getStringArrayList("assignee_id") ?: ArrayList()
        }
        contacts?.let {
            // Sorting has to come after hostId and assigneeIds are read, since the comparator
            // captures those fields.
            it.sortWith(contactComparator)
        }
        toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener(View.OnClickListener { onNavigationClick(it) })

        toolbarTitle = toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)!!
        // Gives, for example, "Participants (3)" for three contacts, or a count of 0 when the
        // intent had no list.
        var title = String.format(
            "%s (%d)",
            getString(R.string.participants),
            if (contacts != null) contacts!!.size else 0
        )
        toolbarTitle.text = title

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView_participants)!!
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ParticipantAdapter()
        recyclerView.adapter = adapter
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    private fun onNavigationClick(v: View) {
        onBackPressed()
    }

    /**
     * Caches one row's child views so binding does no lookups.
     */
    inner class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemContainer: View = itemView
        private val layoutRoot: View = itemView.findViewById<View>(R.id.layout_root)!!
        val titleView: TextView = itemView.findViewById<TextView>(R.id.tv_title)!!
        val roleView: TextView = itemView.findViewById<TextView>(R.id.tv_role)!!
        val subtitleView: TextView = itemView.findViewById<TextView>(R.id.tv_subtitle)!!
        val externalIndicator: ImageView = itemView.findViewById<ImageView>(R.id.external_indicator)!!
        val teamIndicator: ImageView = itemView.findViewById<ImageView>(R.id.team_indicator)!!
        val avatarView: MXCoverView = itemView.findViewById<MXCoverView>(R.id.user_avatar)!!
    }

    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            val view =
                LayoutInflater.from(this@MeetRequestParticipantActivity)
                    .inflate(R.layout.item_meet_request_participant, parent, false)
            return ParticipantViewHolder(view)
        }

        override fun getItemCount(): Int {
            return contacts!!.size
        }

        /**
         * Rows are recycled, so each branch sets the texts, indicators and alpha it relies on; the
         * subtitle is made visible first for every row.
         */
        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            val contact = contacts!![position]
            val item = contact.item
            holder.subtitleView.visibility = View.VISIBLE
            // Tested before the User branch, so a workflow role takes this path even if it is also
            // a User.
            if (item is WorkflowRole) {
                CoverLoader.loadResourceCover(holder.avatarView, item as User?)
                val role = item as WorkflowRole?
                holder.titleView.text = role!!.roleLabel
                holder.subtitleView.text = getString(R.string.role)
                holder.externalIndicator.visibility = View.GONE
                holder.teamIndicator.visibility = View.GONE
                // Role label rules: id equals hostId and is in assigneeIds gives "host |
                // assignee"; only one match gives that label; neither gives participant. The other
                // branches repeat this with their own id.
                if (role.userId == hostId && assigneeIds.contains(role.userId)) {
                    holder.roleView.text =
                        String.format("%s | %s", getString(R.string.host), getString(R.string.assignee))
                } else if (role.userId == hostId) {
                    holder.roleView.text = getString(R.string.host)
                } else if (assigneeIds.contains(role.userId)) {
                    holder.roleView.text = getString(R.string.assignee)
                } else {
                    holder.roleView.text = getString(R.string.participant)
                }

            } else if (item is Team) {
                CoverLoader.loadContactCover(holder.avatarView, item)
                holder.titleView.text = item.name
                holder.externalIndicator.visibility = if (item.isExternal) View.VISIBLE else View.GONE
                // totalMembers both picks the plural form and fills the count, e.g. 1 gives the
                // singular string and 5 the plural one.
                holder.subtitleView.text = resources
                    .getQuantityString(
                        if (item.isExternal) R.plurals.external_team_members
                        else R.plurals.team_members,
                        item.totalMembers,
                        item.totalMembers
                    )
                holder.itemContainer.alpha = 1.0f

                // A team can be host or assignee by its teamId.
                if (item.teamId == hostId && assigneeIds.contains(item.teamId)) {
                    holder.roleView.text =
                        String.format("%s | %s", getString(R.string.host), getString(R.string.assignee))
                } else if (item.teamId == hostId) {
                    holder.roleView.text = getString(R.string.host)
                } else if (assigneeIds.contains(item.teamId)) {
                    holder.roleView.text = getString(R.string.assignee)
                } else {
                    holder.roleView.text = getString(R.string.participant)
                }

                holder.teamIndicator.visibility = View.VISIBLE
                // Tapping the team icon opens that team's member list.
                holder.teamIndicator.setOnClickListener {
                    startActivity(TeamMemberListActivity.createIntent(this@MeetRequestParticipantActivity, item))
                }

            } else if (item is User) {
                val user = item
                var itemUserId = user.userId

                // An owner board collaborator is drawn as its team: team name, external flag and
                // member count all come from its permissions.
                if (item is BoardCollaborator && (item as BoardCollaborator).isOwner) {
                    CoverLoader.loadUserCover(holder.avatarView, item as BoardCollaborator?)
                    holder.titleView.text = (item as BoardCollaborator).teamName
                    holder.externalIndicator.visibility =
                        if (AppLifecycle.isExternalTeam((item as BoardCollaborator).permissions)) View.VISIBLE else View.GONE
                    holder.subtitleView.text = resources
                        .getQuantityString(
                            if ((item as BoardCollaborator).permissions.isExternal) R.plurals.external_team_members
                            else R.plurals.team_members,
                            (item as BoardCollaborator).permissions.totalMembers,
                            (item as BoardCollaborator).permissions.totalMembers
                        )
                    holder.itemContainer.alpha = 1.0f
                    // Role labels for this row are then matched on the group id instead of the
                    // user id.
                    itemUserId = (item as BoardCollaborator).groupId
                    holder.teamIndicator.visibility = View.VISIBLE
                    holder.teamIndicator.setOnClickListener {
                        startActivity(
                            TeamMemberListActivity.createIntent(
                                this@MeetRequestParticipantActivity,
                                (item as BoardCollaborator).permissions
                            )
                        )
                    }

                } else {
                    holder.teamIndicator.visibility = View.GONE
                    holder.titleView.text = DisplayNames.fallbackName(user)
                    holder.externalIndicator.visibility =
                        if (AppLifecycle.isExternalUser(user)) View.VISIBLE else View.GONE
                    // The third argument to loadItemCover is true only when presence is enabled,
                    // not blocked, and the user is not an owner user type.
                    val placeholderEnabled = FeatureFlags.isPresenceEnabled()
                    val realAvatarPreferred = FeatureFlags.isPresenceBlocked()
                    CoverLoader.loadItemCover(
                        holder.avatarView,
                        user,
                        placeholderEnabled && !realAvatarPreferred && !user.isOwnerUserType
                    )
                    // Deactivated users are dimmed to half opacity and get the deactivated
                    // subtitle instead of their usual one.
                    if (user.isDisabled) {
                        holder.subtitleView.setText(R.string.deactivated)
                        holder.itemContainer.alpha = 0.5f
                    } else {
                        holder.itemContainer.alpha = 1.0f
                        holder.subtitleView.text = AppLifecycle.getSubtitle(user)
                    }
                }

                // itemUserId is the user's id, or the group id for an owner collaborator chosen
                // above.
                if (itemUserId == hostId && assigneeIds.contains(itemUserId)) {
                    holder.roleView.text =
                        String.format("%s | %s", getString(R.string.host), getString(R.string.assignee))
                } else if (itemUserId == hostId) {
                    holder.roleView.text = getString(R.string.host)
                } else if (assigneeIds.contains(itemUserId)) {
                    holder.roleView.text = getString(R.string.assignee)
                } else {
                    holder.roleView.text = getString(R.string.participant)
                }

            } else if (item is GoogleContact) {
                // Email invitees get no cover image, a generic invitee title, their address as
                // subtitle and always the participant label.
                CoverLoader.setCoverUri(holder.avatarView, null)
                holder.titleView.text = getString(R.string.invitee)
                holder.subtitleView.text = item.email
                holder.roleView.text = getString(R.string.participant)
                holder.externalIndicator.visibility = View.GONE

            } else if (item is LocalContact) {
                CoverLoader.setCoverUri(holder.avatarView, null)
                val localContact = item as LocalContact
                // A local contact without a name is an invitee known only by phone, formatted from
                // the whole contact, and is always a participant.
                if (localContact.name.isNullOrEmpty()) {
                    holder.titleView.text = getString(R.string.invitee)
                    holder.subtitleView.text = PhoneFormatter.formatUserPhone(contact)
                    holder.roleView.text = getString(R.string.participant)
                } else {
                    holder.titleView.text = localContact.name
                    // A named local contact gets a "-" subtitle and its label from its own userId.
                    holder.subtitleView.text = "-"
                    if (localContact.userId == hostId && assigneeIds.contains(localContact.userId)) {
                        holder.roleView.text =
                            String.format("%s | %s", getString(R.string.host), getString(R.string.assignee))
                    } else if (localContact.userId == hostId) {
                        holder.roleView.text = getString(R.string.host)
                    } else if (assigneeIds.contains(localContact.userId)) {
                        holder.roleView.text = getString(R.string.assignee)
                    } else {
                        holder.roleView.text = getString(R.string.participant)
                    }
                }
                holder.externalIndicator.visibility = View.GONE
            }
        }
    }

    companion object IntentBuilder {
        private const val EXTRA_CONTACT_INFO = "contacts"

        /**
         * Builds the intent this activity reads in onCreate; the list is copied into a new
         * ArrayList, the type putParcelableArrayList takes.
         */
        fun createIntent(
            context: Context,
            userList: List<ContactInfo<*>>,
            hostId: String?,
            assigneeIds: List<String>?
        ): Intent {
            val intent = Intent(context, MeetRequestParticipantActivity::class.java)
            val extras = Bundle()
            extras.putParcelableArrayList(EXTRA_CONTACT_INFO, java.util.ArrayList(userList))
            // With no host, the first assignee becomes host: hostId "" and assignees a, b store
            // "a". With neither, null is stored and onCreate turns it into "".
            extras.putString("host_id", if (hostId.isNullOrEmpty()) assigneeIds?.firstOrNull() else hostId)
            // A null list is stored as null, and onCreate then uses an empty list.
            extras.putStringArrayList("assignee_id", assigneeIds as java.util.ArrayList<String>?)
            intent.putExtras(extras)
            return intent
        }
    }
}
