/*
 * Shows the current user's actions for one board as a scrolling list. The list has a "your turn"
 * section, a pending section and a closing row that opens the completed actions. The fragment
 * resolves the board from its arguments in onCreate and builds a TurnActionsPresenter for it. In
 * onViewCreated it wires the views and adapters, then attaches the presenter, which calls back
 * into showTurnActions, showProgress and hideProgress. The chosen sort order is saved per user and
 * board through SortOrderStore and read back on each load. An EventBus ActionRequest swaps the
 * presenter over to another board.
 */
package com.belrazo.mepsdk.actions

import app.interactor.AppContext
import addfile.FileImportFragment
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.action.ActionEntity
import app.action.TurnActionsPresenter
import app.action.TurnActionsPresenterImpl
import app.action.TurnActionsView
import app.config.BooleanResourceCache
import app.datepicker.TodoDetailsFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.media2.BinderUtil
import app.media2.FragmentDialogs
import app.model.ActionRequest
import app.model2.Board
import app.model2.FeedEntry
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.UserBinder
import app.page.PresenterFragment
import app.binder2.MepCoreManager
import parcel.ParcelUtils
import app.res.R
import app.util.SortOrderStore
import app.util.UserOrder
import app.action.AccountEvent
import branding.OrgBranding
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import java.util.ArrayList

/**
 * Stands as the presenter's view and as the listener for all three list adapters. Subclasses can
 * hook in through fillEntities, setupViews, hideAddAndSort and the protected views and
 * statusFilter.
 */
