/*
 * Shows the members of a client group in a list, reading them from a view model shared at activity
 * scope. In manager mode it lists regularMembers, and otherwise it lists managers. The fragment
 * observes the view model's member, load and remove states and refreshes the toolbar count and the
 * adapter whenever one completes. A long press on a row opens a popup menu that can chat with the
 * member, call them or remove them. The edit menu opens AddMembersFragment on top of this
 * fragment.
 */
package app.home

import app.interactor.AppContext
import app.res.FeatureFlags
import app.util.AppLifecycle
import resource.Resource
import app.agenda.ui.CallNowFragment
import app.interactor.MyProfileInteractorImpl
import app.media2.DisplayNames
import app.media2.SnackbarUtils
import app.util.MeetUtil
import app.model2.User
import app.page.BaseFragment
import parcel.ParcelUtils
import app.res.R
import app.binder2.MepCoreManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import com.google.android.material.snackbar.Snackbar

open class ClientGroupMemberListFragment : BaseFragment() {

    /**
     * Both factories return the same class. Only newManagerInstance sets key_is_manager, so
     * fragments made by newInstance run in member mode.
     */
    companion object Factory {
        fun newInstance(): ClientGroupMemberListFragment {
            val arguments = Bundle()
            return ClientGroupMemberListFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * Copies every caller extra into a fresh Bundle first, then forces key_is_manager to true,
         * so a false value passed in params is overwritten.
         */
        fun newManagerInstance(params: Bundle): ClientGroupMemberListFragment {
            val arguments = Bundle()
            arguments.putAll(params)
            return ClientGroupMemberListFragment().apply {
                arguments.putBoolean("key_is_manager", true)
                this.arguments = arguments
            }
        }
    }

    protected lateinit var mEmptyView: View
    lateinit var toolbar: MaterialToolbar
    lateinit var editMenuItem: MenuItem
    lateinit var viewModel: ClientGroupProfileViewModel
    lateinit var recyclerView: RecyclerView
    lateinit var memberAdapter: MemberAdapter
    lateinit var adapter: ConcatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity rather than the fragment. It therefore outlives
        // this fragment's view and is shared with any fragment in the same activity that requests
        // it the same way.
        viewModel = ViewModelProvider(requireActivity()).get(ClientGroupProfileViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_client_group_member_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        setupViews(view)
        // Fills the list right away from whatever the view model already holds, before any
        // observer fires, so a previously loaded member set shows without waiting.
        memberAdapter.reloadMembers()
        // Subclasses that return false from showsMemberMenu never observe removeState, so removals
        // in those subclasses do not refresh the title or the list here.
        if (showsMemberMenu()) {
            viewModel.removeState.observe(getViewLifecycleOwner()) { resource ->
                when (resource.status) {
                    Resource.ResourceStatus.REQUESTING -> super.showProgress()
                    Resource.ResourceStatus.COMPLETED -> {
                        super.hideProgress()
                        if (isManager()) {
                            // In manager mode the count comes from regularMembers, the same list
                            // reloadMembers puts in the adapter. In member mode it comes from
                            // managers.
                            toolbar.setTitle(getString(R.string.managers_with_count, viewModel.regularMembers.size))
                        } else {
                            toolbar.setTitle(getString(R.string.members_with_count, viewModel.managers.size))
                        }
                        // Rebuilds the adapter from the view model lists after a removal. This
                        // also drops any row that was already taken out locally in showMemberMenu.
                        memberAdapter.reloadMembers()
                    }
                    Resource.ResourceStatus.FAILED -> {
                        super.hideProgress()
                        DialogUtils.showErrorDialog(requireContext(), null)
                    }
                    else -> Log.d("LOG_TAG", "removeMembersStatusObserve: handle ${resource.status}")
                }
            }
        }
    }

    open fun setupToolbar(view: View) {
        toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)!!
        (requireActivity() as? AppCompatActivity)?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Sets the initial title from the view model's current list sizes. The observers later
        // overwrite this title as the data changes.
        if (isManager()) {
            toolbar.setTitle(getString(R.string.managers_with_count, viewModel.regularMembers.size))
        } else {
            toolbar.setTitle(getString(R.string.members_with_count, viewModel.managers.size))
        }
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    open fun setupViews(view: View) {
        mEmptyView = view.findViewById<View>(R.id.layout_empty)!!
        view.findViewById<TextView>(R.id.tv_empty_title)!!.text = getString(R.string.no_members)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_client_group_members)!!
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        memberAdapter = MemberAdapter()
        adapter = ConcatAdapter(*arrayOf(memberAdapter))
        recyclerView.adapter = adapter
        setupMenu()
        observeMembers()
    }

