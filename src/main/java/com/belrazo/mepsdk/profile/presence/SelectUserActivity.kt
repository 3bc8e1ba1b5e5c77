/*
 * Hosts a contact-picker fragment and returns the chosen contact to the caller as an activity
 * result. onCreate reads the launch extras, reuses or adds an InviteContactsFragment, and attaches
 * a ContactSelectionListener that carries the invite type. The listener filters contacts with the
 * selectable-type mask. On a pick it either returns the contact at once (type 24) or first runs a
 * members-count check whose MembersCountCallback decides (type 25). The options menu forwards
 * submitted search text to the fragment and toggles the fragment's search view as the search item
 * expands or collapses.
 */
package com.belrazo.mepsdk.profile.presence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.contact.ContactInfo
import app.contacts2.ContactItem
import app.interactor.AppContext
import app.dialog.AlertDialogBuilder
import app.interactor.ResultCallback
import app.media2.ErrorDialogUtil
import app.media2.ViewModelFactory
import app.model2.User as UserObject
import app.model2.Team as UserTeam
import app.page.BaseActivity
import app.res.R
import app.util.MembersCountViewModel
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import ui.invite.ContactSelection
import ui.invite.InviteContactsFragment

class SelectUserActivity : BaseActivity() {
    // Bit mask of selectable contacts: 1 internal users, 2 guest users, 4 teams, 8 client groups
    private var contactCanSelectType = 15

    /**
     * After recreation this holds the fragment restored by the fragment manager; otherwise it
     * holds a fresh one.
     */
    private lateinit var selectContactFragment: Fragment
    /**
     * Shared with ContactSelectionListener and MembersCountCallback through their activity
     * reference.
     */
    private lateinit var membersCountViewModel: MembersCountViewModel
    /**
     * Assigned only in onCreateOptionsMenu, so the menu must exist before returnContactInfo reads
     * it.
     */
    private lateinit var searchMenuItem: MenuItem

    private fun contactCanAssignRole(): Boolean {
        // Defaults to true when the extra is absent, and is read only to pick the rejection
        // message for invite type 25.
        return intent.getBooleanExtra("arg_role_can_assign_to_team", true)
    }

    private fun isSelectPrepareRole(): Boolean {
        // Consulted only when role assignment is allowed, to choose the prepare-role message.
        return intent.getBooleanExtra("arg_is_select_prepare_role", false)
    }

    private fun returnContactInfo(contactInfo: ContactInfo<*>?) {
        // Collapsing first fires the collapse listener, so the fragment hides its search view
        // before the activity finishes.
        if (searchMenuItem.isActionViewExpanded) {
            searchMenuItem.collapseActionView()
        }
        // A null contact leaves the activity open with no result set.
        if (contactInfo != null) {
            // Copying the launch intent echoes every original extra back to the caller alongside
            // the chosen contact.
            val intent = Intent(this.intent)
            intent.putExtra("arg_contact_info", contactInfo)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mep_activity_select_user)
        val viewModelFactory = ViewModelFactory.getInstance(AppContext.getApplication())
        // Scoped to this activity, so one instance serves both the listener and the count
        // callback.
        membersCountViewModel = ViewModelProvider(this, viewModelFactory).get(MembersCountViewModel::class.java)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation icon acts as back, so leaving this way finishes without a RESULT_OK.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // The elvis covers a null intent, and getIntExtra covers a missing extra; both fall back
        // to allowing every kind.
        contactCanSelectType = intent?.getIntExtra("contact_can_select_type", 15)
                ?: 15

        val inviteType = intent?.getIntExtra("invite_type", 24)
                ?: 24
        Log.d("AddBackupUser", "onCreate: inviteType=$inviteType")
        val title = intent?.getStringExtra("title")
        if (title?.isNotEmpty() == true) {
            supportActionBar?.setTitle(title)
        } else {
            // Without a title extra, type 24 shows the backup-user title and type 25 the
            // select-user title; any other type keeps the default toolbar title.
            if (inviteType == 24) {
                supportActionBar?.setTitle(getString(R.string.Add_backup_user).capitalizeWords())
            } else if (inviteType == 25) {
                supportActionBar?.setTitle(getString(R.string.select_user).capitalizeWords())
            }
        }

        val contactType = intent?.getIntExtra("contact_type", 1)?: 1
        val fm = supportFragmentManager
        // Reusing a restored fragment avoids stacking a second picker in the container after a
        // configuration change.
        val fragment = fm.findFragmentById(R.id.content_fragment)
        if (fragment is InviteContactsFragment) {
            this.selectContactFragment = fragment
        } else {
            // The new fragment receives all launch extras, including the mask and role flags.
            this.selectContactFragment = InviteContactsFragment.newInstance(intent?.extras, 0, contactType)
            if (fm.findFragmentById(R.id.content_fragment) == null) {
                var ft = fm.beginTransaction()
                ft.add(R.id.content_fragment, selectContactFragment).commit()
            }
        }
        (selectContactFragment as InviteContactsFragment).setCallback(
            ContactSelectionListener(
                inviteType,
                this
            )
        )
    }

    /**
     * Holds the activity strongly so it can reach the view model, the role extras and
     * returnContactInfo.
     */
    class ContactSelectionListener(private val inviteType: Int, private val activity: SelectUserActivity) : ContactSelection.FlowObjectDetailView {

