/*
 * Abstract screen for composing an action: a title, a description, a due date and attachments.
 * Subclasses supply the icon, label text, request source and view model. onViewCreated calls
 * initViewModel first. That creates the view model, starts a temporary conversation, subscribes to
 * its events and loads initial data, and only then are the views bound. File sources chosen in the
 * embedded file selector run behind a permission request. Their results return through an activity
 * result, the document launcher or PhotoPicker messages, and each ends in one of the view model's
 * upload methods. Follow-up screens are added over fragment_container and share the same view
 * model instance, which is reassigned to them after recreation.
 */
package com.belrazo.binder.ui.action

import addfile.ActionDetailFragment
import addfile.FileImportFragment
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.page.BaseFragment
import app.binder.SelectBinderFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import app.meet.MeetRoleChecker
import app.contentlibrary.ContentLibraryListFragment
import app.interactor.AppContext
import app.picker.DatePickerBuilder
import app.util.TimeUtils2
import app.dialog.AlertDialogBuilder
import app.model2.Board
import app.file.FileInfo
import app.ui.acknowledgement.AdditionalOptionsFragment
import app.res.R
import app.image.ImageProcessor
import theme.ColorUtils
import app.media2.CameraIntents
import app.media2.FileUtil
import app.media2.FilePicker
import app.media2.FragmentDialogs
import app.media2.PhotoPicker
import app.media2.RelativeDateFormatter
import app.media2.UrlUtils
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * T is the action view model type; subclasses create it in createViewModel, and every screen
 * stacked from here receives that same instance.
 */