    /**
     * Returns early, with no edit menu and no loadState observer, when in manager mode or when the
     * view model reports chat as unavailable.
     */
    open fun setupMenu() {
        if (isManager() || !viewModel.isChatAvailable()) {
            return
        }
        val menuHost = requireActivity() as MenuHost
        // The provider is bound to the view lifecycle at RESUMED. Its menu is added only while the
        // view is resumed and is removed when the view is destroyed, so it is not stacked again
        // each time the view is recreated.
        menuHost.addMenuProvider(object :
            MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_edit, menu)
                editMenuItem = menu.findItem(R.id.menu_item_edit)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == R.id.menu_item_edit) {
                    var fragmentByTag: Fragment?
                    if (parentFragmentManager.findFragmentByTag("EditClientFragment").also { fragmentByTag = it } == null) {
                        fragmentByTag = AddMembersFragment.newInstance()
                    }
                    // Hands this fragment's own arguments, including any key_is_manager flag, to
                    // the edit screen.
                    fragmentByTag!!.arguments = arguments
                    // The edit screen is added over this one rather than replacing it, and it goes
                    // on the back stack, so Back returns here with this view intact.
                    parentFragmentManager.beginTransaction().add(
                        R.id.fragment_container, fragmentByTag!!, "EditClientFragment"
                    ).addToBackStack(null).commit()
                }
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        // Resets loadState before observing. LiveData hands its current value to a new observer,
        // and a COMPLETED value left from an earlier save would otherwise reload the list and show
        // the changes-saved snackbar again.
        viewModel.loadState.value = Resource(Resource.ResourceStatus.IDLE)
        viewModel.loadState.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> super@ClientGroupMemberListFragment.showProgress()
                Resource.ResourceStatus.COMPLETED -> {
                    toolbar.title = getString(R.string.members_with_count, viewModel.managers.size)
                    memberAdapter.reloadMembers()
                    // The view may already be gone when the result arrives, so the snackbar is
                    // shown only if it still exists.
                    view?.let { SnackbarUtils.makeTextSnackbar(it, getString(R.string.changes_saved), Snackbar.LENGTH_LONG).show() }
                    super@ClientGroupMemberListFragment.hideProgress()
                }
                Resource.ResourceStatus.FAILED -> super@ClientGroupMemberListFragment.hideProgress()
                else -> Log.d("LOG_TAG", "onViewCreated: handle ${resource.status}")
            }
        }
    }

    /**
     * The empty layout is chosen from viewModel.managers only. For example, an empty managers list
     * hides the RecyclerView and shows the no-members text, whatever regularMembers holds.
     */
    open fun observeMembers() {
        viewModel.memberState.observe(viewLifecycleOwner) { resource ->
            if (resource.status == Resource.ResourceStatus.COMPLETED) {
                toolbar.title = getString(R.string.members_with_count, viewModel.managers.size)
                if (viewModel.managers.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    mEmptyView.visibility = View.VISIBLE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    mEmptyView.visibility = View.GONE
                    memberAdapter.reloadMembers()
                }
                super.hideProgress()
            } else {
                Log.d("LOG_TAG", "onViewCreated: handle ${resource.status}")
            }
        }
    }

    /**
     * Reads the flag from the fragment arguments. A missing bundle or a missing key both give
     * false.
     */
    open fun canOpenClientProfile(): Boolean =
        arguments?.getBoolean("key_can_open_client_profile", false) ?: false

    open fun isManager(): Boolean = arguments?.getBoolean("key_is_manager", false) ?: false

    /**
     * Defaults to false, so rows hide the remove icon unless a subclass overrides this.
     */
    open fun canRemoveMember(): Boolean = false

    open fun showsMemberMenu(): Boolean = true

    private fun showMemberMenu(anchor: View, member: User, isPeerChatAvailable: Boolean) {
        val popupMenu = PopupMenu(anchor.context, anchor)
        popupMenu.gravity = Gravity.END
        // Item ids: 0 = chat, 1 = call, 2 = remove
        if (viewModel.canRemoveMember(member)) {
            if (isPeerChatAvailable) {
                popupMenu.menu.add(Menu.NONE, 0, Menu.NONE, R.string.chat)
            }
            if (viewModel.canStartCall(member)) {
                popupMenu.menu.add(Menu.NONE, 1, Menu.NONE, R.string.call)
            }
        }
        if (viewModel.isChatAvailable() && member.isGuestUser) {
            popupMenu.menu.add(Menu.NONE, 2, Menu.NONE, R.string.remove)
        }
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                0 -> viewModel.startChat(member)
                // The call branches are checked in order. A meeting already in progress shows a
                // status alert. If resetDelegate returns true, the click is consumed and nothing
                // else happens. Otherwise the app either opens the call-now screen or starts the
                // call directly.
                1 -> if (LiveMeetManager.isMeetInProgress()) {
                    MeetUtil.showMeetStatusAlert(false)
                } else if (viewModel.resetDelegate(member)) {
                    return@setOnMenuItemClickListener true
                } else if (MepCoreManager.getInstance().notificationManager.isCallNowEnabled()) {
                    // Builds the call-now arguments: a one-item invitee list copied from the
                    // member, and a topic formed from the two first names joined by "+". For
                    // example, Ann calling Bob gives default_meet_topic formatted with "Ann+Bob".
                    val args = Bundle()
                    val contacts = mutableListOf<UserObjectVO>()
                    val uservo = UserObjectVO()
                    uservo.copyFrom(member)
                    contacts.add(uservo)
                    args.putParcelable("invitees", ParcelUtils.wrap(contacts))
                    args.putString(
                        "arg_default_meet_topic",
                        AppContext.getFormattedString(
                            R.string.default_meet_topic,
                            MyProfileInteractorImpl.getInstance().currentUser.firstName + "+" + member.firstName
                        )
                    )
                    args.putBoolean("is_show_call_topic", true)
                    // Opens CallNowFragment inside a new MXStackActivity with the assembled
                    // arguments. No call is started from this fragment in this branch.
                    UiUtils.startStackWithFragmentClass(
                        context,
                        MXStackActivity::class.java,
                        CallNowFragment::class.java,
                        args
                    )
                } else {
                    viewModel.startCall(member, AppContext.getFormattedString(R.string.default_meet_topic, MyProfileInteractorImpl.getInstance().currentUser.firstName + "+" + member.firstName))
                }
                // The member is dropped from the view model's managers collection first, then the
                // removal request is sent. The removeState observer reloads the adapter when the
                // request completes. Nothing is removed in manager mode.
                2 -> if (!isManager()) {
                    (viewModel.managers as MutableCollection<User>).remove(member)
                    viewModel.removeMember(member)
                }
            }
            true
        }
        popupMenu.show()
    }

    /**
     * Open so subclasses can change what the row's remove icon does. By default it only takes the
     * member out of the adapter and does not update the view model.
     */
    open fun removeMember(member: User, position: Int) {
        memberAdapter.removeMember(member, position)
    }

    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootLayout: ConstraintLayout = itemView.findViewById(R.id.rootview)!!
        private val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)!!
        private val titleView: TextView = itemView.findViewById(R.id.tv_title)!!
        private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)!!
        private val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)!!
        private val removeButton: AppCompatImageView = itemView.findViewById(R.id.iv_remove)!!

        /**
         * Every branch sets the visibility, text or alpha it owns, because recycled holders keep
         * the values of the row they showed before.
         */
        fun bindMember(member: User, showMenu: Boolean, position: Int) {
            titleView.text = DisplayNames.userDisplayName(member)
            externalIndicator.visibility = if (AppLifecycle.isExternalUser(member)) View.VISIBLE else View.GONE
            val isEnabledCompany = FeatureFlags.isEnabledCompany()
            val isReplicaCompany = FeatureFlags.isReplicaCompany()
            // The third argument is true only when the company flag is on, the replica flag is off
            // and the member is not an owner user type.
            CoverLoader.loadItemCover(
                avatarView,
                member,
                isEnabledCompany && !isReplicaCompany && !member.isOwnerUserType
            )
            subtitleView.visibility = View.VISIBLE
            if (member.isMyself2) {
                subtitleView.text = AppContext.getResourceString(R.string.me)
            } else {
                subtitleView.text = AppLifecycle.getSubtitle(member)
            }
            // A disabled member's subtitle is overwritten, including the "me" text, and the row is
            // dimmed to half opacity. Alpha is reset to 1 otherwise so recycled rows are not left
            // faded.
            if (member.isDisabled) {
                subtitleView.text = AppContext.getResourceString(R.string.deactivated)
                rootLayout.alpha = 0.5f
            } else {
                rootLayout.alpha = 1f
            }
            if (canRemoveMember()) {
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener {
                    // Uses the position captured at bind time. The adapter's removeMember rebinds
                    // all rows, which refreshes these captured positions.
                    removeMember(member, position)
                }
            } else {
                removeButton.visibility = View.GONE
            }
            if (canOpenClientProfile()) {
                itemView.setOnClickListener {
                    // Opens the profile with the contact record from the connection manager when
                    // one matches the user id, and falls back to the list's own User object
                    // otherwise.
                    val contact = MepCoreManager.getInstance().connectionManager.findContact(member.userId)
                        ?: member
                    startActivity(ProfileDetailsActivity.newIntent(getSafeContext(), contact))
                }
            }
            itemView.setOnLongClickListener {
                if (showMenu) {
                    // The peer-chat check runs in the fragment's lifecycleScope, so it is
                    // cancelled if the fragment is destroyed before the popup can be shown.
                    lifecycleScope.launch {
                        val isPeerChatAvailable = viewModel.isPeerChatAvailable(member)
                        showMemberMenu(it, member, isPeerChatAvailable)
                    }
                }
                // Returns true whether or not the menu is shown, so the long press is always
                // consumed and no click follows it.
                true
            }
        }
    }

    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {

        /**
         * The adapter keeps its own copy of the members. The view model lists are copied in only
         * by reloadMembers, so later changes to them do not show until the next reload.
         */
        private val items = ArrayList<User>()

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            holder.bindMember(items[position], showsMemberMenu(), position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_client_group_member, parent, false)
            return MemberViewHolder(view)
        }

        /**
         * Prepends the new users at index 0, so after inserting two users the existing rows shift
         * down by two.
         */
        fun insertMembers(addMembers: List<User>) {
            items.addAll(0, addMembers)
            notifyItemRangeInserted(0, addMembers.size)
        }

        val members: List<User>
            get() = items

        /**
         * Removes the member by equality, not by index. The whole range is then marked changed so
         * every row is rebound with its new position.
         */
        fun removeMember(member: User, position: Int) {
            items.remove(member)
            notifyItemRemoved(position)
            notifyItemRangeChanged(0, itemCount)
        }

        /**
         * Clears the list and refills it from the mode's source list. notifyDataSetChanged rebinds
         * every row, with no item animations.
         */
        fun reloadMembers() {
            items.clear()
            if (isManager()) {
                items.addAll(viewModel.regularMembers)
            } else {
                items.addAll(viewModel.managers)
            }
            notifyDataSetChanged()
        }
    }
}
