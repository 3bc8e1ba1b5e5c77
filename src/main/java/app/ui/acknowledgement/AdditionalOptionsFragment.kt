/*
 * Shows a settings screen of extra options for an action, using a view model that newInstance
 * attaches before the fragment is shown. Each switch takes its starting state from that view model
 * and writes every change straight back to it. The concrete view model type decides which rows
 * appear: the sequential-skip row only for workflows not processed in parallel, the attachment row
 * for acknowledgements (force reading) or file requests (reviewers), and the custom folder row for
 * file requests or e-sign. The folder name is edited on a separate CustomFolderNameFragment, and
 * its result comes back through the listener registered in onCreate, which uses views bound in
 * onViewCreated.
 */
package app.ui.acknowledgement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import app.filerequest.FileRequestViewModel
import app.media2.WorkflowUtil
import app.page.BaseFragment
import app.res.R
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.CustomFolderNameFragment
import com.belrazo.binder.ui.pageview.sign.ESignViewModel
import com.belrazo.util.Log

class AdditionalOptionsFragment : BaseFragment() {

    private lateinit var customFolderNameTextView: TextView
    private lateinit var customFolderSwitch: MaterialSwitch
    /**
     * Must be assigned before onViewCreated runs, because every row reads from it; newInstance is
     * the only place here that sets it.
     */
    lateinit var viewModel: ActionViewModel<*>
    private lateinit var attachmentReviewSwitch: MaterialSwitch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Receives the name chosen on CustomFolderNameFragment. A missing or blank name is
        // ignored, and a name is stored only while the custom folder switch is on.
        setFragmentResultListener("set_custom_folder_name") { _, bundle ->
            bundle.getString("name")?.let { name ->
                if (name.isNotBlank()) {
                    if (customFolderSwitch.isChecked) {
                        customFolderNameTextView.text = name
                        viewModel.actionType.customFolderEnabled = true
                        viewModel.actionType.customFolderName = name
                    }
                }
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        val isFileRequest = viewModel is FileRequestViewModel
        val isESign = viewModel is ESignViewModel
        val skipSequentialContainer = view.findViewById<View>(R.id.cl_skip_sequential)!!
        val skipSequentialSwitch = view.findViewById<MaterialSwitch>(R.id.ms_skip_sequential)!!
        attachmentReviewSwitch = view.findViewById<MaterialSwitch>(R.id.attachment_review_switch)!!
        var hideDivider: Boolean
        // The comparison with false sends a null workflow or a null flag to the else branch, which
        // hides the row.
        if (viewModel.workflow?.isProcessInParallel == false) {
            skipSequentialContainer.visibility = View.VISIBLE
            // The row is enabled when there is no cached step and canSkipSequential() is false. It
            // is disabled when the cached step is the workflow's first step. Otherwise the cached
            // step's status must be below 10.
            skipSequentialSwitch.isEnabled = when {
                viewModel.cachedWorkflowStep == null ->
                    !canSkipSequential()
                isAssignedToCurrentUser() -> {
                    // disable if assigned to current user
                    false
                }
                else -> {
                    // determine based on status
                    val status = viewModel.cachedWorkflowStep!!.status
                    status < 10
                }
            }
            // A null enableNotify counts as unchecked.
            skipSequentialSwitch.isChecked = viewModel.enableNotify == true
            hideDivider = false
        } else {
            skipSequentialContainer.visibility = View.GONE
            hideDivider = true
        }
        // The listener is attached after isChecked is set, so loading the initial state does not
        // write back to enableNotify.
        skipSequentialSwitch.setOnCheckedChangeListener(this::onSkipSequentialChanged)

        val attachmentReviewContainer = view.findViewById<View>(R.id.attachment_review_layout)!!
        val attachmentReviewTitle = view.findViewById<TextView>(R.id.attachment_review_title)!!
        val attachmentReviewSubtitle = view.findViewById<TextView>(R.id.attachment_review_subtitle)!!
        // This divider depends only on whether the sequential row is shown.
        view.findViewById<View>(R.id.skip_sequential_divider)!!.visibility = if (hideDivider) View.GONE else View.VISIBLE
        // hideDivider is updated again here, and its new value controls the attachment divider
        // further down.
        if (viewModel is AcknowledgementViewModel) {
            attachmentReviewContainer.visibility = View.VISIBLE
            attachmentReviewTitle.setText(R.string.force_reading_title)
            attachmentReviewSubtitle.setText(R.string.force_reading_subtitle)
            // Without valid attachments the switch is disabled and the force reading flag is
            // cleared, so a stale true value cannot stay checked.
            val hasUploadedFiles = viewModel.hasValidAttachments()
            Log.d("AdditionalOptions", "onViewCreated: hasUploadedFiles=$hasUploadedFiles")
            attachmentReviewSwitch.isEnabled = hasUploadedFiles
            if (!hasUploadedFiles) {
                Log.d("AdditionalOptions", "onViewCreated: no attachments, reset force reading flag.")
                (viewModel as AcknowledgementViewModel).isForceReading = false
            }
            attachmentReviewSwitch.isChecked = (viewModel as AcknowledgementViewModel).isForceReading
            attachmentReviewSwitch.setOnCheckedChangeListener(this::onForceReadingChanged)
            hideDivider = false
        } else if (!isFileRequest) {
            attachmentReviewContainer.visibility = View.GONE
        } else {
            attachmentReviewContainer.visibility = View.VISIBLE
            attachmentReviewTitle.setText(R.string.attachment_review_title)
            attachmentReviewSubtitle.setText(R.string.attachment_review_subtitle)
            attachmentReviewSwitch.isChecked = (viewModel as FileRequestViewModel).hasReviewers
            attachmentReviewSwitch.setOnCheckedChangeListener(this::onRequireAttachmentReviewChanged)
            hideDivider = false
        }

        val customFolderContainer = view.findViewById<View>(R.id.cl_custom_folder)!!
        customFolderSwitch = view.findViewById<MaterialSwitch>(R.id.ms_custom_folder)!!
        val customFolderNameView = view.findViewById<View>(R.id.cl_custom_folder_name)!!
        customFolderNameTextView = view.findViewById<TextView>(R.id.tv_custom_folder_name)!!
        // The divider shows if either the sequential row or the attachment row is visible. For
        // example, a sequential row with no attachment row still shows it.
        view.findViewById<View>(R.id.attachment_review_divider)!!.visibility =
            if (hideDivider) View.GONE else View.VISIBLE
        customFolderContainer.visibility =
            if (isFileRequest || isESign) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.custom_folder_title)!!
            .setText(if (isESign) R.string.esign_custom_folder_title else R.string.custom_folder_title)
        view.findViewById<TextView>(R.id.custom_folder_subtitle)!!
            .setText(if (isESign) R.string.esign_custom_folder_subtitle else R.string.custom_folder_subtitle)

        val customFolder = viewModel.actionType
        val customFolderName = customFolder.customFolderName
        // The switch starts on only when the feature is enabled and the name is non-blank. For
        // example, enabled with a name of "  " starts off, with the name row hidden.
        if (customFolder.customFolderEnabled &&
            customFolderName != null &&
            customFolderName.isNotBlank()
        ) {
            customFolderSwitch.isChecked = true
            customFolderNameView.visibility = View.VISIBLE
        } else {
            customFolderSwitch.isChecked = false
            customFolderNameView.visibility = View.GONE
        }
        customFolderNameView.setOnClickListener { view -> onCustomFolderNameClicked(view) }
        // A stored name is displayed even while the switch is off; otherwise the placeholder text
        // is shown.
        if (!viewModel.actionType.customFolderName.isNullOrBlank()) {
            customFolderNameTextView.text = viewModel.actionType.customFolderName
        } else {
            customFolderNameTextView.setText(R.string.custom_folder_name_placeholder)
        }
        // This is attached after the initial isChecked value is set, so setup does not call
        // onCustomFolderSwitchChanged.
        customFolderSwitch.setOnCheckedChangeListener { buttonView,
                                                        isChecked ->
            onCustomFolderSwitchChanged(customFolderNameView, buttonView, isChecked)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes menu items that other fragments contributed while this screen is shown.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_additional_options, container, false)
    }