abstract class BaseActionFragment<T : ActionViewModel<*>> :
    BaseFragment(),
    FileImportFragment.FileSelectorListener,
    TextWatcher, ActionFileListener {

    private lateinit var mTvLabel: TextView
    /**
     * Type icon, filled from getIconRes during onViewCreated.
     */
    protected lateinit var mIvTypeIcon: ImageView
    /**
     * Title field; its trimmed text alone decides whether Next is enabled. Nullable because it
     * comes from a nullable cast of the view lookup.
     */
    protected var titleInput: TextInputEditText? = null
        private set
    private var descriptionInput: TextInputEditText? = null
    /**
     * Due date field; it is clicked rather than typed into, and its text is either a relative "due
     * in" value or an absolute numeric date with year.
     */
    lateinit var mEtDuedate: TextInputEditText
    /**
     * Attachment list, backed by the view model's pending files through mAttachmentsAdapter.
     */
    lateinit var mRvAttachments: RecyclerView
    /**
     * Menu item whose action view is the custom Next button; set in onCreateOptionsMenu, so it is
     * null until the menu exists and setNextEnabled does nothing before then.
     */
    protected var nextMenuItem: MenuItem? = null
        private set
    /**
     * Container of the file selector panel; it starts hidden and is flipped by toggleFileSelector.
     */
    protected lateinit var mAddFileGroup: Group
    /**
     * The FileImportFragment hosted in file_selector_container, reused when the child fragment
     * manager already holds one.
     */
    private var fileSelectorFragment: FileImportFragment? = null
    private var addButtonVisible = true
    private lateinit var mBtnAddFile: Button
    protected lateinit var mAdditionalOptions: MaterialButton

    /** The additional options button, as the editors name it. */
    protected val additionalOptionsButton: MaterialButton
        get() = mAdditionalOptions
    /**
     * Adapter notified item by item from the view model event observers in initViewModel.
     */
    protected lateinit var mAttachmentsAdapter: AttachmentsAdapter
    lateinit var viewModel: T
    /**
     * Target binder handed to the view model; only its id is set here, taken from the
     * dest_binder_id argument.
     */
    private val board = Board()

    /**
     * Drawable resource shown in the type icon.
     */
    abstract fun getIconRes(): Int

    /**
     * Text for the label at the top of the screen.
     */
    abstract fun getTitleText(): String?

    abstract fun getRequestFrom(): String?

    abstract fun createViewModel(): T

    /**
     * Open fragment activity
     *
     */
    private fun openFragmentActivity(args: Bundle?) {
        // Used for file selector item 500; the extras from the click are passed unchanged as the
        // arguments of ActionDetailFragment.
        UiUtils.startStackWithFragment(
            requireContext(),
            Navigator.getActivityClass(8) as Class<out MXStackActivity>,
            ActionDetailFragment::class.java.name,
            args
        )
    }

    private fun showLargeFileAlert() {
        Log.d(TAG, "showLargeFileAlert: ")
    }

    private fun hideLargeFileAlert() {
        Log.d(TAG, "hideLargeFileAlert: ")
    }

    private fun takePhoto() {
        Log.d(TAG, "takePhoto: ")
        // The callback can run after the fragment has lost its activity, so each permission
        // callback first checks the host and returns early if it is gone.
        permissionRequester.request(requireActivity(), 20170) { requestCode: Int ->
            if (getHostActivity() == null) {
                Log.w(
                    TAG,
                    "takePhoto: original fragment is destroyed!!"
                )
                return@request
            }

            Log.d(TAG, "takePhoto()")
            // The result comes back to onActivityResult with CAPTURE_PHOTO and is then processed
            // by PhotoPicker.
            CameraIntents.startPictureCapture(this, CAPTURE_PHOTO)
        }
    }

    private fun takeVideo() {
        Log.d(TAG, "takeVideo: ")
        permissionRequester.request(requireActivity(), 20171) { requestCode: Int ->
            if (getHostActivity() == null) {
                Log.w(
                    TAG,
                    "takeVideo: original fragment is destroyed!!"
                )
                return@request
            }
            Log.d(TAG, "takeVideo()")
            CameraIntents.startVideoCapture(this, CAPTURE_VIDEO)
        }
    }

    private fun scanDoc() {
        Log.d(TAG, "scanDoc()")
        // Below Lollipop the scan is skipped without any message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        permissionRequester.request(requireActivity(), 20290) { requestCode: Int ->
            if (getHostActivity() == null) {
                Log.w(
                    TAG,
                    "scanDoc: original fragment is destroyed!!"
                )
                return@request
            }
            val intent = Intent(requireActivity(), DocScanActivity::class.java)
            // The result arrives in onActivityResult under REQUEST_CODE_DOC_SCAN.
            startActivityForResult(intent, REQUEST_CODE_DOC_SCAN)
        }
    }

    private fun openLocalStorage() {
        Log.d(TAG, "openLocalStorage: ")
        permissionRequester.request(requireActivity(), 20150) { requestCode: Int ->
            if (getHostActivity() == null) {
                Log.w(
                    TAG,
                    "openLocalStorage: original fragment is destroyed!!"
                )
                return@request
            }
            // The wildcard type lets the user pick any kind of document, several at once; the URIs
            // go to onPickFilesResult.
            pickFilesLauncher.launch(arrayOf("*/*"))
        }
    }

    private fun showAddWebsiteDialog(originalUrl: String?) {
        val builder = AlertDialogBuilder(requireContext())
        builder.title(R.string.Add_Website)
        val dlgView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_add_website, null)
        val input =
            dlgView.findViewById<View>(R.id.et_website_url) as TextInputEditText
        // A null or empty URL leaves the field blank; Retry from the invalid URL dialog passes the
        // earlier text back in so the user can correct it.
        if (!TextUtils.isEmpty(originalUrl)) {
            input.setText(originalUrl)
        }
        builder.setView(dlgView)
            .setPositiveButton(R.string.Add) { dialog, which ->
                var url = input.text.toString().trim()
                Log.d(TAG, "addWebsite: url=$url")
                if (url.isNotEmpty()) {
                    if (!url.lowercase(Locale.getDefault()).startsWith("http")) {
                        url = "https://$url"
                    }
                    // Only a URL that passes UrlUtils.isUrl creates a file; anything else opens
                    // the invalid URL dialog with the raw, unprefixed text. Empty input just
                    // closes the dialog.
                    if (UrlUtils.isUrl(url)) {
                        viewModel.createUrlFile(url)
                    } else {
                        showInvalidUrlDialog(input.text.toString())
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel) { dialog, which -> }
            .cancelable(true)
            .dismissListener { dialog ->
                UiUtils.hideKeyboardFromView(
                    requireContext(),
                    input
                )
            }
            .showDialog()
        // Posting defers showing the keyboard until after the current message, by which time the
        // dialog has been shown.
        Handler(Looper.myLooper()!!).post { UiUtils.showKeyboard(requireContext(), input) }
    }

    private fun showInvalidUrlDialog(text: String) {
        val builder = AlertDialogBuilder(requireContext())
        builder.title(R.string.Invalid_Url).message(R.string.Invalid_Url_Message)
        builder.setNegativeButton(R.string.Close, null).setPositiveButton(R.string.Retry) { dialog, which ->
            showAddWebsiteDialog(
                text
            )
        }
            .showDialog()
    }

    /**
     * Must run before any view in onViewCreated reads viewModel: binderId, flowName, workflow and
     * the adapter all depend on it.
     */
    open fun initViewModel() {
        Log.d(TAG, "initViewModel: ")
        viewModel = createViewModel()
        // The temporary conversation provides tempBinder, whose id the add file button,
        // conversation picker and content library all require.
        viewModel.createTempConversation()
        board.setId(destBinderId)
        viewModel.targetBinder = board

        // Alert events for oversized or disallowed files; values outside the four handled types
        // are ignored.
        viewModel.dismissLargeFileAlert.observe(viewLifecycleOwner) { value ->
            when (value) {
                ActionAlertType.LARGE_FILE_ALERT -> showLargeFileAlert()
                ActionAlertType.DISMISS_LARGE_FILE_ALERT -> hideLargeFileAlert()
                ActionAlertType.CONTENT_LENGTH_NOT_ALLOWED -> showContentLengthAlert()
                ActionAlertType.CONTENT_TYPE_NOT_ALLOWED -> showContentTypeAlert()
                else -> {
                }
            }
        }

        viewModel.errorEvents.observe(viewLifecycleOwner) { }

        // attachments limit errors
        viewModel.limitEvents.observe(viewLifecycleOwner) { value ->
            value?.let { showFileLimitReachedAlert(it.unattachedFilesCount) }
        }

        // updates for attachments ui list
        viewModel.fileAddedEvents.observe(viewLifecycleOwner) { value ->
            Log.d(TAG, "onChanged: one local file is added -> $value")
            // Only a file already present in pendingFiles is animated in; otherwise the list is
            // not notified, but the Next state is still refreshed.
            val index: Int = viewModel.pendingFiles.indexOf(value)
            if (index != -1) {
                mAttachmentsAdapter.notifyItemInserted(index)
            }
            updateNextState()
        }

        // Any general file change redraws the whole list instead of a single row.
        viewModel.fileEvents.observe(viewLifecycleOwner) { value ->
            mAttachmentsAdapter.notifyDataSetChanged()
            updateNextState()
        }
        // An uploaded or a removed file leaves the pending list.
        val fileLeavesPending = androidx.lifecycle.Observer<FileInfo> { value ->
            val index: Int = viewModel.pendingFiles.indexOf(value)
            // Removal from pendingFiles happens here, not in the view model. The index is read
            // before removing so the adapter is told which row vanished. A file not in the list
            // only refreshes Next.
            if (index != -1) {
                viewModel.pendingFiles.remove(value)
                mAttachmentsAdapter.notifyItemRemoved(index)
            }
            updateNextState()
        }
        // Both a finished upload and an explicit removal take a file out of the pending list
        // through the same observer.
        viewModel.uploadFileEvents.observe(viewLifecycleOwner, fileLeavesPending)
        viewModel.fileRemovedEvents.observe(viewLifecycleOwner, fileLeavesPending)

        // INIT shows a progress indicator; SUCCESS hides it and copies the loaded data into the
        // fields; FAILURE only hides it. Other values are ignored.
        viewModel.globalEvents.observe(viewLifecycleOwner) { value ->
            when (value) {
                ActionLoadState.INIT -> {
                    showProgress()
                }

                ActionLoadState.SUCCESS -> {
                    hideProgress()
                    loadDataFromTemplate()
                }

                ActionLoadState.FAILURE -> {
                    hideProgress()
                }

                else -> {
                }
            }
        }

        viewModel.dateEvents.observe(viewLifecycleOwner) { daysInMillis ->
            Log.d(TAG, "initViewModel: custom due date -> $daysInMillis")
            // A due date chosen on another screen, such as the custom due date screen, lands here
            // and is shown through updateDueDateText.
            viewModel.actionType.dueDate = daysInMillis
            updateDueDateText()
        }
        // The action being edited, or the template, is loaded; its result reaches globalEvents.
        viewModel.initData()
    }

    /**
     * Copies the current field text into actionType; goToNextStep calls it before navigating, so
     * edits made since the last load are kept.
     */
    open fun saveInputs() {
        viewModel.actionType.title = titleInput?.text.toString()
        viewModel.actionType.description = descriptionInput?.text.toString()
    }

    fun isTitleEmpty(): Boolean {
        // Whitespace-only text counts as empty, e.g. "   " gives true.
        val title = titleInput?.text?.trim()
        return TextUtils.isEmpty(title)
    }

    open fun setNextEnabled(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        // Next is a custom action view, so enabling applies to that view; clicks on the MenuItem
        // are not blocked by this.
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    open fun updateNextState() {
        // Only the title is checked; attachments and description do not affect Next. Called after
        // every keystroke and after every attachment list change.
        val isTitleEmpty = TextUtils.isEmpty(titleInput?.text?.trim())
        setNextEnabled(!isTitleEmpty)
    }

    /**
     * Fills title and description from actionType and then renders the due date one of two ways.
     */
    open fun loadDataFromTemplate() {
        Log.d(TAG, "loadDataFromTemplate: actionData=" + viewModel.actionType)
        titleInput?.setText(viewModel.actionType.title)
        descriptionInput?.setText(viewModel.actionType.description)
        // With a committable workflow the due date is shown in relative form; otherwise a non-zero
        // value is shown as an absolute numeric date with year, and zero leaves the field
        // unchanged.
        if (viewModel.canCommitWorkflow()) {
            // show user-readable diff value
            updateDueDateText()
        } else if (viewModel.actionType.dueDate != 0L) {
            // show real timestamp
            Log.d(TAG, "loadDataFromTemplate: show real timestamp")
            mEtDuedate.setText(
                DateUtils.formatDateTime(
                    requireContext(),
                    viewModel.actionType.dueDate,
                    DateUtils.FORMAT_SHOW_YEAR or
                            DateUtils.FORMAT_NUMERIC_DATE
                )
            )
        }
    }

    private fun showContentLengthAlert() {
        Log.d(TAG, "showContentLengthAlert: ")
        // The message embeds the configured maximum upload size, formatted by FileUtil.
        MXAlertDialog.showMessage(
            context,
            getString(
                R.string.File_Too_Large_Message,
                FileUtil.formatFileSize(
                    MeetRoleChecker.getUploadConfig().getMaxFileSize().toLong()
                )
            )
        ) { }
    }

    private fun showContentTypeAlert() {
        Log.d(TAG, "showContentTypeAlert: ")
        MXAlertDialog.showMessage(context, getString(R.string.File_Type_Not_Allowed_Message)) { }
    }

    open fun goToNextStep() {
        // Clearing focus and hiding the keyboard before navigation keeps the keyboard from staying
        // over the next screen.
        rootView?.clearFocus()
        DialogUtils.hideKeyboard(requireContext(), titleInput)
        // Inputs are saved before the binder check, so they are kept even when navigation is
        // refused.
        saveInputs()
        // Without a target binder an alert is shown and the assignees screen is not opened.
        if (viewModel.isTargetBinderMissing()) {
            showNoBinderAlert()
            return
        }
        // The assignees screen is added on top, not replacing this one, and goes on the back
        // stack, so Back returns here with the fields intact. The shared view model carries all
        // state forward.
        parentFragmentManager
            .beginTransaction()
            .add(
                R.id.fragment_container,
                ActionAssigneesFragment.newInstance(viewModel),
                ActionAssigneesFragment.TAG
            )
            .addToBackStack(null)
            .commit()
    }

    private fun showCustomDueDateFragment() {
        // The tag "fragment_custom_due_date" is also the lookup key used in onViewCreated to hand
        // the view model to this screen after recreation.
        parentFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, CustomDueDateFragment.newInstance(viewModel), "fragment_custom_due_date")
            .addToBackStack(null)
            .commit()
    }

    /**
     * An absent argument or a missing arguments bundle both give an empty id.
     */
    private val destBinderId: String
        get() = arguments?.getString("dest_binder_id", "") ?: ""

    /**
     * The selected date is the picker's starting day; today is the earliest selectable day.
     */
    private fun showDatePicker(selectedDate: Calendar) {
        val currentDate = Calendar.getInstance()
        currentDate.timeInMillis = System.currentTimeMillis()
        // A neutral Clear button appears only when a due date is already set.
        DatePickerBuilder.Builder(requireContext())
            .pickerMode(1)
            .accentColor(
                ColorUtils.getColor(
                    requireContext(),
                    R.attr.datePickerAccent,
                    0
                )
            )
            .positiveText(
                AppContext.getResourceString(R.string.OK)
                    .uppercase(Locale.getDefault()),
                null
            )
            .negativeText(
                AppContext.getResourceString(R.string.Cancel)
                    .uppercase(Locale.getDefault()),
                null
            )
            .minDate(currentDate)
            .selectedDate(selectedDate)
            .title(AppContext.getResourceString(R.string.Due_Date))
            .neutralText(
                if (viewModel.actionType.dueDate != 0L)
                    AppContext.getResourceString(R.string.Clear)
                        .uppercase(Locale.getDefault())
                else
                    null,
                null
            )
            .onDateSet { year: Int, month: Int, dayOfMonth: Int, valid: Boolean ->
                if (valid) {
                    // This local Calendar shadows the parameter; it starts at the current instant
                    // and keeps its time of day.
                    val selectedDate: Calendar = Calendar.getInstance()
                    // The indexed set writes year, month and day in one call; month is zero-based
                    // as in Calendar.
                    selectedDate[year, month] = dayOfMonth
                    mEtDuedate.setText(
                        DateUtils.formatDateTime(
                            requireContext(),
                            selectedDate.timeInMillis,
                            DateUtils.FORMAT_SHOW_YEAR or
                                    DateUtils.FORMAT_NUMERIC_DATE
                        )
                    )
                    // The stored value is normalised through getNineAmMillis, while the field
                    // shows the picked calendar date.
                    viewModel.actionType.dueDate =
                        TimeUtils2.getNineAmMillis(selectedDate.timeInMillis)
                } else {
                    // An invalid result, which includes the Clear button, empties the field and
                    // stores 0, meaning no due date.
                    mEtDuedate.setText("")
                    viewModel.actionType.dueDate = 0
                }
            }
            .show()
    }

    private fun showFileLimitReachedAlert(unattachedFilesCount: Int) {
        Log.d(TAG, "showFileLimitReachedAlert: unattachedFilesCount=$unattachedFilesCount")
        val builder = AlertDialogBuilder(requireContext())
        builder.title(R.string.Limit_Reached)
        // One unattached file gets the singular message; more than one gets the plural with the
        // count, e.g. 3 gives "Files_Not_Attached" formatted with 3. A count of 0 or less shows
        // only the title.
        if (unattachedFilesCount == 1) {
            builder.message(R.string.One_File_Not_Attached)
        } else if (unattachedFilesCount > 1) {
            builder.messageText(getString(R.string.Files_Not_Attached, unattachedFilesCount))
        }
        builder.setNegativeButton(R.string.Close, null)
            .showDialog()
    }

    protected fun showMaxFilesLimitAlert() {
        Log.d(TAG, "showMaxFilesLimitAlert: ")
        val builder = AlertDialogBuilder(requireContext())
        builder.title(R.string.Limit_Reached)
        // The limit value 50 fills both placeholders of the message.
        builder.messageText(
            getString(
                R.string.Max_Files_Limit_Message,
                50,
                50
            )
        )
        builder.setNegativeButton(R.string.Close, null)
            .showDialog()
    }

    private fun pickPhotos() {
        Log.d(TAG, "pickPhotos: ")
        permissionRequester.request(requireActivity(), 20151) { requestCode: Int ->
            if (getHostActivity() == null) {
                Log.w(
                    TAG,
                    "pickPhotos: original fragment is destroyed!!"
                )
                return@request
            }
            // The resulting images arrive in onActivityResult and are processed by PhotoPicker.
            FilePicker.startImagePicker(
                this,
                12,
                true
            )
        }
    }

    private fun pickVideos() {
        Log.d(TAG, "pickVideos: ")
        permissionRequester.request(requireActivity(), 20152) { requestCode: Int ->
            if (getHostActivity() == null) {
                Log.w(
                    TAG,
                    "pickVideos: original fragment is destroyed!!"
                )
                return@request
            }
            Log.d(TAG, "pickVideos()")
            // Picked videos come back the same way as images, through PhotoPicker messages.
            FilePicker.startVideoPicker(this, 5, false)
        }
    }

    /**
     * Subclasses return false to hide the add file button and attachment list and to skip creating
     * the file selector.
     */
    open fun canAddFiles(): Boolean {
        return true
    }

    override fun onItemClick(
        sourceListener: View.OnClickListener?,
        id: Int,
        v: View?,
        extras: Bundle?
    ) {
        Log.d(TAG, "onFileEntryClick: id=$id")
        // Every id except 500 flips the selector panel visibility before its source runs; an
        // unknown id only flips the panel.
        if (id != 500) {
            toggleFileSelector()
        }
        when (id) {
            8 -> openContentLibrary()
            9 -> addFromConversation()
            11 -> scanDoc()
            40 -> openLocalStorage()
            300 -> pickPhotos()
            310 -> pickVideos()
            320 -> takePhoto()
            330 -> takeVideo()
            370 -> showAddWebsiteDialog(null)
            // Id 500 opens the detail screen with the click extras and leaves the panel as it is.
            500 -> openFragmentActivity(extras)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps repeated menu creation from stacking duplicate items.
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)

        nextMenuItem = menu.findItem(R.id.menu_next)
        nextMenuItem?.let {
            val next =
                MenuButton(requireContext()).apply {
                    this.setText(getString(R.string.Next))
                    this.setOnClickListener {
                        goToNextStep()
                    }
                }
            // An item with an action view does not route clicks to onOptionsItemSelected, so the
            // button calls goToNextStep itself.
            it.actionView = next
        }

        // The menu may be created after the title was already filled, so the Next state is
        // computed at once.
        updateNextState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_new_action, container, false)
        return rootView
    }

    override fun onDestroyView() {
        // The fragment can outlive its views, so the text listeners are detached to stop callbacks
        // into a destroyed layout.
        titleInput?.removeTextChangedListener(this)
        descriptionInput?.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Covers selection of menu_next through the normal menu path; the action view button
        // handles direct clicks.
        if (item.itemId == R.id.menu_next) {
            goToNextStep()
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun showNoBinderAlert() {
        val builder =
            AlertDialogBuilder(requireActivity())
        builder.title(R.string.No_Binder_Selected)
        builder.message(R.string.No_Binder_Selected_Message)
        builder.setNegativeButton(R.string.Close, null)
            .showDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and there is no Next button.
        super.setHasOptionsMenu(true)

        // Runs before any view lookup, because the code below reads the view model.
        initViewModel()

        mTvLabel = view.findViewById<TextView>(R.id.tv_action_title)!!
        mTvLabel.text = getTitleText()

        mIvTypeIcon = view.findViewById<ImageView>(R.id.iv_action_type)!!
        mIvTypeIcon.setImageResource(
            getIconRes()
        )

        val titleInputLayout =
            view
                .findViewById<View>(R.id.til_action_title) as TextInputLayout
        // The asterisk marks the title as the required field.
        titleInputLayout.hint =
            getString(R.string.Title) + "*"

        titleInput =
            view.findViewById<View>(R.id.et_action_title) as TextInputEditText?
        titleInput?.addTextChangedListener(this)
        // A non-empty binderId from the view model is placed into the title once and then cleared,
        // so recreating the view does not overwrite later edits.
        if (!TextUtils.isEmpty(viewModel.binderId)) {
            titleInput?.setText(viewModel.binderId)
            viewModel.binderId = null
        }

        descriptionInput =
            view.findViewById<View>(R.id.et_action_description) as TextInputEditText?
        descriptionInput?.setOnTouchListener { v: View, event: MotionEvent ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            // While the description is touched, the parent may not steal the gesture, so the field
            // can scroll its own text. ACTION_MASK strips the pointer index; on finger up the
            // parent may intercept again. Returning false leaves normal editing intact.
            if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
        descriptionInput?.addTextChangedListener(this)

        // A pending flowName is moved into the description once, the same way binderId is moved
        // into the title.
        if (!TextUtils.isEmpty(viewModel.flowName)) {
            descriptionInput?.setText(viewModel.flowName)
            viewModel.flowName = null
        }

        mBtnAddFile = view.findViewById<Button>(R.id.btn_add_file)!!
        mBtnAddFile.setOnClickListener { v: View ->
            UiUtils.hideKeyboard(
                getHostActivity()
            )
            // A full pending list shows the limit alert. A missing temporary binder id shows a
            // retry dialog that recreates the temporary conversation. Only when both checks pass
            // does the panel open.
            if (viewModel.isPendingFull()) {
                showMaxFilesLimitAlert()
            } else if (TextUtils.isEmpty(viewModel.tempBinder.getId())) {
                Log.w(TAG, "onViewCreated: temp binder is not ready!")
                DialogUtils.showRetryDialog(
                    requireActivity(), false,
                    { _, _ -> viewModel.createTempConversation() },
                    null
                )
            } else {
                toggleFileSelector()
            }
        }

        // init file upload view
        mAddFileGroup = view.findViewById<Group>(R.id.add_file_group)!!
        // The selector panel starts hidden and is opened from the add file button.
        mAddFileGroup.visibility = View.GONE

        val doneAddFileButton = view.findViewById<View>(R.id.btn_add_file_done) as Button
        doneAddFileButton.setOnClickListener { toggleFileSelector() }

        mRvAttachments = view.findViewById<RecyclerView>(R.id.rv_attachments)!!
        mRvAttachments.layoutManager =
            FixedLinearLayoutManager(
                requireContext()
            )
        // The adapter reads pending files from the view model and reports removals back through
        // this fragment as ActionFileListener.
        mAttachmentsAdapter = AttachmentsAdapter(requireContext(), viewModel, true, this)
        mRvAttachments.adapter = mAttachmentsAdapter

        mEtDuedate = view.findViewById<TextInputEditText>(R.id.et_action_due_date)!!
        mEtDuedate.setOnClickListener { v: View? ->
            Log.d(TAG, "onViewCreated: set due date")
            // Workflow actions choose from preset intervals; others use a calendar picker.
            if (viewModel.canCommitWorkflow()) {
                Log.d(TAG, "onViewCreated: show time interval")
                showTimeIntervalDialog()
            } else {
                val today = Calendar.getInstance()
                // The picker starts at the later of the saved due date and now; a due date of 0 or
                // one in the past starts at today.
                today.timeInMillis = viewModel.actionType.dueDate
                    .coerceAtLeast(System.currentTimeMillis())
                    .coerceAtLeast(viewModel.actionType.dueDate)
                showDatePicker(today)
            }
        }

        mAdditionalOptions = view.findViewById<MaterialButton>(R.id.additional_options)!!
        val boardType = viewModel.workflow
        // Additional options appear only for a workflow that is not processed in parallel; with no
        // workflow the button stays hidden.
        if (boardType != null && !boardType.isProcessInParallel) {
            mAdditionalOptions.visibility = View.VISIBLE
        } else {
            mAdditionalOptions.visibility = View.GONE
        }
        mAdditionalOptions.setOnClickListener { v ->
            titleInput?.clearFocus()
            descriptionInput?.clearFocus()
            parentFragmentManager
                .beginTransaction()
                .add(
                    R.id.fragment_container,
                    AdditionalOptionsFragment.newInstance(viewModel), "fragment_additional_opts"
                )
                .addToBackStack(null)
                .commit()
        }

        // hand the view model to child screens that already exist
        val fm: FragmentManager = parentFragmentManager
        // Child screens restored by the fragment manager after recreation are found by their tags
        // and given this fragment's current view model.
        var f: Fragment? = fm.findFragmentByTag(ActionAssigneesFragment.TAG)
        if (f != null && f is ActionAssigneesFragment) {
            f.viewModel = viewModel
        }
        f = fm.findFragmentByTag(ActionMultipleAssigneesFragment.TAG)
        if (f != null && f is ActionMultipleAssigneesFragment) {
            f.viewModel = viewModel
        }
        f = fm.findFragmentByTag("fragment_additional_opts")
        if (f != null && f is AdditionalOptionsFragment) {
            f.viewModel = viewModel
        }
        f = fm.findFragmentByTag("fragment_custom_due_date")
        if (f != null && f is CustomDueDateFragment) {
            f.viewModel = viewModel
        }


        // When files are allowed, the selector fragment is created or reused; otherwise the add
        // button and list are hidden.
        if (canAddFiles()) {
            // add file picker
            createFileSelector()
        } else {
            mBtnAddFile.visibility = View.GONE

            mRvAttachments.visibility = View.GONE
        }
    }

    open fun updateDueDateText() {
        val dueDateMillis = viewModel.actionType.dueDate
        Log.d(TAG, "updateTimeInterval: daysInMillis=$dueDateMillis")
        // Zero means no due date and shows a fixed label; any other value is shown relative to now
        // as "due in".
        if (dueDateMillis == 0L) {
            mEtDuedate.setText(R.string.No_Due_Date)
            return
        }
        mEtDuedate.setText(
            getString(
                R.string.Due_In,
                RelativeDateFormatter.formatElapsedDuration(context, dueDateMillis)
            )
        )
    }

    private fun showTimeIntervalDialog() {
        val originDueDate = viewModel.actionType.dueDate
        Log.d(TAG, "showTimeIntervalDialog: original due date -> $originDueDate")
        // The options are built around the current value, so the list can include it; if it is
        // absent, indexOf gives -1.
        val allValues = ExpiryOptions.buildValues(originDueDate)
        Log.d(TAG, "showTimeIntervalDialog: all values -> $allValues")
        val labels = ExpiryOptions.getLabels(requireContext(), allValues)
        val selectedIndex: Int = allValues.indexOf(originDueDate)
        Log.d(TAG, "showTimeIntervalDialog: selectedIndex -> $selectedIndex")
        // Picking an entry applies it, refreshes the field and closes the dialog.
        AlertDialogBuilder(requireContext())
            .singleChoiceItems(
                labels as Array<CharSequence>,
                selectedIndex,
                DialogInterface.OnClickListener { dialog, which ->
                    val dlgView: Long = allValues[which]
                    // The none entry clears the due date to 0.
                    if (dlgView == ExpiryOptions.none) {
                        Log.d(TAG, "showTimeIntervalDialog: NO_DUE_DATE clicked")
                        viewModel.actionType.dueDate = 0
                    } else if (dlgView == ExpiryOptions.never) {
                        Log.d(TAG, "showTimeIntervalDialog: CUSTOM clicked")
                        // The custom entry opens the custom due date screen and leaves dueDate
                        // unchanged; the chosen value comes back later through dateEvents.
                        showCustomDueDateFragment()
                    } else {
                        viewModel.actionType.dueDate = dlgView
                    }
                    // Runs for every choice, including custom, where it redraws the unchanged
                    // value.
                    updateDueDateText()
                    dialog.dismiss()
                })
            .showDialog()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Shared by the title and description fields, so typing in either re-evaluates Next, though
     * only the title decides the result.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextState()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        // Cancelled or failed results stop here and never reach the doc scan handling or
        // PhotoPicker.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // A scanned document first asks for a save target; the upload starts only from that
        // dialog's callback.
        if (requestCode == REQUEST_CODE_DOC_SCAN) {
            DialogUtils.showSaveTargetDialog(
                context,
                true,
                null,
                null
            ) { dialog, id -> onDocScanResult(data, dialog, id) }
        }

        // Every OK result, including the doc scan one, is passed on; PhotoPicker reports processed
        // media through handleProcessingMessage.
        PhotoPicker.onActivityResult(
            requireActivity(),
            { msg -> handleProcessingMessage(msg) },
            requestCode,
            resultCode,
            data
        )
    }

    private fun onDocScanResult(data: Intent?, dialog: DialogInterface, id: Int) {
        val filename = data?.getStringExtra("file_name")
        Log.d(TAG, "Doc Scan file created: $filename")
        // A missing or empty file_name extra leaves nothing uploaded.
        if (!TextUtils.isEmpty(filename)) {
            val file = File(filename)
            viewModel.uploadScanDoc(file)
        }
    }

    protected fun createFileSelector() {
        Log.d(TAG, "createFileSelector: ")
        val fm: FragmentManager = childFragmentManager
        // After recreation the child fragment manager may already hold the selector in its
        // container; reusing it avoids adding a second one.
        fileSelectorFragment = FragmentDialogs.findFragment(
            fm,
            R.id.file_selector_container
        ) as? FileImportFragment
        if (fileSelectorFragment == null) {
            val args = Bundle()
            // The request source from the subclass is passed to the selector in its arguments.
            args.putString("REQUEST_FROM", getRequestFrom())

            fileSelectorFragment =
                FileImportFragment.newInstance(this, "", false, args)
            FragmentDialogs.addFragment(
                childFragmentManager,
                fileSelectorFragment,
                null,
                R.id.file_selector_container
            )
        }
    }

    protected fun toggleFileSelector() {
        Log.d(TAG, "showOrHideFileSelector: ")
        // Flips between VISIBLE and GONE; an INVISIBLE group becomes VISIBLE.
        if (mAddFileGroup.visibility == View.VISIBLE) {
            mAddFileGroup.visibility = View.GONE
        } else {
            mAddFileGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Subclasses can return false to let the conversation picker show all page types.
     */
    open fun isBlackListEnabled(): Boolean {
        return true
    }

    private fun addFromConversation() {
        // The temporary binder id is passed as the source board, so it has to exist before this
        // picker opens.
        val args = Bundle()
        args.putString(
            "sourceBoardId",
            viewModel.tempBinder.getId()
        )
        args.putBoolean(
            "show_files",
            true
        )
        args.putBoolean(
            "show_create_binder",
            false
        )
        args.putBoolean(
            "show_current_binder", true
        )
        Log.d(TAG, "addFromConversation: enableBlackList=" + isBlackListEnabled())
        // When enabled, page types 0 and 20 are passed as the black list for the picker.
        if (isBlackListEnabled()) {
            val blackList = ArrayList<Int?>()
            blackList.add(0)
            blackList.add(20)
            args.putIntegerArrayList(
                "page_type_black_list",
                blackList
            )
        }
        args.putInt("action_id", 216)
        // From API 33 the typed getParcelable overload is used; requireArguments throws if the
        // fragment has no arguments.
        val userBinder: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable<Parcelable>("UserBinderVO")
        }
        args.putParcelable(
            "UserBinderVO",
            userBinder
        )
        val binderFolder: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable<Parcelable>("BinderFolderVO")
        }
        args.putParcelable(
            "BinderFolderVO",
            binderFolder
        )
        UiUtils.startStackActivity(
            requireContext(),
            MXStackActivity::class.java,
            SelectBinderFragment::class.java.name,
            args,
            "select_binder_fragment"
        )
    }

    private fun openContentLibrary() {
        // Opens the content library scoped to the temporary binder, with e-sign, transaction and
        // to-do support turned off.
        val args = Bundle()
        args.putString(
            "binder_id",
            viewModel.tempBinder.getId()
        )
        args.putString("REQUEST_FROM", getRequestFrom())
        args.putBoolean(
            "arg_enable_esign_in_content_library",
            false
        )
        args.putBoolean(
            "arg_is_support_transaction",
            false
        )
        args.putBoolean(
            "arg_enable_todo_in_content_library", false
        )
        UiUtils.startStackActivity(
            requireContext(),
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            args,
            ContentLibraryListFragment::class.java.name
        )
    }

    private fun handleProcessingMessage(msg: Message) {
        // Only what 1012 is handled. arg1 chooses the handler: 1 is a captured photo, 2 picked
        // photos, 4 picked video, 5 captured video. Other values are dropped.
        if (msg.what == 1012) {
            if (msg.data == null) {
                return
            }
            // arg1 holds the kind of processed media
            val mediaType: Int = msg.arg1
            when (mediaType) {
                1 -> onPhotoTaken(msg.obj as ImageProcessor.BitmapInfo)
                2 -> onPhotosPicked(msg.obj as List<ImageProcessor.BitmapInfo>)
                4 -> onVideosPicked(msg.obj as ImageProcessor.PickedVideo)
                5 -> onVideoTaken(msg.obj as ImageProcessor.PickedVideo)
                else -> {}
            }
        }
    }

    private fun onPhotoTaken(data: ImageProcessor.BitmapInfo?) {
        // A null payload is ignored; otherwise the single photo is wrapped in a one-item list so
        // it goes through the same upload path as picked photos.
        if (data == null) {
            return
        }
        Log.d(TAG, "onTakePhoto: ")
        viewModel.uploadImageList(mutableListOf(data))
    }

    private fun onPhotosPicked(imgList: List<ImageProcessor.BitmapInfo>?) {
        Log.d(TAG, "onPickPhotos: ")
        // A null list is logged as an error and nothing is uploaded.
        if (imgList == null) {
            Log.e(TAG, "Invalid parameters imgList=$imgList")
            return
        }
        viewModel.uploadImageList(imgList)
    }

    /**
     * Picked and captured videos both end in uploadVideo; only the log text differs.
     */
    private fun onVideosPicked(data: ImageProcessor.PickedVideo?) {
        if (data == null) {
            return
        }
        Log.d(TAG, "onPickVideos: ")
        viewModel.uploadVideo(data)
    }

    private fun onVideoTaken(data: ImageProcessor.PickedVideo?) {
        if (data == null) {
            return
        }
        Log.d(TAG, "onTakeVideo: ")
        viewModel.uploadVideo(data)
    }

    override fun onModuleChanged(module: String?, show: Boolean) {
        Log.d(TAG, "showAddButton: show={}", show)
        // The button is shown only when the module asks for it and the subclass allows files;
        // either false hides it.
        addButtonVisible = show

        mBtnAddFile.visibility = if (show && canAddFiles()) View.VISIBLE else View.GONE
    }

    override fun onFileRemove(fileInfo: FileInfo) {
        // The view model handles the removal; the list update comes back through
        // fileRemovedEvents.
        viewModel.removeAttachment(fileInfo)
    }

    /**
     * Registered in a property initializer, which runs while the fragment is constructed and
     * therefore before it is created, as registerForActivityResult requires.
     */
    private val pickFilesLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris -> this.onPickFilesResult(uris) }

    /**
     * Each batch of picked documents asks for a save target first; the files are added only from
     * the dialog's callback.
     */
    private fun onPickFilesResult(uris: List<Uri?>) {
        Log.d(TAG, "Pick files, {}", uris)
        // Handle the returned Uri
        DialogUtils.showSaveTargetDialog(
            context,
            true,
            null,
            null
        ) { dialog, id -> addPickedFiles(uris, dialog, id) }
    }

    private fun addPickedFiles(uris: List<Uri?>, dialog: DialogInterface, id: Int) {
        // Null URIs are skipped, e.g. three URIs with one null give two files in a single upload
        // call. Files without a uuid get a random one so each entry can be told apart. An empty
        // result still calls uploadMultiFiles with an empty list.
        val pickedFiles: MutableList<FileInfo> = ArrayList<FileInfo>(uris.size)
        for (uri in uris) {
            if (uri == null) {
                continue
            }
            val fileInfo: FileInfo = FileInfo.fromUri(requireContext(), uri)
            // generate a unique id when the file has none
            if (TextUtils.isEmpty(fileInfo.getUuid())) {
                fileInfo.setUuid(UUID.randomUUID().toString())
            }
            pickedFiles.add(fileInfo)
        }
        viewModel.uploadMultiFiles(pickedFiles)
    }

    companion object {
        /**
         * Log tag shared by every message in this class.
         */
        private const val TAG: String = "NewActionFragment"

        /**
         * Request code for DocScanActivity, checked in onActivityResult.
         */
        private const val REQUEST_CODE_DOC_SCAN: Int = 2012

        /**
         * Request codes given to CameraIntents; their results are handled through
         * PhotoPicker.onActivityResult.
         */
        private const val CAPTURE_PHOTO: Int = 3
        private const val CAPTURE_VIDEO: Int = 6
    }
}
