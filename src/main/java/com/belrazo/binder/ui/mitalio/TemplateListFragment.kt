/*
 * Shows a searchable list of templates held by a FlowTemplateViewModel that is shared with the
 * hosting activity, mixing a "new template" entry, board-type entries and regular workflow
 * templates. onViewCreated wires the view model, RecyclerView, adapter, scroll listener and
 * adapter observer, then starts observing the template LiveData and triggers a reload. Each
 * LiveData update replaces the adapter's list and calls notifyDataSetChanged, which fires the
 * adapter observer and recomputes the empty state. Submitted searches wait in a Handler before
 * reaching the view model, and collapsing the search runs an empty-keyword search. Taps open a new
 * e-sign request, a board screen or a flow-template screen, depending on the item.
 */
package com.belrazo.binder.ui.mitalio

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media2.DisplayNames
import app.model2.UserBinder
import app.page.BaseFragment
import app.interactor.ResultCallback
import app.res.R
import esign.ESignRequest
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder

open class TemplateListFragment : BaseFragment() {
    private var lastKeyword = ""
    /**
     * True only while the search action view is expanded; it gates query submission, picks the
     * empty-state text and stops the scroll listener from reloading.
     */
    var searchActive = false
    private lateinit var emptyView: TextView
    private lateinit var rvTemplate: RecyclerView
    lateinit var progress: ProgressBar
    lateinit var viewModel: FlowTemplateViewModel
    lateinit var templatesAdapter: TemplatesAdapter

    /**
     * Read from the fragment arguments on every access, so it is null when no arguments or no such
     * key were given; it is handed to UseFlowTemplateActivity.
     */
    private val blankWorkspaceId: String?
        get() = arguments?.getString(ARG_BLANK_WORKSPACE_ID)

    /**
     * Confirming with OK reloads the list from the view model, so the deleted template the user
     * tapped is refreshed away.
     */
    private fun showTemplateDeletedAlert() {
        Log.d(TAG, "showTemplateDeletedAlert: ")

        val builder: MaterialAlertDialogBuilder =
            MaterialAlertDialogBuilder(requireContext())
        builder.setMessage(R.string.template_deleted_message)
        builder.setPositiveButton(R.string.ok) { _, _ -> reloadTemplateList() }
            .show()
    }

    /**
     * A null list means nothing has loaded yet and is treated like a non-empty one, so the
     * RecyclerView stays visible; only a loaded list of size zero shows the message.
     */
    fun updateEmptyState() {
        val templates = currentTemplates
        if (templates != null && templates.size == 0) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            if (searchActive) {
                emptyView.setText(R.string.no_search_results)
            } else {
                if (viewModel.selectedTemplate == null) {
                    emptyView.setText(R.string.no_templates)
                } else {
                    emptyView.setText(R.string.no_templates_for_selection)
                }
            }
        } else {
            rvTemplate.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * The nullable cast skips null LiveData values; subclasses may override this together with
     * currentTemplates to observe a different source.
     */
    open fun observeTemplates() {
        viewModel.templates.observe(
            this.viewLifecycleOwner,
            Observer<List<UserBinder>> {
                (it as List<UserBinder>?)?.let { templates ->
                    templatesAdapter.setCurrentList(templates)
                    // Needed because setCurrentList only swaps the list reference; this call also
                    // fires adapterObserver.onChanged, which runs updateEmptyState.
                    templatesAdapter.notifyDataSetChanged()
                }
            }
        )
    }

    /**
     * updateEmptyState reads the list through this property, so an override must stay consistent
     * with observeTemplates.
     */
    open val currentTemplates: List<UserBinder>?
        get() = viewModel.templates.value as List<UserBinder>?


    open fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        // The progress bar is hidden and the empty state recomputed the same way on success and on
        // error; errors are not shown to the user.
        progress.visibility = View.VISIBLE
        viewModel.reloadTemplates(object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError2(errorCode: Int, message: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    /**
     * Called from the debounce handler with a submitted keyword and directly with "" when the
     * search view collapses, which restores the unfiltered list.
     */
    fun searchTemplates(keyword: String) {
        progress.visibility = View.VISIBLE
        viewModel.searchTemplates(keyword, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError2(errorCode: Int, message: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    @Suppress("deprecation")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Existing items are removed first so only the search menu from this fragment is shown.
        menu.clear()
        inflater.inflate(R.menu.menu_template_search, menu)
        val menuItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = menuItem.actionView as SearchView
        // Keeps the search field expanded as a text box rather than collapsing it to an icon.
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        // The magnifier view is required here, so the double-bang throws if the SearchView layout
        // lacks this id; the search plate below is optional.
        val magIcon: ImageView = searchView.findViewById(R.id.search_mag_icon)!!
        magIcon.visibility = View.GONE
        magIcon.setImageDrawable(null)
        searchView.queryHint = getString(R.string.search_templates_hint)
        val searchPlate: View? = searchView.findViewById(R.id.search_plate)
        if (searchPlate != null) {
            searchPlate.background = null
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submissions are ignored unless the action view is expanded; the trimmed query
                // goes through the debounce in scheduleSearch.
                if (searchActive) {
                    scheduleSearch(query.trim())
                }
                return true
            }

            // Typing alone triggers no search; only a submit does.
            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        })
        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Both the list and the empty message stay hidden until a search result arrives
                // and updateEmptyState runs.
                rvTemplate.visibility = View.GONE
                emptyView.visibility = View.GONE
                searchActive = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // The flag is cleared before searching so the empty state uses the non-search
                // messages.
                searchActive = false
                searchTemplates("")
                return true
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_template_list, container, false)
    }

    override fun onDestroyView() {
        // Both are detached before the view goes away because onViewCreated registers fresh ones
        // on a new adapter and RecyclerView each time.
        templatesAdapter.unregisterAdapterDataObserver(adapterObserver)
        rvTemplate.removeOnScrollListener(scrollListener)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity, so the template list and selection are shared with other
        // fragments of that activity and survive this view.
        viewModel = ViewModelProvider(requireActivity()).get<FlowTemplateViewModel>(
            FlowTemplateViewModel::class.java
        )
        viewModel.setKeyword("")

        emptyView = view.findViewById<TextView>(R.id.empty)!!
        rvTemplate = view.findViewById<RecyclerView>(R.id.rv_templates)!!
        rvTemplate.setLayoutManager(LinearLayoutManager(requireContext()))
        templatesAdapter = TemplatesAdapter()
        rvTemplate.setAdapter(templatesAdapter)
        rvTemplate.addOnScrollListener(scrollListener)
        templatesAdapter.registerAdapterDataObserver(adapterObserver)

        // Must be assigned before reloadTemplateList, which shows the progress bar straight away.
        progress = view.findViewById<ProgressBar>(R.id.progress)!!
        observeTemplates()
        reloadTemplateList()
    }

    @Suppress("deprecation")
    private val searchHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only search messages with a non-null query are handled; the query string is passed
            // through unchanged.
            if (msg.what == SEARCH_MSG_ID && msg.obj != null) {
                val query = msg.obj as String
                searchTemplates(query)
            }
        }
    }