        /**
         * Invite type 25 adds the user to the members count before the limit check runs, and the
         * result arrives through MembersCountCallback; a backup user (type 24) goes straight back.
         */
        override fun onSelected(contactItem: ContactInfo<*>?) {
            // An invite type other than 24 or 25 makes a selection do nothing.
            if (inviteType == 25) {
                activity.membersCountViewModel.addUser(contactItem)
                activity.membersCountViewModel.checkMembersCount(MembersCountCallback(activity, contactItem))
            }
            if (inviteType == 24) {
                activity.returnContactInfo(contactItem)
            }
        }

        override fun canSelect(contactItem: ContactItem<*>): Boolean {
            val item = contactItem.item
            var canSelect = true
            if (item is UserObject) {
                // Trace with mask 13 (1+4+8): a guest user gives 13 and 2 == 0, so the guest is
                // blocked while internal users pass.
                if (activity.contactCanSelectType and 1 == 0 && item.isInternalUser) {
                    canSelect = false
                }

                if (activity.contactCanSelectType and 2 == 0 && item.isGuestUser) {
                    canSelect = false
                }
            } else if (item is UserTeam) {
                if (activity.contactCanSelectType and 8 == 0 && item.isClientGroup) {
                    canSelect = false
                }

                // Teams that are not client groups depend on bit 4, and client groups depend on
                // bit 8.
                if (activity.contactCanSelectType and 4 == 0 && !item.isClientGroup) {
                    canSelect = false
                }
            }
            // For type 25 a blocked contact raises an explanatory dialog and is refused.
            if (inviteType == 25 && !canSelect) {
                val message: String
                // When role assignment is disallowed, the message depends on whether the blocked
                // item is a client-group team.
                if (!activity.contactCanAssignRole()) {
                    val isClientGroup = item is UserTeam && item.isClientGroup
                    message = if (isClientGroup) {
                        activity.getString(R.string.Assign_role_alert_client_group)
                    } else {
                        activity.getString(R.string.coc_cannot_add_client_or_group)
                    }
                } else if (activity.isSelectPrepareRole()) {
                    message = activity.getString(R.string.coc_replay_select_prepare_role)
                } else {
                    message = ""
                }
                // The OK button passes a null listener, so it only dismisses the dialog.
                AlertDialogBuilder(activity).setTitle(R.string.requirement_changes).setMessage(message).setNegativeButton(R.string.ok, null).show()
                return false
            }
            return true
        }

        override fun onEmptyStateChanged(isEmpty: Boolean) {

        }

        /**
         * Receives the result of checkMembersCount, which starts after the contact has been added
         * to the count.
         */
        class MembersCountCallback(private val activity: SelectUserActivity, private val contactItem: ContactInfo<*>?) :
            ResultCallback<Map<String, *>> {
            override fun onSuccess(response: Map<String, *>) {
                // A false result from checkUserLimit returns the contact; otherwise the contact
                // goes to selectUser and the picker stays open.
                if (!ErrorDialogUtil.checkUserLimit(activity, activity.membersCountViewModel.membersCount, 0)) {
                    activity.returnContactInfo(contactItem)
                } else {
                    activity.membersCountViewModel.selectUser(contactItem)
                }
            }

            override fun onError2(code: Int, message: String) {
                // A failed count still returns the contact, so an error never blocks the
                // selection.
                activity.returnContactInfo(contactItem)
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mep_select_user, menu)
        searchMenuItem = menu.findItem(R.id.menu_item_search)
        // The cast requires the search menu item to declare a SearchView action view.
        val searchView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        val innerView = searchView.findViewById<View>(R.id.search_plate)
        // search_plate may be absent, hence the safe call before its background is cleared.
        innerView?.background = null
        searchView.queryHint = getString(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }

            // Only this callback forwards text to the fragment. onQueryTextChange consumes its text without
            // acting on it.
            override fun onQueryTextSubmit(query: String): Boolean {
                // The is-check holds because selectContactFragment is only ever assigned an
                // InviteContactsFragment.
                if (selectContactFragment is InviteContactsFragment) {
                    (selectContactFragment as InviteContactsFragment).onSearchTextChanged(
                        query
                    )
                }
                return true
            }
        })
        searchMenuItem.isChecked = true
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Returning true lets the expansion proceed after the fragment shows its search view.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                if (selectContactFragment is InviteContactsFragment) {
                    (selectContactFragment as InviteContactsFragment).showSearchView(true)
                }
                return true
            }


            // Also runs when returnContactInfo collapses the item just before finishing.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                if (selectContactFragment is InviteContactsFragment) {
                    (selectContactFragment as InviteContactsFragment).showSearchView(false)
                }
                return true
            }
        })

        return true
    }

    companion object IntentFactory {
        @JvmStatic
        fun createIntent(context: Context, inviteType: Int, contactType: Int): Intent {
            // Only invite and contact type are set, so the title, mask and role extras take their
            // defaults.
            val i = Intent(context, SelectUserActivity::class.java)
            i.putExtra("invite_type", inviteType)
            i.putExtra("contact_type", contactType)
            return i
        }

        /** The factory itself, as callers reach it (SelectUserActivity.intentFactory.buildIntent). */
        @JvmStatic
        val intentFactory: IntentFactory
            get() = this

        /** createIntent, as callers name it. */
        fun buildIntent(context: Context, inviteType: Int, contactType: Int): Intent =
            createIntent(context, inviteType, contactType)
    }
}
