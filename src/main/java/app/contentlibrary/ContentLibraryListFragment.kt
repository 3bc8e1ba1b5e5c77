package app.contentlibrary

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder2.MepCoreManager
import app.media2.BinderActionUtil
import app.media2.BinderUtil
import app.model2.FolderItem
import app.model2.Board
import app.model2.Entity
import app.model2.FileItem
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.WorkflowStep
import app.page.PresenterFragment
import app.res.R
import theme.ColorUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.common.AlertDialogFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import app.interactor.AppContext
import app.dialog.AlertDialogBuilder
import jumio.JumioService as JumioActivity
import parcel.ParcelUtils

/**
 * Content library
 *
 */
open class ContentLibraryListFragment : PresenterFragment<ContentLibraryPresenter>(), ContentLibraryView,
    ContentLibraryAdapter.ItemClickListener {
    // if hide search menu.
    var hideSearch: Boolean = false
    /**
     * Assigned in onViewCreated; the loading methods swap it against the list.
     */
    lateinit var mProgressBar: View
    /**
     * Assigned in onViewCreated, so any callback that touches it before then would throw for an
     * uninitialized lateinit.
     */
    lateinit var mRecyclerView: RecyclerView
    /**
     * Its text switches between the empty-library and empty-search strings when the search item is
     * expanded or collapsed.
     */
    lateinit var mEmptyView: TextView
    /**
     * Shown only while the list holds nothing but the new-action item and the action type allows a
     * new action; clicks go to onCreateActionClicked.
     */
    lateinit var mNewActionBtn: MaterialButton
    /**
     * Its item list is the single source for what is shown; it is cleared, filled and notified
     * directly by the presenter callbacks.
     */
    lateinit var mAdapter: ContentLibraryAdapter
    /**
     * True between expanding and collapsing the search item; it selects retry behaviour, the ids
     * sent to the presenter on clicks, and whether paging runs.
     */
    private var mIsSearchMode: Boolean = false
    /**
     * Last keyword passed to searchKeyword, read later by the delayed search, paging and
     * matchesKeyword, so it must be set before a search is scheduled.
     */
    protected var keyword: String = ""
    /**
     * Snapshot of the list taken when search opens; showSearchResults scans its boards by display
     * title as extra matches.
     */
    var searchResults: MutableList<Entity> = ArrayList()
    /**
     * Read from the "binder_id" argument; passed on as the destination when creating from a
     * template, and replaced by an empty string when absent.
     */
    private var binderId: String? = null
    // true if esign is enabled in content library.
    private var esignEnabled = true
    // true if files are enabled in content library.
    private var fileEnabled = true
    // true if support transaction.
    private var supportTransaction = false
    // true if todo is enabled in content library.
    private var todoEnabled = false
    // the parent folder item.
    private var folder: FolderItem? = null
    /**
     * Gates paging in the scroll listener; reset to true on every new query and set false only
     * when a load-more answer comes back empty or search closes.
     */
    var hasMore = true
    // the action type this list is displayed for; 0 for the plain library.
    var actionType = 0
        /**
         * Set once from the "arg_action_type" argument in onCreate; its value picks the presenter
         * filter, toolbar title, new-action texts and the create path.
         */
        private set
    /**
     * Only the fixed subtype string compared for type 73 matters here; any other value leaves type
     * 73 without filter, button or new action.
     */
    var actionSubtype: String? = null
        private set
    lateinit var toolbar: MaterialToolbar
    /**
     * Gallery mode, read from "arg_is_content_gallery", suppresses the search menu and error
     * dialogs, skips the group template row and makes the presenter filter by org id.
     */
    private var contentGallery = false
    /**
     * Public switch that lets callers keep the shared group template row out of showItems.
     */
    var showGroupTemplate = true

    // Debounces searching: the search runs once the keyword has not changed for a while.
    private val searchHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so it can touch the adapter directly.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Fires only if searchKeyword did not remove the message during the 800 ms delay;
                // the list is cleared and a fresh, non-paged search starts for the current
                // keyword.
                2000 -> {
                    mAdapter.getItems().clear()
                    presenter.searchContent(keyword, false)
                }
            }
        }
    }

    /**
     * Called from onCreate before any presenter setter, so overrides must leave presenter set and
     * initialized; subclasses can supply another presenter here.
     */
    open fun initPresenter() {
        this.presenter = ContentLibraryListPresenter()
        presenter.initialize(null)
    }

    /**
     * The list is hidden while loading and shown again by hideLoading, which every error path
     * calls first.
     */
    override fun showLoading() {
        mProgressBar.visibility = View.VISIBLE
        mRecyclerView.visibility = View.GONE
    }

    override fun hideLoading() {
        mProgressBar.visibility = View.GONE
        mRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Code 3000 gets its own title and message; any other code gets the generic alert text.
     */
    override fun showError(code: Int, message: String?) {
        hideLoading()
        val builder = AlertDialogBuilder(requireActivity())
        if (code == 3000) {
            builder.setTitle(R.string.input_on_hold_title)
                .setMessage(R.string.input_on_hold_msg)
        } else {
            builder.setTitle(R.string.alert_title)
                .setMessage(R.string.alert_message)
        }
        // Retry repeats what failed: a search for the stored keyword in search mode, otherwise a
        // full reload of the library.
        builder.setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.retry) { dialog, which ->
                if (mIsSearchMode) {
                    searchKeyword(keyword);
                } else {
                    presenter.loadContent()
                }
            }
            .show()
    }

    /**
     * In gallery mode an error empties the list without a dialog, and the data observer then shows
     * the empty view.
     */
    override fun onError(code: Int, message: String?) {
        if (contentGallery) {
            hideLoading()
            mAdapter.getItems().clear()
            mAdapter.notifyDataSetChanged()
        } else {
            showError(code, message)
        }
    }

    override fun close() {
        activity?.finish()
    }

    /**
     * Replaces the whole list, then appends fixed rows: the group template row only when
     * showGroupTemplate is on, not in gallery mode and the current group has a non-empty shared
     * library group id, then the new-action row if the adapter has one.
     */
    override fun showItems(entities: List<Entity>) {
        mAdapter.getItems().clear()
        mAdapter.getItems().addAll(entities)
        if (showGroupTemplate && !contentGallery) {
            val orgId: String =
                MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSharedContentLibraryGroupId()
            // The contains checks keep each fixed row from appearing twice if the presenter's
            // entities already hold it.
            if (orgId.isNotEmpty() && !mAdapter.getItems().contains(mAdapter.getGroupTemplateItem())) {
                mAdapter.getItems().add(mAdapter.getGroupTemplateItem())
            }
        }
        if (mAdapter.hasNewActionItem() && !mAdapter.getItems().contains(mAdapter.getNewActionItem())) {
            mAdapter.getItems().add(mAdapter.getNewActionItem())
        }
        // Headers are rebuilt after all rows are in place, so they account for the fixed rows too.
        mAdapter.refreshHeaders()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * A fresh search (isLoadMore false) clears the list; a load-more appends to it. For keyword
     * "tax", a board titled "Tax Forms" in the snapshot goes under the search-results header, then
     * the presenter's entities that pass matchesKeyword go under the results header.
     */
    override fun showSearchResults(entities: List<Entity>, isLoadMore: Boolean) {
        if (!isLoadMore) {
            mAdapter.getItems().clear()
        } else if (entities.isEmpty()) {
            // Only an empty load-more page stops paging; an empty fresh search leaves hasMore as
            // it was.
            hasMore = false
        }

        // Filters the presenter's entities again locally with matchesKeyword before showing them.
        val toBoards: MutableList<Entity> = mutableListOf()
        for (entity in entities) {
            if (matchesKeyword(entity)) {
                toBoards.add(entity)
            }
        }

        val moreMatches: MutableList<Entity> = mutableListOf()
        for (entity in searchResults) {
            if (entity is Board) {
                val chatTitle = BinderUtil.getDisplayTitle(entity).lowercase()
                // A lowercased copy of the property, so the comparison ignores case on both sides.
                val keyword = keyword.lowercase()
                if (chatTitle.contains(keyword)) {
                    moreMatches.add(entity)
                }
            }
        }
        // The header check means local board matches are added only once per list, so later
        // load-more pages do not repeat them.
        if (moreMatches.isNotEmpty() && !mAdapter.getItems().contains(mAdapter.getSearchResultsHeader())) {
            mAdapter.getItems().add(mAdapter.getSearchResultsHeader())
            mAdapter.getItems().addAll(moreMatches)
        }

        if (!toBoards.isEmpty()) {

            // Later pages reuse the existing results header and simply add more rows below it.
            if (!mAdapter.getItems().contains(mAdapter.getResultsHeader())) {
                mAdapter.getItems().add(mAdapter.getResultsHeader())
            }
            mAdapter.getItems().addAll(toBoards)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Copies all of this fragment's arguments and adds the library flags, so the next screen
     * inherits the same mode, action type and step.
     */
    override fun onBinderObjectItemClick(binderObj: Board) {
        val title: String = BinderUtil.getDisplayTitle(binderObj)
        val args = Bundle()
        args.putAll(arguments)
        val binderObjVO = BinderObjectVO()
        binderObjVO.copyFrom(binderObj)
        args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjVO))
        args.putBoolean("KEY_SIGN_FILE", esignEnabled)
        args.putBoolean("key_is_search", mIsSearchMode)
        args.putBoolean("arg_is_support_transaction", supportTransaction)
        args.putBoolean("arg_enable_file_in_content_library", fileEnabled)
        args.putBoolean("arg_is_content_gallery", contentGallery)
        args.putString("title", title)
        // Started for result with request code 1001, which onActivityResult handles; the tag is
        // built from the board's object id.
        UiUtils.startStackFromFragmentTagged(
            requireActivity(), this,
            1001,
            MXStackActivity::class.java,
            ContentLibraryFragment::class.java.name,
            args,
            "ContentLibraryFileListFragment-" + binderObj.getObjectId()
        )
    }

    /**
     * Does nothing when the arguments carry no workflow step.
     */
    private fun createTransactionFromTemplate(template: Transaction) {
        Log.d("ContentLibraryList", "createTransactionFromTemplate: template=$template")
        // Decoded from the arguments on each read; see workflowStep.
        val step = workflowStep
        if (step != null) {
            Log.d("ContentLibraryList", "createTransaction: step=$step")
            val intent =
                NewActionActivity.createTransactionStepIntent(
                    requireContext(),
                    step.objectId,
                    template.type,
                    step,
                    template,
                    stepPosition
                )
            startActivity(intent)
        }
    }

    /**
     * Like createTransactionFromTemplate, silently skipped when no workflow step is in the
     * arguments.
     */
    private fun createTodoFromTemplate(template: Todo) {
        Log.d("ContentLibraryList", "createTodoFromTemplate: ")
        val step = workflowStep
        if (step != null) {
            Log.d("ContentLibraryList", "createTodoFromTemplate: step=$step")
            val intent = NewActionActivity.createTodoStepIntent(
                requireContext(), step.objectId, step, template, stepPosition
            )
            startActivity(intent)
        }
    }

    override fun onCreateActionClicked() {
        when (actionType) {
            30 -> workflowStep?.let {
                BinderActionUtil.startNewTransaction(
                    requireContext(),
                    it,
                    30,
                    stepPosition
                )
            }

            31 -> workflowStep?.let {
                BinderActionUtil.startNewTransaction(
                    requireContext(),
                    it,
                    40,
                    stepPosition
                )
            }

            40 -> workflowStep?.let {
                BinderActionUtil.startNewTransaction(
                    requireContext(),
                    it,
                    10,
                    stepPosition
                )
            }

            41 -> workflowStep?.let {
                BinderActionUtil.startNewTransaction(
                    requireContext(),
                    it,
                    20,
                    stepPosition
                )
            }

            60 -> workflowStep?.let {
                BinderActionUtil.startNewTodo(requireContext(), it, stepPosition)
            }

            // With any other subtype, type 73 has no create action.
            73 -> if ("Jumio" == actionSubtype) {
                workflowStep?.let {
                    BinderActionUtil.startNewTransaction(
                        requireContext(), it,
                        78, stepPosition, JumioActivity::class.java
                    )
                }
            }

            74 -> workflowStep?.let {
                BinderActionUtil.startNewTransaction(
                    requireContext(),
                    it,
                    79,
                    stepPosition
                )
            }
        }
    }

    /**
     * Defaults to 100 when "step_position" is missing; requireArguments throws if the fragment has
     * no arguments at all.
     */
    private val stepPosition: Int
        get() {
            var stepPosition = 100
            if (requireArguments().containsKey("step_position")) {
                stepPosition =
                    requireArguments().getInt("step_position", stepPosition)
            }
            return stepPosition
        }

    /**
     * Returns null when there are no arguments or no "WorkflowStepVO" entry; callers treat null as
     * not in a workflow step.
     */
    private val workflowStep: WorkflowStep?
        get() {
            val args = arguments
            var parcelable: Parcelable? = null
            if (args != null) {
                // From API 33 the typed getParcelable is used; older versions need the untyped
                // call.
                parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    args.getParcelable("WorkflowStepVO", Parcelable::class.java)
                } else {
                    args.getParcelable("WorkflowStepVO")
                }
            }
            // The stored parcelable is a wrapper that ParcelUtils unwraps before casting.
            val stepVo = ParcelUtils.unwrap(parcelable) as WorkflowStepVO?
            return stepVo?.toWorkflowStep()
        }

    /**
     * Sends only the id and object id to the presenter; in search mode the item's binderId is used
     * as object id, otherwise its objectId.
     */
    override fun onTransactionItemClick(binderTransaction: Transaction) {
        Log.d("ContentLibraryList", "onTransactionItemClick: mIsSearchMode=$mIsSearchMode")
        val binderTransaction1 = Transaction()
        binderTransaction1.setObjectId(
            if (mIsSearchMode) binderTransaction.binderId else binderTransaction.objectId
        )
        binderTransaction1.setId(binderTransaction.id)
        presenter.openTransaction(binderTransaction1)
    }

    override fun onTodoItemClick(binderTodo: Todo) {
        Log.d("ContentLibraryList", "onTodoItemClick: mIsSearchMode=$mIsSearchMode")
        val binderTodo1 = Todo()
        // Same rule as for transactions: search results use the binder id as object id.
        binderTodo1.setObjectId(if (mIsSearchMode) binderTodo.binderId else binderTodo.objectId)
        binderTodo1.setId(binderTodo.id)
        presenter.openTodo(binderTodo1)
    }

    override fun showTodo(binderTodo: Todo) {
        Log.d("ContentLibraryList", "openTodo: binderTodo=$binderTodo")
        if (binderTodo.isDeleted) {
            Log.d("ContentLibraryList", "openTodo: template is deleted!")
            showTemplateDeleteDialog()
        } else if (actionType != 0) {
            Log.d("ContentLibraryList", "openTodo: add step")
            createTodoFromTemplate(binderTodo)
        } else {
            Log.d("ContentLibraryList", "openTodo: add from template")
            val i = NewActionActivity.createTodoTemplateIntent(
                requireContext(), binderId ?: "", binderTodo
            )
            startActivity(i)
        }
    }

    override fun showTransaction(transaction: Transaction) {
        // Local helper so both branches open the template preview with the same binder id and step
        // position; step stays null outside a workflow.
        fun openFormPreview(transaction: Transaction, step: WorkflowStep? = null) {
            Log.d("ContentLibraryList", "openTransaction: opening form preview...")
            startActivity(
                FormActivity.createIntent(
                    requireContext(),
                    FormViewType.TEMPLATE_PREVIEW,
                    binderId ?: "",
                    transaction,
                    step,
                    newPosition = stepPosition
                )
            )
        }

        // Same branch order as showTodo, except type 50 transactions go to the form preview in
        // both the workflow and the plain library case.
        if (transaction.isDeleted) {
            showTemplateDeleteDialog()
        } else if (actionType != 0) {
            Log.d("ContentLibraryList", "openTransaction: add step")
            if (transaction.type == 50) {
                openFormPreview(transaction, workflowStep)
            } else {
                createTransactionFromTemplate(transaction)
            }
        } else {
            Log.d("ContentLibraryList", "openTransaction: new action")
            if (transaction.type == 50) {
                openFormPreview(transaction)
            } else {
                Log.d("ContentLibraryList", "openTransaction: add from template")
                val i = NewActionActivity.createTransactionTemplateIntent(
                    requireContext(), binderId ?: "", transaction
                )
                startActivity(i)
            }
        }
    }

    /**
     * Deleted files only show a dialog; sign documents go to the signing screen; any other file
     * opens read-only in the page viewer.
     */
    override fun showFile(binderFile: FileItem) {
        if (binderFile.isDeleted) {
            showDeleteFileDialog()
        } else if (binderFile is SignDocument) {
            val args = Bundle()
            args.putAll(arguments)
            // The binder id is passed under two keys so the signing screen receives it for both
            // uses.
            args.putString("work_flow_binder_id_for_skip_sequential_order", binderId)
            args.putString("extra_args_content_library_dst_binder_id", binderId)
            Navigator.navigateToSignAtFileWithOptions(
                context, Board(binderFile.getObjectId()), binderFile, false, false, args
            )
        } else {
            // When no parent folder was passed, an empty folder VO is sent.
            val folderVO: BinderFolderVO = BinderFolderVO()
            val parentFolder = folder
            if (parentFolder != null) {
                folderVO.copyFrom(parentFolder)
            }
            val args = Bundle()
            args.putBoolean("extra_can_do_position_comments", false)
            args.putBoolean("extra_is_view_only", true)
            Navigator.navigateToPageViewWithFolder(
                context, Board(binderFile.getObjectId()), binderFile, false, binderId, folderVO, args
            )
        }
    }

    /**
     * Passes the presenter a minimal copy holding only the id and an object id; in search mode the
     * item's board id is used as object id, otherwise its objectId.
     */
    override fun openBinderFile(binderFile: FileItem) {
        if (binderFile is SignDocument) {
            val sdObj: SignDocument = SignDocument()
            if (mIsSearchMode) {
                sdObj.setObjectId(binderFile.getBoardId())
            } else {
                sdObj.setObjectId(binderFile.getObjectId())
            }
            sdObj.setId(binderFile.getId())
            presenter.openFile(sdObj)

        } else {
            val folderVO: BinderFolderVO = BinderFolderVO()
            val parentFolder = folder
            if (parentFolder != null) {
                folderVO.copyFrom(parentFolder)
            }
            val file = FileItem()
            if (mIsSearchMode) {
                file.setObjectId(binderFile.getBoardId())
            } else {
                file.setObjectId(binderFile.getObjectId())
            }
            file.setId(binderFile.getId())
            presenter.openFile(file)
        }
    }

    /**
     * This fragment is the positive button listener; the dialog is shown under the same tag as the
     * deleted-file dialog.
     */
    private fun showTemplateDeleteDialog() {
        Log.d("ContentLibraryList", "showTemplateDeleteDialog: ")
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(AppContext.getResourceString(R.string.template_deleted))
        builder.setPositiveButton(AppContext.getResourceString(R.string.ok), this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    fun showDeleteFileDialog() {
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(AppContext.getResourceString(R.string.file_deleted))
        builder.setPositiveButton(AppContext.getResourceString(R.string.ok), this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    override fun onBinderObjectSelected(binderObject: Board) {
    }

    /**
     * Sets the icon and title of the new-action row by actionType and gives mNewActionBtn the same
     * text, so row and button agree. Type 73 with another subtype, and unknown types, keep only
     * the background and scale set at the top.
     */
    override fun bindNewActionView(imageView: ImageView?, titleTv: TextView?) {
        imageView?.setBackgroundColor(ColorUtils.getColor(imageView, R.attr.newActionIconBackground))
        imageView?.scaleType = ImageView.ScaleType.CENTER
        when (actionType) {
            30 -> {
                imageView?.setImageResource(R.drawable.ic_new_esign)
                titleTv?.setText(R.string.new_esign)
                mNewActionBtn.setText(R.string.new_esign)
            }

            31 -> {
                imageView?.setImageResource(R.drawable.ic_new_form)
                titleTv?.setText(R.string.new_form)
                mNewActionBtn.setText(R.string.new_form)
            }

            40 -> {
                imageView?.setImageResource(R.drawable.ic_new_form_checkout)
                titleTv?.setText(R.string.new_form_checkout)
                mNewActionBtn.setText(R.string.new_form_checkout)
            }

            41 -> {
                imageView?.setImageResource(R.drawable.ic_new_esign_checkout)
                titleTv?.setText(R.string.new_esign_checkout)
                mNewActionBtn.setText(R.string.new_esign_checkout)
            }

            60 -> {
                imageView?.setImageResource(R.drawable.ic_new_action)
                titleTv?.setText(R.string.new_action)
                mNewActionBtn.setText(R.string.new_action)
            }

            73 -> if ("Jumio" == actionSubtype) {
                // This branch drops the colored background and fits the icon instead of centering
                // it.
                imageView?.background = null
                imageView?.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView?.setImageResource(R.drawable.ic_id_verification)
                titleTv?.setText(R.string.new_id_verification)
                mNewActionBtn.setText(R.string.new_id_verification)
            }

            74 -> {
                imageView?.setImageResource(R.drawable.ic_new_action)
                titleTv?.setText(R.string.new_action)
                mNewActionBtn.setText(R.string.new_action)
            }
        }
    }

    /**
     * Reopens this same fragment class in a new stack activity with the gallery flag forced to
     * true, which changes onCreate, showItems, onError and the menu in the new instance.
     */
    override fun openContentGallery() {
        val args = Bundle()
        args.putAll(arguments)
        args.putBoolean(
            "arg_is_content_gallery",
            true
        )

        // create activity with library
        UiUtils.startStackActivity(
            activity,
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            args,
            ContentLibraryListFragment::class.java.name
        )
    }

    /**
     * On dismiss the board returned by the child screen is removed from the list, if one was
     * returned.
     */
    private fun showBinderObjectDialog(newGroup: Board?) {
        hideLoading()
        val builder = AlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.alert_title)
            .setMessage(R.string.alert_message)
        builder.setPositiveButton(R.string.ok) { dialog, which -> }
            .setCancelable(true)
            .setOnDismissListener { dialog ->
                if (newGroup != null) {
                    mAdapter.removeItems(listOf(newGroup))
                    mAdapter.notifyDataSetChanged()
                }
            }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from onBinderObjectItemClick (request 1001) with RESULT_OK are handled; a
        // missing extra still shows the dialog with no board to remove.
        if (requestCode == 1001 && (resultCode == Activity.RESULT_OK)) {
            var binderObjVO: BinderObjectVO? = null
            val extras = data?.extras
            if (data != null && extras != null) {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extras.getParcelable("BinderObjectVO", Parcelable::class.java)
                } else {
                    extras.getParcelable("BinderObjectVO")
                }
                binderObjVO = ParcelUtils.unwrap(parcelable) as BinderObjectVO?
            }
            showBinderObjectDialog(binderObjVO?.toBinderObject())
        }
    }

    /**
     * The search item is created only when hideSearch is off and not in gallery mode.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (hideSearch == false && contentGallery == false) {
            inflater.inflate(R.menu.menu_content_library, menu)

            val mSearchItem: MenuItem = menu.findItem(R.id.action_search)
            val mSearchView = mSearchItem.actionView as SearchView
            // The search view starts expanded, and its close button is hidden and cleared.
            mSearchView.isIconified = false
            mSearchView.setIconifiedByDefault(false)

            val closeIcon =
                mSearchView.findViewById<View>(R.id.search_close_btn) as ImageView
            closeIcon.visibility = View.GONE
            closeIcon.setImageDrawable(null)
            mSearchView.queryHint = getString(R.string.search_hint)
            val searchIcon = mSearchView.findViewById<View?>(R.id.search_mag_icon)
            if (searchIcon != null) {
                searchIcon.background = null
            }

            // Submit and every text change both go to the debounced searchKeyword with trimmed
            // text, but only after the item was expanded and mIsSearchMode set.
            mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String): Boolean {
                    if (mIsSearchMode) {
                        // A new query re-enables paging.
                        hasMore = true
                        searchKeyword(s.trim())
                    }
                    return true
                }

                override fun onQueryTextChange(s: String): Boolean {
                    if (mIsSearchMode) {
                        hasMore = true
                        searchKeyword(s.trim())
                    }
                    return true
                }

            })

            mSearchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // Closing search leaves search mode, stops paging and reloads the normal library
                // list.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    mRecyclerView.visibility = View.VISIBLE
                    mIsSearchMode = false
                    hasMore = false
                    mEmptyView.setText(R.string.empty_content_library)
                    presenter.loadContent()
                    return true
                }

                // The list is hidden until results arrive, and the current rows are copied into
                // searchResults so showSearchResults can match boards locally.
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    mRecyclerView.visibility = View.GONE
                    mIsSearchMode = true
                    hasMore = true
                    mEmptyView.setText(R.string.empty_search_result)
                    searchResults.clear()
                    searchResults.addAll(mAdapter.getItems())
                    return true
                }

            })
        }
    }


    /**
     * Reads all flags from the arguments before initPresenter; missing entries fall back to the
     * defaults shown, and actionType to 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args: Bundle? = arguments
        if (args != null) {
            binderId = args.getString("binder_id")
            esignEnabled =
                args.getBoolean("arg_enable_esign_in_content_library", true)
            fileEnabled =
                args.getBoolean("arg_enable_file_in_content_library", true)
            if (args.containsKey("BinderFolderVO")) {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    args.getParcelable("BinderFolderVO", Parcelable::class.java)
                } else {
                    args.getParcelable("BinderFolderVO")
                }
                // The folder argument is a wrapper around a BinderFolderVO, unwrapped and
                // converted to a folder item.
                folder =
                    (ParcelUtils.unwrap(parcelable) as BinderFolderVO).toBinderFolder()
            }
            supportTransaction =
                args.getBoolean("arg_is_support_transaction", false)
            todoEnabled =
                args.getBoolean("arg_enable_todo_in_content_library", false)
            actionType = args.getInt("arg_action_type")
            actionSubtype = args.getString("arg_action_subtype")
            contentGallery = args.getBoolean("arg_is_content_gallery", false)
        }

        // e-sign stays on only if both the argument and the notification manager allow it.
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            esignEnabled =
                esignEnabled && MepCoreManager.getInstance().getNotificationManager().isEnabled()
        }

        initPresenter()

        // Plain library mode passes the four flags to the presenter; workflow mode marks the
        // presenter as in a workflow and sets one filter value per action type. Example:
        // actionType 31 gives filter 128.
        if (actionType == 0) {
            presenter.setRefreshing(esignEnabled)
            presenter.setSearchMode(fileEnabled)
            presenter.setCheckable(supportTransaction)
            presenter.setSelectionMode(todoEnabled)
        } else {
            presenter.setInWorkflow(true)
            when (actionType) {
                20 -> presenter.setFilterType(32)

                50 -> presenter.setFilterType(2)

                60 -> presenter.setFilterType(64)

                30 -> presenter.setFilterType(16)

                31 -> presenter.setFilterType(128)

                40 -> presenter.setFilterType(4)

                41 -> presenter.setFilterType(8)

                // Type 73 gets a filter only with the fixed subtype; otherwise no filter is set.
                73 -> {
                    if ("Jumio" == actionSubtype) {
                        presenter.setFilterType(512)
                    }
                }

                // Type 74 also turns on the presenter's selection mode.
                74 -> {
                    presenter.setFilterType(256)
                    presenter.setSelectionMode(true)
                }
            }
        }

        // Gallery mode restricts the presenter to the current group's shared content library group
        // id.
        if (contentGallery) {
            val orgId: String =
                MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSharedContentLibraryGroupId()
            presenter.setOrgId(orgId);
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * [.onCreate] and [.onActivityCreated].
     *
     *
     * If you return a View from here, you will later be called in
     * [.onDestroyView] when the view is being released.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain the toolbar, progress bar, empty text, button and list looked up
        // by id in onViewCreated.
        return inflater.inflate(R.layout.fragment_content_library_list, container, false)
    }

    /**
     * Called immediately after [.onCreateView]
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the host is not an AppCompatActivity; the toolbar block is skipped
        // only when there is no activity.
        val supportActionBar = activity as AppCompatActivity?
        if (supportActionBar != null) {
            toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)!!
            supportActionBar.setSupportActionBar(toolbar)
            supportActionBar.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                // Needed so onCreateOptionsMenu is called and the search item appears.
                setHasOptionsMenu(true)
            }

            toolbar.setNavigationOnClickListener(View.OnClickListener { v: View? ->
                activity?.finish()
            })

            // Workflow mode titles the screen as template selection; gallery mode gets its own
            // title; otherwise the layout's title stays.
            if (actionType != 0) {
                toolbar.title = getString(R.string.select_template)
            } else if (contentGallery) {
                toolbar.title = getString(R.string.content_gallery)
            }

            // Runs after the toolbar is assigned, since setupNavigationIcon reads it.
            setupNavigationIcon()
        }

        mProgressBar = view.findViewById<View>(R.id.progressbar)!!
        mEmptyView = view.findViewById<TextView>(R.id.tv_empty)!!
        mNewActionBtn = view.findViewById<MaterialButton>(R.id.btn_new_action)!!
        mNewActionBtn.setOnClickListener { onCreateActionClicked() }

        mRecyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The layout manager takes the host activity as its context.
        mRecyclerView.setLayoutManager(LinearLayoutManager(supportActionBar))

        // For types that allow a new action the button text is set and the adapter shows a
        // new-action row; type 73 needs the fixed subtype. Other types show no new action.
        mAdapter = ContentLibraryAdapter(activity, this)
        if (actionType == 30) {
            mNewActionBtn.setText(R.string.new_esign)
            mAdapter.setShowNewAction(true)
        } else if (actionType == 31) {
            mNewActionBtn.setText(R.string.new_form)
            mAdapter.setShowNewAction(true)
        } else if (actionType == 40) {
            mNewActionBtn.setText(R.string.new_form_checkout)
            mAdapter.setShowNewAction(true)
        } else if (actionType == 41) {
            mNewActionBtn.setText(R.string.new_esign_checkout)
            mAdapter.setShowNewAction(true)
        } else if (actionType == 60) {
            mNewActionBtn.setText(R.string.new_action)
            mAdapter.setShowNewAction(true)
        } else if (actionType == 73) {
            if ("Jumio" == actionSubtype) {
                mNewActionBtn.setText(R.string.new_id_verification)
                mAdapter.setShowNewAction(true)
            }
        } else if (actionType == 74) {
            mNewActionBtn.setText(R.string.new_action)
            mAdapter.setShowNewAction(true)
        }

        mRecyclerView.setAdapter(mAdapter)
        // Reacts only to onChanged, which is fired by the notifyDataSetChanged calls used
        // throughout this class.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                var hasItem = false
                // A list holding only the new-action row counts as empty.
                for (item in mAdapter.getItems()) {
                    if (item != mAdapter.getNewActionItem()) {
                        hasItem = true
                        break
                    }
                }

                if (hasItem) {
                    mEmptyView.visibility = View.GONE
                    mNewActionBtn.visibility = View.GONE
                    mRecyclerView.visibility = View.VISIBLE
                } else {
                    mEmptyView.visibility = View.VISIBLE
                    mRecyclerView.visibility = View.GONE
                    // Same type set as onCreateActionClicked: the button appears on an empty list
                    // only when a create path exists.
                    if (actionType == 30 || actionType == 31 ||
                        actionType == 40 || actionType == 41 ||
                        actionType == 60 || actionType == 74
                    ) {
                        mNewActionBtn.visibility = View.VISIBLE
                    } else if (actionType == 73) {
                        if ("Jumio" == actionSubtype) {
                            mNewActionBtn.visibility = View.VISIBLE
                        } else {
                            mNewActionBtn.visibility = View.GONE
                        }
                    } else {
                        mNewActionBtn.visibility = View.GONE
                    }
                }

            }

        })

        // Pages search results: when scrolling stops (state 0, idle) in search mode with hasMore,
        // and the last fully visible row is the last row, the next page is requested. Example: 20
        // rows with row 19 fully visible triggers searchContent(keyword, true).
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                var first = -1
                if (newState == 0 && mIsSearchMode && hasMore) {
                    val layoutManager = recyclerView.layoutManager
                    if (layoutManager is LinearLayoutManager) {
                        first = layoutManager.findLastCompletelyVisibleItemPosition()
                    }
                    if (first == recyclerView.layoutManager!!.itemCount - 1) {
                        presenter.searchContent(keyword, true)
                    }
                }
            }
        })
        // Attached last, so presenter callbacks find the views and adapter already set.
        presenter.attachView(this)
    }

    /**
     * Debounces input: each call cancels the pending search and, for a non-empty keyword,
     * schedules a new one 800 ms later. Typing "a" then "ab" within 800 ms searches only "ab". An
     * empty keyword clears the list and hides list, empty text and button at once.
     */
    open fun searchKeyword(keyword: String) {
        this.keyword = keyword
        searchHandler.removeMessages(2000)
        if (keyword.length == 0) {
            mAdapter.getItems().clear()
            mAdapter.notifyDataSetChanged()
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.GONE
            mNewActionBtn.visibility = View.GONE
        } else {
            searchHandler.sendEmptyMessageDelayed(
                2000,
                800L
            )
        }
    }

    protected fun matchesKeyword(item: Entity): Boolean {
        var matches: Boolean
        if (item is SignDocument) {
            matches = item.name.lowercase().contains(
                keyword.lowercase()
            )
            if (matches) {
                return matches
            }
            matches = item.originalFileName.lowercase().contains(
                keyword.lowercase()
            )
            if (matches) {
                return matches
            }
            matches = item.description.lowercase().contains(
                keyword.lowercase()
            )
            if (matches) {
                return matches
            }
            matches = item.templateName.lowercase().contains(
                keyword.lowercase()
            )
            if (matches) {
                return matches
            }
            matches = item.templateDescription.lowercase().contains(
                keyword.lowercase()
            )
        } else if (item is FileItem) {
            matches = (item.name.lowercase().contains(
                keyword.lowercase()
            ))
        } else if (item is Transaction) {
            matches = (item.title.lowercase().contains(
                keyword.lowercase()
            ))
            if (matches) {
                return matches
            }
            matches = (item.subtitle.lowercase().contains(
                keyword.lowercase()
            ))
            if (matches) {
                return matches
            }
            matches = (item.templateName.lowercase().contains(
                keyword.lowercase()
            ))
            if (matches) {
                return matches
            }
            matches = (item.templateDescription.lowercase().contains(
                keyword.lowercase()
            ))
        } else if (item is Todo) {
            matches = (item.title != null && item.title.lowercase().contains(
                keyword.lowercase()
            ))
            if (matches) {
                return matches
            }
            matches =
                (item.description != null && item.description.lowercase().contains(
                    keyword.lowercase()
                ))
            if (matches) {
                return matches
            }
            matches =
                (item.subtitle != null && item.subtitle.lowercase().contains(
                    keyword.lowercase()
                ))
            if (matches) {
                return matches
            }
            matches =
                (item.templateName != null && item.templateName.lowercase()
                    .contains(keyword.lowercase()))
        } else if (item is Board) {
            matches = BinderUtil.getDisplayTitle(item).lowercase().contains(
                keyword.lowercase()
            )
        } else {
            matches = false
        }
        return matches
    }

    /**
     * Open so subclasses can change the icon; in plain library mode the back arrow becomes a close
     * icon with a matching description.
     */
    open fun setupNavigationIcon() {
        // setup only in new library mode
        if (actionType == 0) {
            toolbar.setNavigationIcon(R.drawable.ep_ic_close_modal_24_px)
            toolbar.setNavigationContentDescription(R.string.close);
        }
    }

    companion object
}
