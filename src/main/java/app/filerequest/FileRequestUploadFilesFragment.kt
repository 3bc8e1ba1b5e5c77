/*
 * Runs the screen where a user adds files to one step of a file-request transaction and then
 * submits them. onCreate reads the transaction, the step and the step's action from the fragment
 * arguments. onViewCreated connects the toolbar, the attachment list and the add-file button to
 * the activity-scoped FileRequestViewModel, loads the step's attachments, and observes commit
 * state and content changes. The Submit menu button calls goToNextStep, which locks editing and
 * asks the view model to submit; the commitState observer then either finishes the activity or
 * unlocks editing. EventBus payloads about this transaction or its workflow step show alerts and
 * close the screen.
 */
package app.filerequest

import addfile.FileImportFragment
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.action2.ActionObjectSubscriber
import app.dialog.AlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.media2.BinderActionUtil
import app.model.Payload
import app.model2.Transaction
import app.model2.WorkflowStep
import parcel.ParcelUtils
import app.res.R
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.AttachmentsAdapter
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import org.json.JSONObject

class FileRequestUploadFilesFragment : BaseActionFragment<FileRequestViewModel>(), FileImportFragment.FileSelectorListener {

    /**
     * Argument keys read in onCreate and by showAllFiles; callers must put values under these
     * exact strings.
     */
    companion object {
        private const val ARG_SHOW_ALL_FILES = "arg_show_all_file"
        private const val ARG_STEP_SEQ = "step.sequence"
        private const val ARG_ACTION_ID = "action.mId"
    }

    /**
     * Built from the parcelled BinderTransactionVO in onCreate; as a lateinit, reading it before
     * it is set throws UninitializedPropertyAccessException.
     */
    lateinit var binderTransaction: Transaction
    /**
     * Stays null when there is no action id argument or no action matches it, and goToNextStep
     * then returns without submitting.
     */
    private var action: Transaction.Action? = null
    private lateinit var step: Transaction.TransactionStep
    private lateinit var descriptionView: TextView
    private lateinit var addFileButton: Button
    private lateinit var toolbar: Toolbar

    /**
     * Read from the arguments on every access and defaults to false; it is passed to
     * loadAttachments on the first load and on every reload.
     */
    private val showAllFiles: Boolean
        get() = requireArguments().getBoolean(ARG_SHOW_ALL_FILES, false)

    /**
     * Created at the end of onViewCreated and subscribed to binderTransaction; onDestroyView
     * cleans it up.
     */
    private var attachmentHelper: ActionObjectSubscriber? = null

