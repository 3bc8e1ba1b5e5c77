/*
 * Shows a board's collaborators and workflow roles from ReassignMemberViewModel, lets the user
 * pick one, and returns the pick to the caller as an Intent result. onCreate reads the intent
 * extras, configures the view model, and unwraps the "BinderObjectVO" parcel into a Board. It then
 * attaches the LiveData observers before calling initialize. Each member list that arrives is
 * pruned in the observer, then narrowed again by MemberAdapter.filterMembers using the search
 * text. A tapped row is stored in currentUser. submitSelection then builds the result, either
 * straight from the tap in create/edit mode or from the Reassign menu item otherwise.
 */
package com.belrazo.mepsdk.chooser.selectmembers

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import theme.ColorUtils
import app.contact.ContactInfo
import app.contacts.ReassignMemberViewModel
import app.dialog.AlertDialogBuilder
import app.media2.BinderActionUtil
import app.media2.DisplayNames
import app.media2.SnackbarUtils
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.User
import app.model2.WorkflowRole
import app.page.BaseActivity
import parcel.ParcelUtils
import app.res.R
import app.res.FeatureFlags
import app.resource.ViewIds
import app.util.AppLifecycle
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.MXNoDataView
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import java.util.Locale
import com.google.android.material.snackbar.Snackbar

/**
 * Screen state lives in plain fields: the selection, the search mode and text, and the ids to
 * hide. The inner adapter reads these fields directly when it filters and binds rows.
 */
class ReassignMemberActivity : BaseActivity() {
    companion object {
        private const val TAG = "ReassignMemberActivity"

        /**
         * Keys of the intent extras read by the getters below. A missing boolean extra reads as
         * false, except team support, which reads as true.
         */
        private const val EXTRA_IS_CREATE_EDIT = "is_create_edit"
        private const val EXTRA_IS_ROLE_SUPPORT = "is_role_support"
        private const val EXTRA_IS_ROLE_ENABLE = "is_role_enable"
        private const val EXTRA_IS_TEAM_SUPPORT = "is_team_support"
        private const val EXTRA_EXIST_USER_IDS = "arg_exist_user_ids"
        private const val EXTRA_IS_FROM_SIGNATURE: String = "arg_is_from_signature"
        private const val EXTRA_IS_INTERNAL_ONLY: String = "arg_is_internal_only"
        private const val EXTRA_CURRENT_ASSIGNEE_USER_ID: String = "current_assignee_user_id"

        /**
         * Item id of the Reassign entry added in code; onOptionsItemSelected matches it to submit.
         */
        private const val MENU_DONE = 12
    }

    /**
     * Set only when the parcel unwraps to a BinderObjectVO. Otherwise it stays null and the
     * binderObject!! in onCreate throws.
     */
    private var binderObject: Board? = null
    private lateinit var viewModel: ReassignMemberViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MemberAdapter
    private lateinit var emptyView: MXNoDataView
    private lateinit var addRoleButton: MaterialButton
    private lateinit var reassignMenuItem: MenuItem

    /**
     * The row the user last tapped. Rows compare against it with == to draw the tick and
     * highlight, and submitSelection does nothing while it is null.
     */
    private var currentUser: User? = null
    /**
     * Ids to hide from the list; null means nothing is hidden.
     */
    private var existingUserIds: List<String>? = null
    private var currentAssigneeUserId: String? = null

    /**
     * Toggled by expanding or collapsing the search action view. searchText changes only on query
     * submit and is cleared whenever the mode changes.
     */
    private var searchMode: Boolean = false
    private var searchText: String = ""
    private var searchMenuItem: MenuItem? = null

    private fun readExistingUserIds(): List<String>? = intent.extras?.getStringArrayList(EXTRA_EXIST_USER_IDS)

    private fun isCreateEdit(): Boolean = intent.extras?.getBoolean(EXTRA_IS_CREATE_EDIT) ?: false

    private fun isFromSignature(): Boolean {
        return intent.extras?.getBoolean(EXTRA_IS_FROM_SIGNATURE) ?: false
    }

