/*
 * Shows a leave-a-message form with topic, name, email, description and a list of attachments, and
 * submits them through the presenter together with the channel id taken from the fragment
 * arguments. File pickers reach the form through ShareFileHelper callbacks, which turn picked
 * paths or URIs into FileInfo entries in the adapter. The adapter's list is what gets submitted
 * and what is saved across state restores. A send moves through a fixed cycle: the send button
 * becomes a progress view and the form is locked, then every presenter outcome calls
 * resetSendState to rebuild the button and unlock the form. Success notifies the routing listener,
 * posts an event and closes the activity.
 */
package app.attachment

import app.binder2.MepCoreManager
import org.greenrobot.eventbus.EventBus
import app.interactor.BaseInteractor as SubmitResult
import app.file.FileInfo
import app.image.ImageProcessor
import app.interactor.MyProfileInteractorImpl
import app.meet.MeetRoleChecker
import app.media2.DisplayNames
import app.media2.FileUtil
import app.media2.UrlUtils
import app.model.Payload
import app.model2.FolderItem
import app.model2.User
import app.page.PresenterFragment
import app.interactor.AppContext
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import app.livechat.MEPClientDelegate as MEPClientDelegateImpl
import com.belrazo.util.Log
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogBuilder
import app.chat.ui.ShareFileHelper