public open class ActionsFragment : PresenterFragment<TurnActionsPresenter>(), TurnActionsView, ActionListAdapter.ActionListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var yourTurnAdapter: ActionListAdapter
    private lateinit var pendingAdapter: ActionListAdapter
    private lateinit var viewCompleteAdapter: ActionListAdapter
    private lateinit var concatAdapter: ConcatAdapter
    protected lateinit var emptyView: View
    protected lateinit var emptyTitle: AppCompatTextView
    protected lateinit var emptySubtitle: AppCompatTextView
    protected lateinit var filterLayout: View
    protected lateinit var titleView: TextView
    protected lateinit var subtitleView: TextView
    /**
     * Holds only a board id, built either from the "binder_id" argument or from a UserBinderVO. It
     * stays null when neither is present.
     */
    private var binder: Board? = null
    private var importContainer: View? = null
    private var fileImportFragment: FileImportFragment? = null
    private var sheetLayout: ConstraintLayout? = null

    /**
     * When this holds entries, onResume skips the first load and the empty rows use the "no
     * matching actions" text.
     */
    protected var statusFilter: IntArray? = null

    private lateinit var loadingView: View
    private lateinit var addAndSortLayout: ViewGroup
    private lateinit var sortTypeButton: Button
    private lateinit var addFileButton: Button
    /**
     * One-shot flag, so onResume loads the list only on the first resume rather than on every
     * return to the fragment.
     */
    protected var shouldLoad: Boolean = true
    /**
     * Current sort choice. It drives the check marks in the sort menu and is refreshed by
     * loadSortType.
     */
    private var sortType: AccountEvent = AccountEvent.CREATION_TIME
    /**
     * Themed with the organisation branding in onCreateView; getContext returns it once set.
     */
    private lateinit var contextTheme: ContextThemeWrapper

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-empty "binder_id" takes priority. Otherwise the board id comes from a wrapped
        // UserBinderVO parcelable.
        if (getArguments() != null) {
            val arguments = requireArguments()
            val binderID = getArguments()!!.getString("binder_id")
            if (!TextUtils.isEmpty(binderID)) {
                binder = Board().apply {
                    boardId = binderID
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val objVO = ParcelUtils.unwrap<UserBinderVO?>(arguments.getParcelable<Parcelable?>("UserBinderVO", Parcelable::class.java))
                if (objVO != null) {
                    val userBinder = objVO.toUserBinder()
                    binder = Board().apply {
                        boardId = userBinder.boardId
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val objVO = ParcelUtils.unwrap<UserBinderVO?>(arguments.getParcelable<Parcelable?>("UserBinderVO"))
                if (objVO != null) {
                    val userBinder = objVO.toUserBinder()
                    binder = Board().apply {
                        boardId = userBinder!!.boardId
                    }
                }
            }
        }

        // Registered here and unregistered in onDestroy, so ActionRequest events reach the
        // fragment for its whole lifetime, not only while a view exists.
        EventBus.getDefault().register(this)

        // The presenter is built and initialised before any view exists; the view is attached
        // later in onViewCreated.
        presenter = TurnActionsPresenterImpl()
        presenter?.initialize(binder)
    }

    /**
     * Once onCreateView has run, every caller of getContext, including the adapters and the dp
     * conversions, gets the branded themed context.
     */
    override fun getContext(): Context? {
        return if (::contextTheme.isInitialized) contextTheme else super.getContext()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Uses super.getContext() rather than the override, so the theme wraps the host context
        // and not an earlier wrapper.
        contextTheme = ContextThemeWrapper(
            super.getContext(),
            OrgBranding.getInstance().getThemeRes(super.getContext())
        )
        // The inflater is cloned into the themed context, so the layout's views resolve attributes
        // from the branded theme.
        return inflater.cloneInContext(contextTheme).inflate(
            R.layout.fragment_actions,
            container,
            false
        )
    }

    public override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        presenter?.cleanup()
        presenter = null
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        // Only the view is detached here; the presenter itself lives on until onDestroy cleans it
        // up.
        presenter?.detachView()
    }

    public override fun onResume() {
        super.onResume()
        // Loads the saved sort order first, then fetches, so the first results arrive already
        // sorted.
        if (shouldLoad && !(statusFilter != null && statusFilter!!.size > 0)) {
            presenter.sortActions(loadSortType())
            presenter.refreshTurnActions()
            shouldLoad = false
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById<View>(R.id.layout_empty)!!
        emptyTitle = view.findViewById<AppCompatTextView>(R.id.action_empty_title)!!
        emptySubtitle = view.findViewById<AppCompatTextView>(R.id.action_empty_subtitle)!!
        filterLayout = view.findViewById<View>(R.id.actions_filter_layout)!!
        titleView = view.findViewById<TextView>(R.id.actions_title)!!
        subtitleView = view.findViewById<TextView>(R.id.actions_subtitle)!!
        addAndSortLayout = view.findViewById<ViewGroup>(R.id.new_action_layout)!!
        addFileButton = view.findViewById<Button>(R.id.btn_add_actions)!!
        sortTypeButton = view.findViewById<Button>(R.id.actions_sort_by)!!
        sortTypeButton.setOnClickListener(View.OnClickListener {
            showSortMenu(sortTypeButton)
        })
        loadingView = view.findViewById<View>(R.id.loading_progressbar)!!
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview_actions)!!
        // Swallows IndexOutOfBoundsException during layout and only logs it, so a mismatch between
        // adapter data and layout state doesn't crash the screen.
        val layoutManager: LinearLayoutManager = object : LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        ) {
            override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
                try {
                    super.onLayoutChildren(recycler, state)
                } catch (e: IndexOutOfBoundsException) {
                    Log.e(TAG, "IndexOutOfBoundsException")
                }
            }
        }
        recyclerView.setLayoutManager(layoutManager)
        // All three adapters share the themed context and the overview flag, and each reports
        // clicks back to this fragment.
        yourTurnAdapter = ActionListAdapter(context, isFromOverview())
        yourTurnAdapter.setListener(this)
        pendingAdapter = ActionListAdapter(context, isFromOverview())
        pendingAdapter.setListener(this)
        viewCompleteAdapter = ActionListAdapter(context, isFromOverview())
        viewCompleteAdapter.setListener(this)
        // Starts with only the two sections. The "view completed" adapter is appended in
        // showTurnActions once data arrives.
        concatAdapter = ConcatAdapter(yourTurnAdapter, pendingAdapter)
        recyclerView.setAdapter(concatAdapter)
        (recyclerView.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
        // Turns off change animations, so rows refreshed through notifyDataSetChanged rebind in
        // place without the change animation.
        setupAddFile(view, savedInstanceState)
        setupViews()
        // Attached last, so that any presenter callback finds every lateinit view already
        // assigned.
        presenter.attachView(this)
    }

    /**
     * Runs for each ActionRequest posted on the default EventBus and moves the screen to the
     * request's target board.
     */
    @Subscribe
    public fun processEvents(request: ActionRequest) {
        val anotherBinder = request.target
        switchBinder(anotherBinder)
    }

    /**
     * Tears the old presenter down fully before building a new one, so no callbacks from the
     * previous board reach this view. The new presenter is then attached, sorted by the saved
     * order for the new board and refreshed at once.
     */
    private fun switchBinder(anotherBinder: UserBinder) {
        presenter?.detachView()
        presenter?.cleanup()
        presenter = null
        binder = Board().apply {
            boardId = anotherBinder.boardId
        }
        // Rewrites "binder_id" only when it was set before. That way the arguments handed on by
        // onBottomClicked point at the new board.
        if (getArguments() != null) {
            if (!TextUtils.isEmpty(getArguments()?.getString("binder_id"))) {
                getArguments()?.putString("binder_id", anotherBinder.boardId)
            }
        }
        presenter = TurnActionsPresenterImpl()
        presenter?.initialize(binder)
        presenter?.attachView(this)
        presenter?.sortActions(loadSortType())
        presenter?.refreshTurnActions()
        shouldLoad = false
    }

    /**
     * Hook called before the your-turn header is added. Anything a subclass puts into entities
     * appears above that header. The default only shows the add and sort controls.
     */
    protected open fun fillEntities(
        entities: MutableList<ActionEntity>,
        yourTurns: MutableList<ActionEntity>,
        pendingActions: MutableList<ActionEntity>,
        hasCompleted: Boolean,
    ) {
        setAddAndSortVisible(true)
    }

    /**
     * Shows the empty view only when both lists are empty and nothing is completed. Any completed
     * action still shows the sections, so the "view completed" row stays reachable.
     */
    public override fun showTurnActions(
        yourTurns: MutableList<ActionEntity>,
        pendingActions: MutableList<ActionEntity>,
        hasCompleted: Boolean,
        hasMorePending: Boolean,
        hasMoreYourTurn: Boolean,
    ) {
        hideProgress()
        if (yourTurns.isEmpty() && pendingActions.isEmpty() && !hasCompleted) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            hideAddAndSort()
            return
        }
        buildYourTurnSection(yourTurns, pendingActions, hasCompleted, hasMoreYourTurn)
        fillPendingSection(hasMorePending, pendingActions)

        // The closing section is always one "bottom" entity; clicks on it arrive in
        // onBottomClicked.
        val viewCompleteActions = arrayListOf<ActionEntity>()
        val viewCompleteAction = ActionEntity(null, null, "bottom")
        viewCompleteActions.add(viewCompleteAction)
        viewCompleteAdapter.getActions().clear()
        viewCompleteAdapter.getActions().addAll(viewCompleteActions)
        viewCompleteAdapter.notifyDataSetChanged()
        concatAdapter.addAdapter(viewCompleteAdapter)
    }

    /** Lets a subclass set up the title, subtitle and filter views. */
    protected open fun setupViews() {
    }

    /**
     * Unlike the shown state, this keeps the add layout visible when shouldShowAddLayout allows it
     * and hides only the sort button.
     */
    protected open fun hideAddAndSort() {
        setAddAndSortVisible(false)
    }

    private fun fillPendingSection(
        hasMorePending: Boolean,
        pendingActions: MutableList<ActionEntity>,
    ) {
        val pendingActionsUnion = ArrayList<ActionEntity>()
        val pendingHeader = ActionEntity(null, null, "header")
        pendingHeader.label = getString(R.string.pending_actions_header)
        // The badge shows the exact count only when nothing more is pending and the count fits the
        // page size. For example, 30 items with hasMorePending false gives "30", while 51 items,
        // or any count with hasMorePending true, gives "50+".
        pendingHeader.title =
            if (!hasMorePending && pendingActions.size <= DEFAULT_PAGE_SIZE) pendingActions.size.toString() else "50+"
        pendingActionsUnion.add(pendingHeader)
        if (pendingActions.isNotEmpty()) {
            pendingActionsUnion.addAll(pendingActions)
            if (hasMorePending) {
                val loadMore = ActionEntity(null, null, "data_load_more")
                // The pending section's load-more row carries checked false, while the your-turn
                // one carries true. This is how the two load-more rows differ.
                loadMore.checked = false
                pendingActionsUnion.add(loadMore)
            }
        } else {
            // An empty section still gets its header plus a single "empty" row, and the text
            // depends on whether a status filter is active.
            val emptyPendingAction = ActionEntity(null, null, "empty")
            emptyPendingAction.label =
                if (statusFilter?.isNotEmpty() == true) getString(R.string.no_matching_actions) else getString(R.string.no_pending_actions)
            pendingActionsUnion.add(emptyPendingAction)
        }
        // The list is replaced in place and the whole adapter is notified, so rows are not diffed.
        pendingAdapter.getActions().clear()
        pendingAdapter.getActions().addAll(pendingActionsUnion)
        pendingAdapter.notifyDataSetChanged()
    }

    private fun buildYourTurnSection(
        yourTurns: MutableList<ActionEntity>,
        pendingActions: MutableList<ActionEntity>,
        hasCompleted: Boolean,
        hasMoreYourTurn: Boolean,
    ) {
        val entities = arrayListOf<ActionEntity>()
        // fillEntities runs first, so entries added by a subclass come before the header. Only
        // after that are the list shown and the empty view hidden.
        fillEntities(entities, yourTurns, pendingActions, hasCompleted)
        recyclerView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        val yourTurnHeader = ActionEntity(null, null, "header")
        yourTurnHeader.label = getString(R.string.your_turn_header)
        yourTurnHeader.title =
            if (!hasMoreYourTurn && yourTurns.size <= DEFAULT_PAGE_SIZE) yourTurns.size.toString() else "50+"
        entities.add(yourTurnHeader)
        if (yourTurns.isNotEmpty()) {
            entities.addAll(yourTurns)
            if (hasMoreYourTurn) {
                val loadMore = ActionEntity(null, null, "data_load_more")
                loadMore.checked = true
                entities.add(loadMore)
            }
        } else {
            val emptyYourTurnAction = ActionEntity(null, null, "empty")
            emptyYourTurnAction.label =
                if (statusFilter?.isNotEmpty() == true) getString(R.string.no_matching_actions) else getString(R.string.no_your_turn_actions)
            entities.add(emptyYourTurnAction)
        }
        yourTurnAdapter.getActions().clear()
        yourTurnAdapter.getActions().addAll(entities)
        yourTurnAdapter.notifyDataSetChanged()
    }

    private fun hideImportPanel() {
        importContainer?.visibility = View.GONE
        sheetLayout?.visibility = View.GONE
        // Also resets the import fragment, so a reopened panel starts fresh.
        fileImportFragment?.reset()
    }

    /**
     * Opens the completed list in a stack activity with this fragment's arguments, which carry the
     * board id updated by switchBinder.
     */
    override fun onBottomClicked() {
        UiUtils.startStackWithFragmentClass(
            activity, MXStackActivity::class.java,
            ActionsCompletedFragment::class.java, arguments
        )
    }

    /**
     * Returns true only when a visible panel was actually closed, so a caller can tell whether
     * anything happened.
     */
    public open fun closeImportPanelIfShown(): Boolean {
        if (importContainer != null && importContainer!!.visibility == View.VISIBLE) {
            hideImportPanel()
            return true
        }
        return false
    }

    private fun showImportPanel() {
        importContainer?.visibility = View.VISIBLE
        sheetLayout?.visibility = View.VISIBLE
    }

    public fun showSignature(signatureFile: SignDocument) {
        val context = getContext()
        Navigator.navigateToSignDetail(context, binder?.id, signatureFile)
    }

    /**
     * Showing reveals both the layout and the sort button. Hiding always drops the sort button but
     * keeps the layout when add actions are permitted.
     */
    private fun setAddAndSortVisible(isShow: Boolean) {
        if (isShow) {
            addAndSortLayout.visibility = View.VISIBLE
            sortTypeButton.setVisibility(View.VISIBLE)
        } else {
            if (shouldShowAddLayout()) {
                addAndSortLayout.visibility = View.VISIBLE
            } else {
                addAndSortLayout.visibility = View.GONE
            }
            sortTypeButton.setVisibility(View.GONE)
        }
    }

    /**
     * Returns false at once for a board that BinderUtil reports as an unavailable chat. Otherwise
     * it returns true when any of deletable, binderSharable, filterable, manageable, searchable,
     * saveable or uploadable holds. It also returns true when recordable or draggable holds
     * together with allowed, which needs canRequest and an internal user.
     */
    private fun shouldShowAddLayout(): Boolean {
        if (BinderUtil.isUnavailableChat(binder)) {
            return false
        }
        var isShown = false
        val pm = MepCoreManager.getInstance().getNotificationManager()
        val isOrgUser = MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()
        val allowed = pm.canRequest() && isOrgUser
        val binderSharable = pm.canShare()
        val deletable = pm.canRemove()
        val filterable = pm.canFilter()
        val draggable = pm.canMove()
        // Member management counts only when the ACTIONS_ENABLED boolean resource is also on.
        val manageable = pm.canManageMembers() && BooleanResourceCache.getInstance()
            .isEnabled(R.bool.ACTIONS_ENABLED)
        val recordable = pm.canRecord()
        val searchable = pm.canSearch()
        val saveable = pm.isSharable() && isOrgUser
        val uploadable = pm.canUpload()
        isShown = if ((recordable || deletable || binderSharable || filterable || draggable || saveable || uploadable) && allowed) true else isShown
        isShown =
            if (deletable || binderSharable || filterable || manageable || searchable || saveable || uploadable) true else isShown
        return isShown
    }

    /**
     * Builds three rows in a fixed order: alphabetical, due date, creation date. Only the row that
     * matches sortType is checked.
     */
    private fun showSortMenu(anchorView: View) {
        val listPopupWindow = ListPopupWindow(contextTheme)
        val menuList = arrayListOf<PopupMenuAdapter.MenuData>()
        var title: String
        var isChecked: Boolean
        title = AppContext.getResourceString(R.string.Alphabetically)
        isChecked = sortType === AccountEvent.ALPHABETICALLY
        menuList.add(PopupMenuAdapter.MenuData(title, isChecked))
        title = AppContext.getResourceString(R.string.Due_Date)
        isChecked = sortType === AccountEvent.DUE_DATE
        menuList.add(PopupMenuAdapter.MenuData(title, isChecked))
        title = AppContext.getResourceString(R.string.Creation_Date)
        isChecked = sortType === AccountEvent.CREATION_TIME
        menuList.add(PopupMenuAdapter.MenuData(title, isChecked))
        val adapter: PopupMenuAdapter?
        adapter = PopupMenuAdapter(contextTheme, menuList)
        listPopupWindow.setAdapter(adapter)
        listPopupWindow.setAnchorView(anchorView)
        listPopupWindow.setWidth(UiUtils.dpToPx(context, 200f))
        // The height fits every row exactly. For example, with three rows it is three item heights
        // plus 16dp.
        listPopupWindow.setHeight(
            AppContext.getDimensionPixelSize(R.dimen.sort_menu_item_height) * adapter.getCount() + UiUtils.dpToPx(
                context,
                16f
            )
        )
        listPopupWindow.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            listPopupWindow.dismiss()
            // The id is the row position, because PopupMenuAdapter.getItemId returns the position.
            // That index is what gets mapped back to a sort type.
            sortType = AccountEvent.getTypeByIndex(id.toInt())
            val order = UserOrder.SortOrder()
            when (sortType) {
                AccountEvent.ALPHABETICALLY -> order.setOrderBy("actions_alphabet")
                AccountEvent.DUE_DATE -> order.setOrderBy("actions_due_date")
                AccountEvent.CREATION_TIME -> order.setOrderBy("creation_time")
                else -> {}
            }
            // The order is saved for the current user and board and then applied. Without a board
            // id, neither step happens and only sortType changes.
            val binderId = binder?.boardId
            if (binderId != null) {
                SortOrderStore.setUserOrder(
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
                    binderId,
                    order
                )
                presenter.sortTurnActions(sortType)
            }
        })
        // Pulls the popup 8dp up towards its anchor button.
        listPopupWindow.setVerticalOffset(UiUtils.dpToPx(context, -8f))
        listPopupWindow.show()
    }

    /**
     * A small list adapter for the sort popup: one title per row, with a check icon shown only on
     * the selected row.
     */
    class PopupMenuAdapter(
        private val context: Context,
        private val menuDataList: MutableList<MenuData>,
    ) :
        BaseAdapter() {
        override fun getCount(): Int {
            return menuDataList.size
        }

        override fun getItem(position: Int): MenuData {
            return menuDataList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val data = menuDataList[position]
            var convertView = convertView
            val viewHolder: ViewHolder
            // A new row is inflated only when there is no view to recycle. Its views are cached in
            // a ViewHolder tag, and recycled rows read that tag back.
            if (convertView == null) {
                convertView =
                    LayoutInflater.from(context).inflate(R.layout.sort_menu_item, parent, false)
                viewHolder = ViewHolder()
                viewHolder.title = convertView.findViewById<TextView>(R.id.item_sort_type_title)!!
                viewHolder.checkedIcon = convertView.findViewById<ImageView>(R.id.sort_type_checked)!!
                convertView.setTag(viewHolder)
            } else {
                viewHolder = convertView.getTag() as ViewHolder
            }
            viewHolder.title.text = data.title
            if (data.isChecked) {
                viewHolder.checkedIcon.visibility = View.VISIBLE
            } else {
                viewHolder.checkedIcon.visibility = View.GONE
            }
            return convertView
        }

        class ViewHolder {
            lateinit var title: TextView
            lateinit var checkedIcon: ImageView
        }

        data class MenuData(val title: String, val isChecked: Boolean)
    }

    public fun showTodoDetails(todo: Todo) {
        val params = Bundle()
        val vo = BinderTodoVO()
        vo.copyFrom(todo)
        params.putParcelable("BinderTodoVO", ParcelUtils.wrap(vo))
        params.putBoolean("extra_need_clear_focus_for_edittext", true)
        UiUtils.startStackActivity(
            activity, MXStackActivity::class.java,
            TodoDetailsFragment::class.java.getName(), params, "TodoDetailsFragment"
        )
    }

    override fun onTurnChanged(isYourTurn: Boolean) {
        presenter.filterByYourTurn(isYourTurn)
    }

    /**
     * Reads a flag from the arguments and defaults to false when there are none. The flag goes to
     * every adapter and turns off the add-file panel.
     */
    private fun isFromOverview(): Boolean {
        if (getArguments() != null) {
            return requireArguments().getBoolean(ARG_IS_FROM_OVERVIEW, false)
        }
        return false
    }

    /**
     * Does nothing when the screen was opened from the overview or when add actions are not
     * permitted.
     */
    private fun setupAddFile(view: View, savedInstanceState: Bundle?) {
        if (!isFromOverview() && this.shouldShowAddLayout()) {
            importContainer = view.findViewById<View?>(R.id.import_container)
            importContainer?.visibility = View.GONE
            sheetLayout = view.findViewById<ConstraintLayout?>(R.id.import_sheet_layout)
            // On a fresh start the import fragment is created for the board and added to
            // import_container. This needs binder, because binder!! throws when no board was
            // resolved.
            if (savedInstanceState == null && fileImportFragment == null) {
                val arguments = Bundle()
                arguments.putString("REQUEST_FROM", "actions")
                fileImportFragment =
                    FileImportFragment.newInstance(
                        getParentFragment() as FileImportFragment.FileSelectorListener?,
                        binder!!.userBoard.boardId, false, arguments
                    )
                FragmentDialogs.addFragment(
                    getChildFragmentManager(),
                    fileImportFragment,
                    null,
                    R.id.import_container
                )
            } else {
                // After a restore, the child fragment manager has already recreated the import
                // fragment. So it is looked up by container id, and its listener is reconnected to
                // the parent fragment.
                fileImportFragment = FragmentDialogs.findFragment(
                    getChildFragmentManager(),
                    R.id.import_container
                ) as FileImportFragment
                fileImportFragment?.setListener(getParentFragment() as FileImportFragment.FileSelectorListener?)
            }
            addAndSortLayout.visibility = View.VISIBLE
            addFileButton.visibility = View.VISIBLE
            // Uses the configured label when one exists, and the default string otherwise.
            addFileButton.text =
                AppContext.getStringWithDefault(R.string.add_actions_label, getString(R.string.add_actions_default))
            addFileButton.setOnClickListener(View.OnClickListener {
                showImportPanel()
            })
            view.findViewById<View>(R.id.import_close)!!.setOnClickListener(View.OnClickListener {
                hideImportPanel()
            })
        }
    }

    public fun openTransaction(transaction: Transaction) {
        // Loads the feed entry behind the transaction and opens the flow screen with it.
        presenter?.loadTransactionActions(transaction, object : ResultCallback<FeedEntry> {
            override fun onSuccess(response: FeedEntry?) {
                // The result can arrive after the fragment has left its activity. In that case the
                // navigation is skipped.
                if (getActivity() == null) {
                    return
                }
                if (response != null) {
                    Navigator.navigateToFlowKeyboard(context, response, false)
                }
            }

            // Errors are only logged; the user sees nothing.
            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    override fun showProgress() {
        loadingView.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        loadingView.visibility = View.GONE
    }

    /**
     * Closes the import panel first, then opens the detail screen that matches the entity's type.
     * Any other entity type is ignored.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        hideImportPanel()
        val entity = actionEntity.entity
        if (entity is Todo) {
            showTodoDetails(entity as Todo)
        } else if (entity is Transaction) {
            openTransaction(entity as Transaction)
        } else if (entity is SignDocument) {
            showSignature(entity as SignDocument)
        }
    }

    override fun onActionsUpdated() {
        hideImportPanel()
    }

    /**
     * Reads the saved order for the current user and this board. "actions_alphabet" and
     * "actions_due_date" map to their sort types, and any other stored value maps to creation
     * time. A missing user, board or actions order also falls back to creation time. Each path
     * stores the result in sortType before returning it.
     */
    private fun loadSortType(): AccountEvent {
        val userOrder = SortOrderStore.getUserOrder(
            MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId()
        )
        if (userOrder != null) {
            val binderOrder = userOrder.getBinderOrder(binder?.getBoardId())
            if (binderOrder != null) {
                val actionsOrder = binderOrder.getActionsOrder()
                if (actionsOrder != null) {
                    val orderBy = actionsOrder.getOrderBy()
                    sortType = if (orderBy == "actions_alphabet") {
                        AccountEvent.ALPHABETICALLY
                    } else if (orderBy == "actions_due_date") {
                        AccountEvent.DUE_DATE
                    } else {
                        AccountEvent.CREATION_TIME
                    }
                    return sortType
                }
            }
        }
        sortType = AccountEvent.CREATION_TIME
        return sortType
    }

    companion object {
        private const val TAG: String = "ActionsFragment"
        /**
         * The cap at which section badges switch from an exact count to "50+".
         */
        private const val DEFAULT_PAGE_SIZE = 50
        private const val ARG_IS_FROM_OVERVIEW = "arg_is_from_overview"
    }
}