    private fun isInternalOnly(): Boolean {
        return intent.extras?.getBoolean(EXTRA_IS_INTERNAL_ONLY) ?: false
    }

    private fun isRoleEnabled(): Boolean = intent.extras?.getBoolean(EXTRA_IS_ROLE_ENABLE) ?: false

    private fun isRoleSupported(): Boolean = intent.extras?.getBoolean(EXTRA_IS_ROLE_SUPPORT) ?: false

    /**
     * Returns a constant false. getItemCount and updateEmptyState both consult it, so with this
     * value there is no trailing add row and the add-role button stays hidden.
     */
    private fun isAddItemEnabled(): Boolean = false

    /**
     * The key's default and the elvis fallback are both true, so a missing bundle or a missing key
     * both mean team support is on.
     */
    private fun isTeamSupported(): Boolean = intent.extras?.getBoolean(EXTRA_IS_TEAM_SUPPORT, true) ?: true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reassign_member)

        // The view model flags are copied from the extras before initialize runs, so the first
        // load already sees them.
        viewModel = ViewModelProvider(this)[ReassignMemberViewModel::class.java]
        viewModel.includeSelected = isRoleSupported()
        viewModel.upToDate = isRoleEnabled()
        viewModel.loadOthers = isTeamSupported()
        existingUserIds = readExistingUserIds()
        currentAssigneeUserId = this.intent.extras?.getString(EXTRA_CURRENT_ASSIGNEE_USER_ID)

        val toolbar: Toolbar = findViewById(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.let {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        val title = getString(R.string.select_assignee)
        toolbar.title = title.capitalizeWords()
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // The parcel is unwrapped through ParcelUtils, and the type check keeps anything other
        // than a BinderObjectVO from being converted.
        val binderObjectVO: Any? = ParcelUtils.unwrap(intent.extras?.getParcelable<Parcelable>("BinderObjectVO"))
        if (binderObjectVO is BinderObjectVO) {
            binderObject = binderObjectVO.toBinderObject()
        }

        emptyView = findViewById<MXNoDataView>(R.id.no_data_view)!!
        addRoleButton = findViewById<MaterialButton>(R.id.btn_add_role)!!
        addRoleButton.setOnClickListener {
            showLabelInputDialog(searchText)
        }

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = MemberAdapter()
        recyclerView.adapter = adapter

        // Observers are attached before initialize so that the list results feed the adapter.
        observeViewModel()

        viewModel.initialize(binderObject!!)

        // Presence is requested only once scrolling settles, not on every scroll step.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) loadPresenceForVisibleItems()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)

        // The Reassign item exists only outside create/edit mode; in create/edit mode a tap on a
        // row submits at once.
        if (!isCreateEdit()) {
            reassignMenuItem = menu.add(2023, MENU_DONE, 0, R.string.Reassign)
            reassignMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // Starts disabled until handleUserSelected enables it for an acceptable pick.
            updateReassignMenu(false)
        }

        searchMenuItem = menu.findItem(R.id.menu_search)
        (MenuItemCompat.getActionView(searchMenuItem) as SearchView).run {
            isIconified = false
            setIconifiedByDefault(false)
            findViewById<ImageView>(R.id.search_mag_icon)!!.run {
                visibility = View.GONE
                setImageDrawable(null)
            }
            findViewById<View>(R.id.search_plate)?.background = null

            setQueryHint(getString(R.string.search_hint))
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchText = query
                    refreshMemberList()
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean = true
            })
        }
        searchMenuItem!!.isChecked = true
        // Expanding or collapsing the search item enters or leaves search mode. setSearchMode
        // resets the text and refilters either way.
        searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                setSearchMode(true)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                setSearchMode(false)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
    }

    /**
     * Returns true after handling MENU_DONE; any other id, including the home button, goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_DONE -> {
                submitSelection()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    private fun observeViewModel() {
        // For owner collaborators the groupId, not the userId, is compared against the current
        // assignee and the excluded ids. For example, an owner entry with groupId "g1" is dropped
        // when existingUserIds contains "g1". Disabled users and deleted board users are dropped
        // too.
        viewModel.membersLiveData.observe(this, Observer<List<User>> {
            val contacts = it.filter { contact ->
                val userId = if (contact is BoardCollaborator && contact.isOwner) contact.groupId else contact.userId
                userId != getCurrentAssigneeUserId() && !contact.isDisabled &&
                        (contact !is BoardCollaborator || !contact.isBoardUserDeleted) &&
                        (existingUserIds == null || !existingUserIds!!.contains(userId))
            }
            adapter.updateMembers(contacts)
        })

        // An update result changes no list contents here; it only forces every visible row to
        // rebind.
        viewModel.updateResult.observe(this, Observer<Boolean> {
            adapter.notifyDataSetChanged()
        })

        // Either outcome of the label action collapses the search view. Only success shows the
        // snackbar, and only failure shows the error dialog.
        viewModel.actionResult.observe(this, Observer<Boolean> {
            if (it) {
                SnackbarUtils.showSnackbarFromResId(recyclerView, R.string.label_created, Snackbar.LENGTH_SHORT)
                searchMenuItem?.collapseActionView()
            } else {
                searchMenuItem?.collapseActionView()
                DialogUtils.showErrorDialog(this, null)
            }
        })
    }

    /**
     * The pick is stored and the list redrawn before validation, so the tick shows even when the
     * pick is then refused. In internal-only mode, a guest or an owner entry with external
     * permissions keeps Reassign disabled and shows an alert. Create/edit mode submits
     * immediately. Otherwise a team member triggers an informational alert, and Reassign is
     * enabled.
     */
    private fun handleUserSelected(user: User) {
        currentUser = user
        adapter.notifyDataSetChanged()

        val collaborator = if (user is BoardCollaborator) user else null
        if (isInternalOnly() && (collaborator != null && collaborator.isGuestUser ||
                    collaborator != null && collaborator.isOwner && collaborator.permissions.isExternal())) {
            updateReassignMenu(false)
            DialogUtils.showInternalOnlyAlert(this)
        } else if (isCreateEdit()) {
            submitSelection()
        } else {
            if (collaborator?.isFromTeam == true) {
                DialogUtils.showTeamMemberAlert(this, collaborator.isGuestUser)
            }
            updateReassignMenu(true)
        }
    }

    /**
     * Clearing searchText on every toggle means each mode starts unfiltered until a new query is
     * submitted.
     */
    protected fun setSearchMode(searchMode: Boolean) {
        this.searchMode = searchMode
        searchText = ""
        refreshMemberList()
    }

    protected fun getCurrentAssigneeUserId(): String? {
        return currentAssigneeUserId
    }

    protected fun getSearchMenuItem(): MenuItem? = searchMenuItem

    /**
     * The current search text becomes the dialog's default label, so an unmatched query can be
     * turned into a role label.
     */
    private fun showLabelInputDialog(defaultText: String?) {
        showLabelEditDialog(defaultText) {
            viewModel.createLabel(it)
        }
    }

    /**
     * The dialog's field is prefilled and fully selected when a default is given. onResult fires
     * only for a non-blank trimmed name.
     */
    private fun showLabelEditDialog(defaultText: String?, onResult: (String) -> Unit) {
        val labelViewContainer = layoutInflater.inflate(R.layout.dialog_label_input, null)
        val labelEditText = labelViewContainer.findViewById<EditText>(R.id.et_label)!!

        defaultText?.let {
            labelEditText.setText(it)
            labelEditText.selectAll()
        }

        val labelHintView = labelViewContainer.findViewById<TextInputLayout>(R.id.til_label)!!
        labelHintView.setHint(R.string.label_name)

        val activity = this@ReassignMemberActivity
        val dialog = AlertDialogBuilder(this)
            .setTitle(R.string.add_role_title)
            .setMessage(R.string.add_role_message)
            .setView(labelViewContainer)
            .setPositiveButton(R.string.button_confirm) { _, _ ->
                val name = labelEditText.text.toString().trim()
                // The button is enabled for any non-empty text, so a value such as "  " passes the
                // button check. It trims to empty, however, and onResult is skipped.
                if (!TextUtils.isEmpty(name)) {
                    onResult(name)
                }
                UiUtils.hideKeyboardFromView(activity, labelEditText)
            }
            .setNegativeButton(R.string.button_cancel) { _, _ ->
                UiUtils.hideKeyboardFromView(activity, labelEditText)
            }
            .show()
        // Enable the positive button only while a label is entered
        labelEditText.doAfterTextChanged {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !it.isNullOrEmpty()
        }
        // The initial enabled state is set after show(), because the dialog's buttons exist only
        // once it is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).run {
            isEnabled = !labelEditText.text.isNullOrEmpty()
        }
    }

    private fun showErrorMessageDialog() {
        AlertDialogBuilder(this)
            .setMessage(R.string.error_message)
            .setNegativeButton(R.string.button_ok, null)
            .show()
    }

    /**
     * If the layout manager is not a LinearLayoutManager, both positions stay -1 and the early
     * return applies. Presence is requested only when the first visible position is above 200. For
     * example, first 210 and last 220 send the collaborators among the 11 rows at positions 210
     * through 220.
     */
    private fun loadPresenceForVisibleItems() {
        val layoutManager = recyclerView.layoutManager
        var firstPos = -1
        var lastPos = -1
        if (layoutManager is LinearLayoutManager) {
            firstPos = layoutManager.findFirstVisibleItemPosition()
            lastPos = layoutManager.findLastVisibleItemPosition()
        }
        if (firstPos <= 200) return

        val dataList = adapter.getMembers()
        if (firstPos < 0) firstPos = 0
        // The bounds check keeps subList inside the visible list; when it fails, the progress
        // indicator is hidden instead.
        if (lastPos + 1 > 0 && lastPos + 1 <= dataList.size) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos + 1)
            val userIdsForPresence = dataList.subList(firstPos, lastPos + 1)
                .filterIsInstance<BoardCollaborator>()
            viewModel.sendMemberUpdates(ArrayList(userIdsForPresence))
        } else {
            hideProgress()
        }
    }

    private fun refreshMemberList() {
        adapter.filterMembers()
    }

    /**
     * In search mode the filtered list size decides emptiness. Otherwise adapter.itemCount
     * decides, which would also count an add row if one were enabled.
     */
    private fun updateEmptyState() {
        val itemCount = if (searchMode) {
            adapter.getVisibleMembers().size
        } else {
            adapter.itemCount
        }

        if (itemCount == 0) {
            emptyView.visibility = View.VISIBLE
            if (searchMode) {
                emptyView.setInfo(getString(R.string.no_search_results))
            } else {
                emptyView.setInfo("")
            }
            addRoleButton.visibility = if (isAddItemEnabled() && isRoleEnabled()) View.VISIBLE else View.GONE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            addRoleButton.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * reassignMenuItem is lateinit and only set in onCreateOptionsMenu outside create/edit mode,
     * so this does nothing until that has run. The title is recoloured with a span to match the
     * enabled state, and 0 is the fallback colour.
     */
    private fun updateReassignMenu(enabled: Boolean) {
        if (!::reassignMenuItem.isInitialized) return
        reassignMenuItem.isEnabled = enabled
        val title = SpannableString(getString(R.string.Reassign))
        val color = if (enabled) {
            ColorUtils.getColor(this, R.attr.enabledTextColor, 0)
        } else {
            ColorUtils.getColor(this, R.attr.disabledTextColor, 0)
        }
        // The span covers the whole title, so the colour applies to every character.
        title.setSpan(ForegroundColorSpan(color), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        reassignMenuItem.title = title
    }

    /**
     * The result carries the contact, a passed-through signer_id when the caller supplied one, and
     * flags for board membership and team membership. From a signature flow, a non-owner
     * collaborator must first pass checkUserAccess. Only its success sets RESULT_OK and finishes;
     * an error shows a dialog and keeps the screen open.
     */
    private fun submitSelection() {
        currentUser?.let { user ->
            val collaborator = if (user is BoardCollaborator) user else null
            val data = Intent()
            data.putExtra("contact", ContactInfo.createFromUser(user))
            if (intent.extras!!.containsKey("signer_id")) {
                data.putExtra("signer_id", intent.extras!!.getString("signer_id"))
            }
            data.putExtra("is_board_member", collaborator != null)
            data.putExtra("is_team_board_member", collaborator?.isFromTeam)

            if (isFromSignature() && collaborator != null && !collaborator.isOwner) {
                BinderActionUtil.checkUserAccess(
                    this,
                    collaborator,
                    object : ResultCallback<Boolean> {
                        override fun onSuccess(response: Boolean?) {
                            setResult(Activity.RESULT_OK, data)
                            finish()
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            DialogUtils.showErrorDialog(this@ReassignMemberActivity, null)
                        }
                    },
                )
            } else {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    /**
     * Looks up the row's views once at creation; each lookup uses !!, so the row layout must
     * contain every one of these ids.
     */
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)!!
        val titleView: TextView = itemView.findViewById(R.id.tv_title)!!
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)!!
        val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)!!
        val tickView: ImageView = itemView.findViewById(R.id.iv_tick)!!
    }

    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * allMembers holds the pruned list from the observer, and visibleMembers holds what is shown.
     * Both getMembers and getVisibleMembers return that same shown list.
     */
    inner class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val memberViewType = 10
        private val addViewType = 20

        private var allMembers: List<User> = ArrayList()
        private val visibleMembers = ArrayList<User>()

        override fun getItemViewType(position: Int): Int {
            // The add type applies only to the position just past the last member, and only with
            // role support in create/edit mode. That position exists only when getItemCount adds
            // the extra row.
            return if (viewModel.includeSelected && isCreateEdit() && position == visibleMembers.size) addViewType else memberViewType
        }

        override fun getItemCount(): Int {
            return visibleMembers.size + if (isAddItemEnabled()) {
                1
            } else {
                0
            }
        }

        fun updateMembers(dataList: List<User>) {
            allMembers = dataList
            filterMembers()
        }

        fun getMembers(): List<User> {
            return visibleMembers
        }

        fun getVisibleMembers(): List<User> {
            return visibleMembers
        }

        /**
         * In search mode with text, collaborators match case-insensitively on display name,
         * display email, email or phone, and roles match on their label. Other user types never
         * match. For example, "ann" matches a display name "Joanna".
         */
        fun filterMembers() {
            if (searchMode) {
                if (!TextUtils.isEmpty(searchText)) {
                    visibleMembers.clear()
                    allMembers.forEach {
                        if (it is BoardCollaborator) {
                            val displayName = DisplayNames.contactDisplayName(it)
                            val filterText = displayName.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))
                            val matched = filterText || !TextUtils.isEmpty(it.displayEmail) && it.displayEmail.lowercase(Locale.getDefault()).contains(
                                searchText.lowercase(Locale.getDefault()),
                            ) || !TextUtils.isEmpty(it.email) && it.email!!.lowercase(Locale.getDefault()).contains(
                                searchText.lowercase(Locale.getDefault()),
                            ) || !TextUtils.isEmpty(it.phoneNumber) && it.phoneNumber.lowercase(Locale.getDefault()).contains(
                                searchText.lowercase(Locale.getDefault()),
                            )
                            if (matched) {
                                visibleMembers.add(it)
                            }
                        } else if (it is WorkflowRole) {
                            val matched = it.roleLabel.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))
                            if (matched) visibleMembers.add(it)
                        }
                    }
                    updateEmptyState()
                } else {
                    // search is empty, no result
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                    addRoleButton.visibility = View.GONE
                }
            } else {
                visibleMembers.clear()
                visibleMembers.addAll(allMembers)
                updateEmptyState()
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any unknown view type falls through to the member layout.
            val myType = memberViewType
            val addType = addViewType
            if (viewType == myType) {
                val view = LayoutInflater.from(this@ReassignMemberActivity).inflate(R.layout.item_reassign_member, parent, false)
                return MemberViewHolder(view)
            } else if (viewType == addType) {
                val view = LayoutInflater.from(this@ReassignMemberActivity).inflate(R.layout.item_reassign_add_role, parent, false)
                return AddViewHolder(view)
            }

            val view = LayoutInflater.from(this@ReassignMemberActivity).inflate(R.layout.item_reassign_member, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, _position: Int) {
            if (holder is MemberViewHolder) {
                val user = visibleMembers[_position]
                holder.subtitleView.visibility = View.VISIBLE
                if (user is BoardCollaborator) {
                    // Owner entries render as a team, using permissionLevel both to choose the
                    // plural form and as the displayed count. For example, a permissionLevel of 3
                    // picks the plural form and shows 3.
                    if (user.isOwner) {
                        holder.titleView.text = user.teamName
                        holder.subtitleView.text = resources.getQuantityString(
                            if (user.permissions.isExternal()) {
                                R.plurals.external_member_count
                            } else {
                                R.plurals.member_count
                            },
                            user.permissionLevel,
                            user.permissionLevel,
                        )
                        holder.externalIndicator.visibility = if (AppLifecycle.isExternalTeam(user.permissions)) View.VISIBLE else View.GONE
                        CoverLoader.loadContactCover(holder.avatarView, user.permissions)
                    } else {
                        val title = DisplayNames.contactDisplayNameForBinder(user, binderObject)
                        holder.titleView.text = title
                        holder.subtitleView.text = AppLifecycle.getSubtitle(user)
                        val supportNewTeam = FeatureFlags.isNewTeamSupported()
                        val supportMyTeam = FeatureFlags.isMyTeamSupported()
                        // Team-style covers apply only with the new team flag on, the my-team flag
                        // off and a user who is not of the owner user type.
                        val supportTeam = supportNewTeam && !supportMyTeam && !user.isOwnerUserType
                        CoverLoader.loadItemCover(holder.avatarView, user, supportTeam)
                        holder.externalIndicator.visibility = if (AppLifecycle.isExternalUser(user)) View.VISIBLE else View.GONE
                    }
                    holder.itemView.alpha = 1f
                } else if (user is WorkflowRole) {
                    holder.titleView.setText(user.roleLabel)
                    holder.subtitleView.setText(getString(R.string.role))
                    holder.externalIndicator.visibility = View.GONE
                    CoverLoader.loadResourceCover(holder.avatarView, user)

                    // Roles are dimmed to half opacity while the view model is not up to date.
                    // Tapping them then shows an error instead of selecting, whereas collaborators
                    // stay selectable either way.
                    if (viewModel.upToDate) {
                        holder.itemView.alpha = 1f
                    } else {
                        holder.itemView.alpha = 0.5f
                    }
                }
                holder.tickView.isVisible = currentUser == user

                if (currentUser == user) {
                    holder.itemView.setBackgroundColor(ColorUtils.getColor(holder.itemView, R.attr.selectedBackground))
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                }
                // The click handler reads the user back from the tag, so a recycled row always
                // acts on the user it was last bound to.
                holder.itemView.tag = user
                holder.itemView.setOnClickListener {
                    if (viewModel.upToDate || user is BoardCollaborator) {
                        handleUserSelected(it.tag as User)
                    } else {
                        showErrorMessageDialog()
                    }
                }
            } else if (holder is AddViewHolder) {
                holder.itemView.setOnClickListener {
                    if (viewModel.upToDate) {
                        showLabelInputDialog(searchText)
                    } else {
                        showErrorMessageDialog()
                    }
                }
                // The add row uses the same dimming rule as role rows, keyed on upToDate.
                if (viewModel.upToDate) {
                    holder.itemView.alpha = 1f
                } else {
                    holder.itemView.alpha = 0.5f
                }
            }
        }
    }
}