    /**
     * The dialog cannot be cancelled, so its OK button, which finishes the host activity, is the
     * only way to dismiss it.
     */
    private fun showNoStepDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.bo_upload_files_step_removed_title))
            .setMessage(R.string.bo_upload_files_step_removed)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { _, _ ->
                requireActivity().finish()
            }
            .show()
    }

    /**
     * Shown when commitState reports FLOW_STEP_INVALID_STATUS; the flag passed says whether the
     * transaction has a workflow step. On confirm it posts Payload(222), then finishes the
     * activity.
     */
    private fun showDiscardDialog() {
        BinderActionUtil.showConfirmDialog(requireContext(), binderTransaction.workflowStep != null, getString(R.string.File_Request)) { _, _ ->
            EventBus.getDefault().post(Payload(222))
            requireActivity().finish()
        }
    }

    /**
     * Shows an error dialog and, from its callback, posts Payload(222) and finishes the activity;
     * it is triggered by a 227 payload aimed at this transaction.
     */
    private fun finishWithResult() {
        BinderActionUtil.showErrorDialog(requireContext()) {
            EventBus.getDefault().post(Payload(222))
            requireActivity().finish()
        }
    }

    /**
     * While an upload is running, it shows the alert instead of submitting. Otherwise it locks the
     * add button and the adapter rows before submitting, and the FAILED branch in onViewCreated
     * unlocks them again.
     */
    override fun goToNextStep() {
        if (viewModel.isUploading()) {
            showNoBinderAlert()
        } else {
            val stepAction = action ?: return
            addFileButton.isEnabled = false
            viewModel.enableFlag = false
            // Rebinds every row so the adapter picks up the changed enableFlag.
            mAttachmentsAdapter.notifyDataSetChanged()
            viewModel.submitStepAction(step, stepAction)
        }
    }

    /**
     * Encodes the step sequence as JSON, e.g. sequence 3 gives {"step":3}; onViewCreated stores
     * the result as viewModel.templateKey.
     */
    private fun buildStepJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("step", step.sequence)
        return jsonObject.toString()
    }

    override fun getRequestFrom(): String {
        return "FILE_REQUEST_ADD_FILE"
    }

    override fun getTitleText(): String
        = ""

    override fun getIconRes(): Int
        = R.drawable.ic_action_file_request

    /**
     * ViewModelProvider(requireActivity()) scopes the view model to the host activity, so
     * fragments of the same activity share one instance.
     */
    override fun createViewModel(): FileRequestViewModel {
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    /**
     * The order of these lookups matters: the step is found inside binderTransaction, and the
     * action is found inside that step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        if (arguments.containsKey("BinderTransactionVO")) {
            // On API 33 and above the typed getParcelable is used, and the deprecated untyped form
            // is used below that.
            val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable("BinderTransactionVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                requireArguments().getParcelable<Parcelable>("BinderTransactionVO")
            }
            val vo = ParcelUtils.unwrap<BinderTransactionVO>(parcelable)!!
            binderTransaction = vo.toBinderTransaction()
        }
        if (arguments.containsKey(ARG_STEP_SEQ)) {
            val stepSeq = arguments.getLong(ARG_STEP_SEQ)
            // Picks the step whose sequence equals the argument; if none matches, !! throws.
            step = binderTransaction.steps.firstOrNull { it.sequence == stepSeq }!!
        }
        if (arguments.containsKey(ARG_ACTION_ID)) {
            val actionID = arguments.getString(ARG_ACTION_ID)
            // The action is null when the step has no action list or no action has this id.
            action = step.actions?.firstOrNull { it.id == actionID }
        }
    }

    /**
     * Replaces the next item's view with a Submit button that calls goToNextStep, then sets its
     * enabled state from the uploaded files.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        nextMenuItem?.apply {
            val button = MenuButton(requireContext())
            button.setText(getString(R.string.Submit))
            button.setOnClickListener { goToNextStep() }
            actionView = button
        }
        updateNextState()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_file_request_upload_files, container, false)
    }

    /**
     * Matches the register call in onViewCreated, so events stop reaching this fragment once its
     * view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        attachmentHelper?.cleanup()
    }

    /**
     * The home arrow finishes the whole activity; super still receives the item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Receives every Payload posted on the default EventBus and acts only when the code matches
     * and the target equals this screen's transaction or workflow step.
     */
    @Subscribe
    fun onSubscribeEvent(payload: Payload) {
        when (payload.code) {
            223 -> if ((payload.target as Transaction) == binderTransaction) {
                BinderActionUtil.showActionDeletedAlert(requireContext(), R.string.File_Request) {
                    EventBus.getDefault().post(Payload(222))
                    requireActivity().finish()
                }
            }
            224 -> if ((payload.target as WorkflowStep) == binderTransaction.workflowStep) {
                BinderActionUtil.showSetupAlert(requireContext()) {
                    EventBus.getDefault().post(Payload(222))
                    requireActivity().finish()
                }
            }
            227 -> if ((payload.target as Transaction) == binderTransaction) {
                finishWithResult()
            }
            // For code 244 the reaction depends on the step type: 40 shows the non-cancelable
            // dialog, 20 finishes at once, and any other type does nothing.
            244 -> if (step.type == 40) {
                showNoStepDialog()
            } else if (step.type == 20) {
                requireActivity().finish()
            }
        }
    }

    /**
     * viewModel is touched only after initViewModel(). The transaction and templateKey are set
     * before loadAttachments, which runs with them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        // If the fragment is not attached to an AppCompatActivity, the toolbar and menu setup are
        // skipped.
        val hostActivity = activity as AppCompatActivity?
        if (hostActivity != null) {
            hostActivity.setSupportActionBar(toolbar)
            hostActivity.supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
                setTitle(getString(R.string.bo_upload_files_title))
                setHasOptionsMenu(true)
            }
        }
        EventBus.getDefault().register(this)
        initViewModel()
        viewModel.transaction = binderTransaction
        viewModel.templateKey = buildStepJson()
        viewModel.showProgress = true
        descriptionView = view.findViewById<TextView>(R.id.tv_description)!!
        addFileButton = view.findViewById<Button>(R.id.tv_add_file)!!
        // mRvAttachments, mAttachmentsAdapter and mAddFileGroup are inherited fields that this
        // method fills in.
        mRvAttachments = view.findViewById(R.id.rv_attachments)
        mRvAttachments.layoutManager = LinearLayoutManager(requireContext())
        mAttachmentsAdapter = AttachmentsAdapter(requireContext(), viewModel, true, this)
        mRvAttachments.adapter = mAttachmentsAdapter
        mAddFileGroup = view.findViewById(R.id.add_file_group)
        // The file group starts hidden, and toggleFileSelector shows or hides it.
        mAddFileGroup.visibility = View.GONE
        view.findViewById<Button>(R.id.btn_show_file_view).setOnClickListener { toggleFileSelector() }
        // There are three outcomes: at the upload limit it shows an alert; with no temp binder id
        // yet it offers to retry creating the temp conversation; otherwise it opens the file
        // selector.
        addFileButton.setOnClickListener {
            if (viewModel.isUploadLimitReached) {
                showMaxFilesLimitAlert()
            } else if (TextUtils.isEmpty(viewModel.tempBinder.id)) {
                Log.w("FileRequestUploadFilesFragment", "onViewCreated: temp binder is not ready!")
                DialogUtils.showRetryDialog(hostActivity!!, false, { _, _ -> viewModel.createTempConversation() }, null)
            } else {
                toggleFileSelector()
            }
        }
        // TextUtils.isEmpty treats both null and "" as empty, so the description is hidden in
        // either case.
        descriptionView.visibility = if (!TextUtils.isEmpty(binderTransaction.subtitle)) View.VISIBLE else View.GONE
        descriptionView.text = binderTransaction.subtitle
        viewModel.clearTransactionState()
        viewModel.loadAttachments(step, showAllFiles)

        // COMMITTING swaps in a progress view, COMMITTED closes the activity, and FAILED restores
        // the Submit button and editing.
        viewModel.commitState.observe(viewLifecycleOwner, FunctionObserver {
            when (it) {
                ActionStatus.COMMITTING -> nextMenuItem?.setActionView(R.layout.layout_toolbar_menu_progress)
                ActionStatus.COMMITTED -> requireActivity().finish()
                ActionStatus.FAILED -> {
                    nextMenuItem?.apply { actionView = null }
                    addFileButton.isEnabled = true
                    viewModel.enableFlag = true
                    mAttachmentsAdapter.notifyDataSetChanged()
                }
                ActionStatus.FLOW_STEP_INVALID_STATUS -> showDiscardDialog()
                else -> {}
            }
        })

        viewModel.contentChanged.observe(viewLifecycleOwner, FunctionObserver {
            // Posting to the list's queue runs the reload after the current observer callback
            // returns.
            mRvAttachments.post { viewModel.loadAttachments(step, showAllFiles) }
        })
        createFileSelector()
        attachmentHelper = ActionObjectSubscriber()
        attachmentHelper?.subscribeToBaseObject(binderTransaction)
    }

    /**
     * Submit is enabled only when uploadedFiles is neither null nor empty.
     */
    override fun updateNextState() {
        val fileItems = viewModel.uploadedFiles
        setNextEnabled(!fileItems.isNullOrEmpty())
    }

}