    // Runs the search after a short delay; a newer keyword cancels the pending one
    fun scheduleSearch(query: String) {
        Log.d(TAG, "search: keyword=$query")
        lastKeyword = query
        searchHandler.removeMessages(SEARCH_MSG_ID)
        // For example, submitting "inv" and then "invoice" within 800 ms removes the first
        // message, so only "invoice" is searched, 800 ms after its submit. An empty query starts
        // no search and hides both views.
        if (query.isNotEmpty()) {
            val message: Message = Message.obtain()
            message.what = SEARCH_MSG_ID
            message.obj = query
            searchHandler.sendMessageDelayed(message, SEARCH_INTERVAL)
        } else {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * When scrolling stops outside search, walks the visible positions from first to last and
     * reloads if any visible template is marked deleted. For example, with positions 3..7 visible
     * and item 5 deleted, the loop stops at 5 and the list reloads.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE || searchActive) return

            val layoutManager = rvTemplate.layoutManager as LinearLayoutManager
            var firstPos = layoutManager.findFirstVisibleItemPosition()
            val lastPos = layoutManager.findLastVisibleItemPosition()
            var hasRemovedItems = false
            // NO_POSITION, for example on an empty list, skips the scan so the list is never
            // indexed with -1.
            if (firstPos != RecyclerView.NO_POSITION && lastPos != RecyclerView.NO_POSITION && firstPos <= lastPos) {
                while (true) {
                    if (templatesAdapter.currentList[firstPos] != FlowTemplateViewModel.NEW_TEMPLATE && templatesAdapter.currentList[firstPos].isDeleted) {
                        hasRemovedItems = true
                        break
                    }
                    if (firstPos == lastPos) {
                        break
                    }
                    firstPos++
                }
            }

            Log.d(TAG, "onScrollStateChanged: hasRemovedItems=$hasRemovedItems")
            if (hasRemovedItems) {
                reloadTemplateList()
            }
        }
    }

    /**
     * Only onChanged is overridden, so only whole-list notifications such as notifyDataSetChanged
     * refresh the empty state.
     */
    private val adapterObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }
    }

    /**
     * Stores the list reference it is given and does not notify by itself; callers must call a
     * notify method after setCurrentList or items.
     */
    inner class TemplatesAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        private var templates: List<UserBinder> = ArrayList()

        fun setCurrentList(templates: List<UserBinder>) {
            this.templates = templates
        }

        val currentList: List<UserBinder>
            get() = templates

        var items: List<UserBinder>
            get() = templates
            set(value) = setCurrentList(value)

        override fun getItemCount(): Int {
            return templates.size
        }

        /**
         * Type 1 is the NEW_TEMPLATE entry matched by identity, 2 is a board-type template, 0 is
         * everything else; onCreateViewHolder maps each type to its layout.
         */
        override fun getItemViewType(position: Int): Int {
            val item = templates[position]
            if (item === FlowTemplateViewModel.NEW_TEMPLATE) {
                return 1
            } else {
                return if (item.isBoardType700) {
                    2
                } else {
                    0
                }
            }
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            holder.bind(templates[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val view: View
            when (viewType) {
                1 -> {
                    // entry for creating a new template
                    view = LayoutInflater.from(requireContext()).inflate(R.layout.item_new_template, parent, false)
                }

                2 -> {
                    // board-type entry
                    view = LayoutInflater.from(requireContext()).inflate(R.layout.item_board_template, parent, false)
                }

                else -> {
                    // regular template entry
                    view = LayoutInflater.from(requireContext()).inflate(R.layout.item_template, parent, false)
                }
            }
            return TemplateViewHolder(view)
        }
    }

    @Suppress("deprecation")
    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        private val infoView: TextView?
        private val coverView: MXCoverView?
        private val countView: TextView?
        private val badgeView: TextView?

        init {
            titleView = itemView.findViewById<TextView>(R.id.title)!!
            infoView = itemView.findViewById(R.id.info)
            coverView = itemView.findViewById(R.id.cover)
            countView = itemView.findViewById(R.id.count)
            badgeView = itemView.findViewById(R.id.badge)

            // The clicked item is read from the view tag set in bind, so a single listener per
            // holder stays correct as holders are recycled.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val tag = v.tag as UserBinder
                    if (tag === FlowTemplateViewModel.NEW_TEMPLATE) {
                        UiUtils.startStackWithFragmentClass(
                            this@TemplateListFragment.requireContext(),
                            MXStackActivity::class.java,
                            ESignRequest::class.java,
                            null
                        )
                    } else {
                        // Deleted templates are not opened; the alert's OK triggers a reload
                        // instead.
                        if (tag.isDeleted) {
                            showTemplateDeletedAlert()
                            return
                        }

                        // Board-type templates open MitaLioActivity and return before the
                        // flow-template screen is started.
                        if (tag.isBoardType700) {
                            val intent = MitaLioActivity.getStartIntent(
                                this@TemplateListFragment.context!!, null, tag
                            )
                            this@TemplateListFragment.context!!.startActivity(intent)
                            return
                        }

                        this@TemplateListFragment.startActivity(
                            UseFlowTemplateActivity.getStartIntent(
                                this@TemplateListFragment.requireContext(), tag, blankWorkspaceId
                            )
                        )
                    }
                }

            })
        }

        /**
         * The tag is set before any early return so the NEW_TEMPLATE entry is still clickable.
         * Board-type items only get a title.
         */
        fun bind(template: UserBinder) {
            itemView.tag = template
            if (template === FlowTemplateViewModel.NEW_TEMPLATE) {
                return
            }
            if (template.isBoardType700) {
                titleView.text = template.displayName ?: ""
                return
            }
            titleView.text = template.workflow?.name ?: ""
            // The badge is reset first because holders are recycled, then shown only when the
            // board reports isMyself2.
            badgeView?.visibility = View.GONE
            template.board?.let { board ->
                infoView?.text = if (!board.isHasTeamMembers && board.isBoardUserDeleted) {
                    getString(
                        R.string.created_by, "-"
                    )
                } else {
                    getString(
                        R.string.created_by, DisplayNames.userFullName(board)
                    )
                }
                if (board.isMyself2) {
                    badgeView?.visibility = View.VISIBLE
                }
            }
            // The step total chooses the plural form and fills the number; it falls back to 1 when
            // the workflow or its total is null, for example giving the singular form for 1.
            countView?.text = resources.getQuantityString(
                R.plurals.steps_count,
                template.workflow?.totalStepsAll ?: 1,
                template.workflow?.totalStepsAll ?: 1
            )
            coverView?.let { coverView ->
                CoverLoader.loadBinderCoverSimple(coverView, template)
            }
        }
    }

    companion object {
        private const val TAG = "FlowTemplateListFragment"
        private const val ARG_BLANK_WORKSPACE_ID = "blank_workspace_id"
        private const val SEARCH_MSG_ID = 2000
        /**
         * Delay in milliseconds between a submitted query and the actual search.
         */
        private const val SEARCH_INTERVAL = 800L

        /**
         * The given arguments may carry ARG_BLANK_WORKSPACE_ID, which is later passed on when a
         * regular template is opened.
         */
        fun newInstance(args: Bundle?): Fragment {
            val fragment = TemplateListFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