class LeaveMessageFragment : PresenterFragment<ComposeView>(), TextWatcher, ShareFileHelper.Callback,
    ShareFileHelper.SelectorListener, View.OnClickListener, AttachmentView {
    /**
     * Read from the "channelId" argument in onCreate and passed unchanged to every submitFeedback
     * call.
     */
    private var channelId: Long = 0
    lateinit var shareHelper: ShareFileHelper

    /**
     * Builds the share helper and presenter once per fragment instance; the presenter is attached
     * to this view later, in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        channelId = requireArguments().getLong("channelId")
        shareHelper = ShareFileHelper(this, permissionRequester, this, this)
        shareHelper.setPickerTag(null)
        presenter = SrCreatePresenter().apply { initInteractors(null) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sr_leave_message_only, menu)

        // The send item's default click handling is replaced by a custom action view, so the
        // MenuButton routes its clicks back into onOptionsItemSelected via onSendClicked.
        menu.findItem(R.id.menu_leave_message_send).let {
            sendItem = it
            val sendButton = MenuButton(requireContext()).apply {
                setText(getString(R.string.Send))
                setOnClickListener { v: View -> onSendClicked(v) }
            }
            it.actionView = sendButton
        }
        // Sets the initial enabled state from the current field contents, since no text change may
        // follow menu creation.
        setSendEnabled(isInputValid())

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_leave_message, container, false)
    }

    /**
     * The share helper is created in onCreate, so it is released here rather than with the view.
     */
    override fun onDestroy() {
        super.onDestroy()

        shareHelper.release()
    }

    /**
     * Pairs with presenter.attachView in onViewCreated, so the presenter is detached whenever the
     * view it drives goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        presenter.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                activity?.finish()
                return true
            }
            // The form is locked before submitting and stays locked until a presenter callback
            // runs resetSendState.
            R.id.menu_leave_message_send -> {
                sendItem.setActionView(R.layout.in_progress_submit_progress)
                setFormEnabled(false)

                val employeeId = topicInput.text.toString()
                val employeeName = nameInput.text.toString()
                val employeeEmail = emailInput.text.toString()
                val description = descriptionInput.text.toString()

                presenter.submitFeedback(employeeId, employeeName, employeeEmail, description, adapter.attachments,  channelId)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves one string per attachment, preferring the file path and falling back to the URI
     * string. Entries with neither are dropped.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val paths = mutableListOf<String>()
        for (attachment in adapter.attachments) {
            if (attachment.path != null) {
                paths.add(attachment.path!!)
            } else if (attachment.uri != null) {
                paths.add(attachment.uri!!.toString())
            }
        }
        outState.putStringArrayList("paths", ArrayList(paths))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful picker results are forwarded. Cancelled or failed results never reach
        // the share helper.
        if (resultCode != Activity.RESULT_OK) return
        shareHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar()

        currentUser = MyProfileInteractorImpl.getInstance().currentUser
        topicLayout = view.findViewById<TextInputLayout>(R.id.ti_message_topic)
        nameLayout = view.findViewById<TextInputLayout>(R.id.ti_message_name)
        emailLayout = view.findViewById<TextInputLayout>(R.id.ti_message_email)
        descriptionLayout = view.findViewById<TextInputLayout>(R.id.ti_message_desc)

        topicInput = view.findViewById<TextInputEditText>(R.id.et_message_topic)
        topicInput.setOnClickListener(this)
        topicInput.addTextChangedListener(this)
        topicInput.setOnClickListener(this)

        nameInput = view.findViewById<TextInputEditText>(R.id.et_message_name)
        nameInput.setOnClickListener(this)
        nameInput.addTextChangedListener(this)
        nameInput.setText(DisplayNames.userDisplayName(currentUser))

        emailInput = view.findViewById<TextInputEditText>(R.id.et_message_email)
        emailInput.setOnClickListener(this)
        emailInput.addTextChangedListener(this)
        // Prefills with the profile email, falling back to the display email when the email is
        // empty.
        val email: String? = if (TextUtils.isEmpty(currentUser.getEmail())) currentUser.getDisplayEmail()
        else currentUser.getEmail()
        emailInput.setText(email)

        descriptionInput = view.findViewById<TextInputEditText>(R.id.et_message_desc)
        descriptionInput.setOnClickListener(this)
        descriptionInput.addTextChangedListener(this)

        addFileLayout = view.findViewById<LinearLayout>(R.id.layout_chat_buttons)
        closeButton = view.findViewById<ImageView>(R.id.message_close_add_file)
        closeButton.setOnClickListener(this)

        closeLayout = view.findViewById<ConstraintLayout>(R.id.close_layout)
        addAttachmentButton = view.findViewById<MaterialButton>(R.id.message_add_attachment_button)
        // The attach button is shown only when the connection allows file sharing and the role
        // check allows uploads; otherwise it is removed from layout.
        if (MepCoreManager.getInstance().getSessionManager().getConnectionManager().isFileSharingEnabled() && MeetRoleChecker.isUploadAllowed()) {
            addAttachmentButton.visibility = View.VISIBLE
        } else {
            addAttachmentButton.visibility = View.GONE
        }
        addAttachmentButton.setOnClickListener(this)

        attachmentList = view.findViewById<RecyclerView>(R.id.message_attachment_recyclerview)
        attachmentList.layoutManager = LinearLayoutManager(context)
        adapter = AttachmentAdapter()
        attachmentList.adapter = adapter
        // Rebuilds attachments from the strings saved in onSaveInstanceState. A string with a
        // scheme, such as a content URI, goes through FileInfo.fromUri, and a bare path such as
        // "/sdcard/a.pdf" has no scheme and goes through FileInfo.fromPath.
        savedInstanceState?.getStringArrayList("paths")?.let { paths ->
            adapter.addAttachments(paths.map {
                if (Uri.parse(it).scheme != null) FileInfo.fromUri(context, Uri.parse(it)) else FileInfo.fromPath(it)
            }.toMutableList())
        }

        // Reconnects to a file selector that may still be showing after recreation, before the
        // presenter starts delivering results.
        shareHelper.restoreSelector(childFragmentManager)
        presenter.attachView(this)
    }

    override fun showProgress() {
        resetSendState()
    }

    override fun hideProgress() {
        resetSendState()
    }

    /**
     * Like every presenter outcome, this first restores the send button and unlocks the form, then
     * shows a dialog.
     */
    override fun showContent() {
        resetSendState()
        MXAlertDialog.showMessage(context, getString(R.string.sr_permission_denied_title)) {
            ignoreCancel()
        }
    }

    override fun finishView() {
        resetSendState()

        // The limit comes from the upload config and is formatted into a readable size for the
        // message.
        val maxSizeStr = FileUtil.formatFileSize(MeetRoleChecker.getUploadConfig().getMaxFileSize().toLong())
        MXAlertDialog.showMessage(context, getString(R.string.sr_attachment_max_size_exceeded, maxSizeStr)) {
            ignoreUpdate()
        }
    }

    override fun showError(errorCode: Int, errorString: String?) {
        resetSendState()
        DialogUtils.showError(context, errorCode, errorString)
    }

    override fun onSelectorShown() {
        addFileLayout.visibility = View.VISIBLE
        closeLayout.visibility = View.VISIBLE
    }

    override fun onVideoPicked(photoInfo: ImageProcessor.PickedVideo?) {
        // Turns the picked video's URI into one attachment.
        val attachment = FileInfo.fromUri(context, photoInfo?.uri)
        adapter.addAttachment(attachment)
    }

    override fun onPhotosPicked(imagePaths: List<ImageProcessor.BitmapInfo>?) {
        val attachments = mutableListOf<FileInfo>()
        // Entries with empty paths are skipped; the rest become path-based attachments added in
        // one batch.
        for (info in imagePaths!!) {
            if (!TextUtils.isEmpty(info.path)) {
                val attachment = FileInfo.fromPath(info.path)
                attachments.add(attachment)
            }
        }
        adapter.addAttachments(attachments)
    }

    override fun onUrisPicked(mbList: FolderItem?, uris: List<Uri>?, isShareClip: Boolean) {
        val attachments = mutableListOf<FileInfo>()
        // Every picked URI becomes an attachment, with no filtering.
        for (uri in uris!!) {
            val attachment = FileInfo.fromUri(context, uri)
            attachments.add(attachment)
        }
        adapter.addAttachments(attachments)
    }

    override fun onFolderItemsLoaded(mbList: FolderItem?, paths: List<String>?) {
        val attachments = mutableListOf<FileInfo>()
        for (path in paths!!) {
            if (!TextUtils.isEmpty(path)) {
                val attachment = FileInfo.fromPath(path)
                attachments.add(attachment)
            }
        }
        adapter.addAttachments(attachments)
    }

    override fun onScannedFilesAdded(mbList: FolderItem?, paths: MutableList<String>?, isShareClip: Boolean) {
        val attachments = mutableListOf<FileInfo>()
        for (path in paths!!) {
            if (!TextUtils.isEmpty(path)) {
                val attachment = FileInfo.fromPath(path)
                attachments.add(attachment)
            }
        }
        adapter.addAttachments(attachments)
    }

    /**
     * True only when all four trimmed fields are non-empty and the trimmed email passes
     * UrlUtils.isEmail. For example, a description of "   " trims to empty, so the send button
     * stays disabled.
     */
    private fun isInputValid(): Boolean =
        !TextUtils.isEmpty(topicInput.text?.trim()) &&
                !TextUtils.isEmpty(nameInput.text?.trim()) &&
                !TextUtils.isEmpty(emailInput.text?.trim()) &&
                UrlUtils.isEmail(emailInput.text?.trim().toString()) &&
                !TextUtils.isEmpty(descriptionInput.text?.trim())

    /**
     * Sets up the provided Toolbar with the relevant settings.
     */
    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Reuses the menu path so that a tap on the custom button and a menu selection run the same
     * submit code.
     */
    private fun onSendClicked(v: View) {
        onOptionsItemSelected(sendItem)
    }

    /**
     * The progress layout replaced the button's action view, so a fresh MenuButton with its click
     * handler is built. Enabling then follows the current input validity, not unconditionally.
     */
    private fun resetSendState() {
        sendItem.actionView = MenuButton(requireContext()).apply {
            setText(getString(R.string.Send))
            setOnClickListener { v: View -> onSendClicked(v) }
        }
        setFormEnabled(true)
        setSendEnabled(isInputValid())
    }

    private fun ignoreUpdate() {

    }

    private fun ignoreCancel() {

    }

    /**
     * Picks the network-error or generic-failure title and message from the flag. Cancel only
     * dismisses the dialog, while Resend runs the given listener.
     */
    private fun showSendConfirmDialog(clickListener: DialogInterface.OnClickListener, isNetworkError: Boolean) {
        val title: String?
        val message: String?
        if (isNetworkError) {
            title = AppContext.getResourceString(R.string.sr_submit_network_error_title)
            message = AppContext.getResourceString(R.string.sr_submit_network_error_message)
        } else {
            title = AppContext.getResourceString(R.string.sr_submit_failed_title)
            message = AppContext.getResourceString(R.string.sr_submit_failed_message)
        }

        val builder = context?.let { AlertDialogBuilder(it) }!!
        builder.setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.resend, clickListener)
        builder.show()
    }

    /**
     * Unlocks the form first so the user can edit before choosing Resend from the dialog.
     */
    override fun showNetworkError(isNetWorkError: Boolean) {
        resetSendState()
        showSendConfirmDialog(
            { dialog: DialogInterface, which: Int -> sendLeaveMessage(dialog, which) }, isNetWorkError
        )
    }

    /**
     * Resubmits using the fields' current text and attachments, with the same locking step as the
     * menu send path.
     */
    private fun sendLeaveMessage(dialog: DialogInterface, which: Int) {
        sendItem.setActionView(R.layout.in_progress_submit_progress)
        setFormEnabled(false)

        val employeeId = topicInput.text.toString()
        val employeeName = nameInput.text.toString()
        val employeeEmail = emailInput.text.toString()
        val description = descriptionInput.text.toString()

        presenter.submitFeedback(employeeId, employeeName, employeeEmail, description, adapter.attachments, channelId)
    }

    /**
     * If a routing status listener is registered on the client delegate, it receives the submit
     * result. The event is posted and the activity finished whether or not a listener exists.
     */
    override fun showData(data: SubmitResult) {
        (AppContext.getMepClientDelegate() as MEPClientDelegateImpl).routingStatusListener?.let {
            Log.d("LeaveMessageFragment", "showLeaveMessageSuccess: callback to third-party app, payload={}", data)
            it.onEvent(null, data)
        }

        // close!!
        EventBus.getDefault().post(Payload(214))
        activity?.finish()
    }

    /**
     * Hides both the selector area and its close control, mirroring onSelectorShown.
     */
    override fun onSelectorDismissed() {
        addFileLayout.visibility = View.GONE
        closeLayout.visibility = View.GONE
    }

    /**
     * Revalidates on every edit of any of the four fields, since this fragment is the text watcher
     * for all of them.
     */
    override fun afterTextChanged(s: Editable?) {
        setSendEnabled(isInputValid())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Text watchers can fire before the options menu is inflated, for example when the name field
     * is prefilled, so the check avoids touching an uninitialized sendItem.
     */
    private fun setSendEnabled(enabled: Boolean) {
        if (this::sendItem.isInitialized) {
            sendItem.actionView?.isEnabled = enabled
        }
    }

    /**
     * Locks or unlocks the fields, the attach button and attachment deletion together. A disabled
     * list is dimmed to half opacity, and an enabled one is drawn fully opaque.
     */
    private fun setFormEnabled(isEnabled: Boolean) {
        topicLayout.isEnabled = isEnabled
        nameLayout.isEnabled = isEnabled
        emailLayout.isEnabled = isEnabled
        descriptionLayout.isEnabled = isEnabled

        addAttachmentButton.isEnabled = isEnabled
        adapter.deleteEnabled = isEnabled

        if (isEnabled) {
            attachmentList.alpha = 1.0f
        } else {
            attachmentList.alpha = .5f
        }
    }

    /**
     * The add button hides the keyboard and opens the selector, then matches the close control's
     * visibility to the selector area. A tap on the close icon or on any text field dismisses the
     * selector.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.message_add_attachment_button -> {
                UiUtils.hideKeyboard(activity)
                shareHelper.showFileSelector(childFragmentManager, null, "LEAVE_MESSAGE")
                closeLayout.visibility = if (addFileLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            }

            R.id.message_close_add_file, R.id.et_message_topic, R.id.et_message_name, R.id.et_message_email,
            R.id.et_message_desc -> {
                shareHelper.dismissSelector()
                closeLayout.visibility = View.GONE
            }
        }
    }

    private lateinit var topicLayout: TextInputLayout
    lateinit var nameLayout: TextInputLayout
    private lateinit var emailLayout: TextInputLayout
    lateinit var descriptionLayout: TextInputLayout
    lateinit var topicInput: TextInputEditText
    lateinit var nameInput: TextInputEditText
    private lateinit var emailInput: TextInputEditText
    lateinit var descriptionInput: TextInputEditText
    private lateinit var addFileLayout: LinearLayout
    private lateinit var closeButton: ImageView
    lateinit var closeLayout: ConstraintLayout
    lateinit var addAttachmentButton: MaterialButton
    lateinit var attachmentList: RecyclerView
    /**
     * Holds the attachments that are submitted, saved in onSaveInstanceState and restored in
     * onViewCreated.
     */
    lateinit var adapter: AttachmentAdapter

    lateinit var currentUser: User
    lateinit var toolbar: Toolbar
    /**
     * Its action view alternates between a MenuButton and the progress layout during a send cycle.
     */
    lateinit var sendItem: MenuItem
}