    /**
     * This is reached only when the workflow is not parallel and no step is cached; pendingStep
     * must be non-null. With the first step at order 3: a placeholder pending at order 2 returns
     * true, a pending step at order 5 returns false, and order 3 returns true only when
     * newStepPosition is 200. With no first step the result is true.
     */
    private fun canSkipSequential(): Boolean {
        val workflow = viewModel.workflow

        val firstStep = WorkflowUtil.getFirstStep(workflow!!)
        if (firstStep != null) {
            if (viewModel.pendingStep!!.isPlaceholder &&
                viewModel.pendingStep!!.orderNumber < firstStep.orderNumber
            ) {
                return true
            }

            if (viewModel.pendingStep!!.orderNumber > firstStep.orderNumber ||
                viewModel.newStepPosition != 200
            ) {
                return false
            }
        }

        return true
    }

    private fun isAssignedToCurrentUser(): Boolean {
        val workflow = viewModel.workflow

        val firstStep = WorkflowUtil.getFirstStep(workflow!!)
        // Equality with the cached step decides the result; a workflow without a first step always
        // gives false.
        return firstStep != null && firstStep == viewModel.cachedWorkflowStep
    }

    private fun onSkipSequentialChanged(buttonView: CompoundButton, isChecked: Boolean) {
        viewModel.enableNotify = isChecked
    }

    private fun onForceReadingChanged(buttonView: CompoundButton, isChecked: Boolean) {
        (viewModel as AcknowledgementViewModel).isForceReading = isChecked
    }

    private fun onRequireAttachmentReviewChanged(buttonView: CompoundButton, isChecked: Boolean) {
        (viewModel as FileRequestViewModel).hasReviewers = isChecked
    }

    /**
     * Passes the current name, or an empty string, to the editor. The editor is added on top of
     * this fragment and put on the back stack, so back returns here and the result arrives through
     * the onCreate listener.
     */
    private fun onCustomFolderNameClicked(view: View) {
        val fragment =
            CustomFolderNameFragment.newInstance(viewModel.actionType.customFolderName ?: "")
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment, "CustomFolderFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun onCustomFolderSwitchChanged(
        customFolderNameView: View,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // Turning the switch off clears only the enabled flag and keeps the name. Turning it on
        // re-enables the feature only if a non-blank name is already stored; otherwise enabling
        // waits for a name from the editor.
        customFolderNameView.visibility = if (isChecked) View.VISIBLE else View.GONE
        if (!isChecked) {
            viewModel.actionType.customFolderEnabled = false
        } else {
            viewModel.actionType.customFolderName?.let { name ->
                if (!name.isNullOrBlank()) {
                    viewModel.actionType.customFolderEnabled = true
                }
            }
        }
    }

    companion object AdditionalOptionsFactory {

        /**
         * The view model is held as a plain field on the new instance, not passed in the arguments
         * bundle.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = AdditionalOptionsFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
