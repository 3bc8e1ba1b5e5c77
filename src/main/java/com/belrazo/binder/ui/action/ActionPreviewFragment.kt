/*
 * Shows a read-only preview of an action held in an ActionViewModel and lets the user send, save
 * or add it from the options menu. The viewModel must be assigned (by create) before the view
 * exists. onViewCreated registers observers on commitState and fileErrorEvents, then bindViews
 * finds the views and fills the meet-request stub for type 40, then bindPreview fills status, due
 * date, title, description and attachments, and calls bindSteps. bindSteps builds the step blocks
 * through addStepViews and the buttons from the first step through showButtons. The menu's send
 * item becomes a MenuButton whose click runs onOptionsItemSelected, which calls viewModel.commit;
 * commit states then drive progress, the posted events and finishing the activity.
 */
package com.belrazo.binder.ui.action

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.meet.MeetRequestViewModel
import app.model.Payload
import app.model2.Transaction
import app.model2.BoardCollaborator
import app.model2.User
import app.media2.BinderActionUtil
import app.media2.RelativeDateFormatter
import app.media2.WorkflowUtil
import app.page.BaseFragment
import app.workflow.AssigneeType
import app.workflow.StepWrapper
import app.feed.action.EntityIcons
import app.feed.action.IconType
import app.filerequest.FileRequestViewModel
import app.ui.acknowledgement.AcknowledgementViewModel
import steps.ui.TransactionStepViews
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import app.file.FileInfo
import app.step.StepTemplate
import richtext.RichTextItem
import app.interactor.AppContext
import com.google.android.material.color.MaterialColors
import app.res.R

/**
 * Preview screen for one action; the open members let subclasses rebind the attachments area and
 * views, and ActionFileListener is passed to the attachments adapter as its file callback.
 */
open class ActionPreviewFragment : BaseFragment(), ActionFileListener {
    /**
     * Outer container that addStepViews appends each step block to; bindSteps clears it first, so
     * rebinding never stacks duplicate blocks.
     */
    private var stepsContainer: LinearLayout? = null
    /**
     * Shown or hidden by showAttachments, which dereferences it with !!, so bindViews must run
     * before it.
     */
    open var attachmentsLayout: LinearLayout? = null
    private var dueDateView: TextView? = null
    private var titleView: TextView? = null
    private var descriptionView: FlexibleRichTextView? = null
    private var actionButtonsLayout: LinearLayout? = null
    private var actionButtonsContainer: LinearLayout? = null
    private var previewContainer: View? = null
    /**
     * Bound in bindViews; bindPreview reveals it for type 50 and its click opens the form preview.
     */
    private lateinit var previewTextView: TextView
    private var previewTitleView: TextView? = null
    private var previewSubtitleView: TextView? = null
    private var processingView: ProcessingView? = null
    private var statusTextView: TextView? = null
    private var statusImageView: ImageView? = null
    open lateinit var attachmentsRecyclerView: RecyclerView
    private lateinit var attachmentsAdapter: AttachmentsAdapter
    /**
     * Lateinit, assigned by create; onCreateOptionsMenu, onViewCreated and every bind method read
     * it, so using the fragment without it throws.
     */
    lateinit var viewModel: ActionViewModel<*>
    private lateinit var customLayoutStub: ViewStub
    /**
     * Sets flag on whether send button should be enabled or not.
     *
     * @param enabled `true` if send button should be enabled, `false` otherwise
     */
    var sendEnabledValue: Boolean = true
    /**
     * Set in onCreateOptionsMenu and read by triggerSend, updateSendMenu and the COMMITTING
     * observer; stays null until the menu is built.
     */
    private var sendMenuItem: MenuItem? = null

    /**
     * Inflates one block with a title, an optional completion-type label, a progress count and one
     * row per step, then appends it to the outer stepsContainer field. The block is added even
     * when steps is null, showing only its title.
     */
    private fun addStepViews(steps: List<StepTemplate>?, type: AssigneeType) {
        val v = LayoutInflater.from(this.requireContext())
            .inflate(R.layout.uo_action_item_workflow_details, null, false)
        val tvProcessTitle = v.findViewById<TextView>(R.id.tv_process_info)!!
        val tvCompletionType = v.findViewById<TextView>(R.id.tv_completion_type)!!
        val tvProgress = v.findViewById<TextView>(R.id.progress_count)!!
        // This local shadows the field: step rows go into the block's own container, and only the
        // finished block goes into this.stepsContainer at the end.
        val stepsContainer = v.findViewById<LinearLayout>(R.id.step_container)

        when (type) {
            AssigneeType.NORMAL -> tvProcessTitle.text = getString(R.string.entity_workflow)
            AssigneeType.UPLOADER -> tvProcessTitle.text = getString(R.string.entity_upload)
            AssigneeType.REVIEWER -> tvProcessTitle.text = getString(R.string.uo_status_review)
        }
        if (steps != null) {
            tvProgress.setTextColor(MaterialColors.getColor(tvProgress, R.attr.secondaryTextColor))
            // The count shows steps, not order groups: orders [1, 1, 2] show "0/3".
            tvProgress.text = "0/" + (steps.size)
            // True only when all steps share one orderNum, e.g. [2, 2, 2]; an empty list groups to
            // size 0, so it is false.
            val sameOrder = steps.groupBy { it.orderNum }.size == 1
            // True when any step that has an assignee carries a userId that WorkflowUtil reports
            // as a field placeholder; steps without an assignee are skipped so the !! cannot fail.
            val hasUnassignedStep = steps.filter { step -> step.assignee != null }
                .any { step -> WorkflowUtil.isFieldPlaceholder(step.assignee!!.userId) }

            // -1 means no active order. For type 75 it is the order of the first existing step
            // with status 0; for other types it is the first existing step's order, except for a
            // REVIEWER block, which keeps -1.
            var activeOrder = -1
            val existingSteps = viewModel.actionData.steps
            if (!existingSteps.isNullOrEmpty()) {
                if (viewModel.actionData.type == 75) {
                    activeOrder = existingSteps.firstOrNull { it.status == 0 }?.orderNum ?: -1
                } else if (type != AssigneeType.REVIEWER) {
                    activeOrder = existingSteps[0].orderNum
                }
            }
            // calculate progress
            var progress = 0
            var lastOrder = -1
            // progress goes up by one each time orderNum changes from the previous step, so orders
            // [1, 1, 2, 3] bind with progress 1, 1, 2, 3; the list is taken in its given order.
            steps.forEach { step ->
                if (step.orderNum != lastOrder) {
                    progress += 1
                }
                lastOrder = step.orderNum

                val islastStep: Boolean
                // islastStep does not depend on the step, so every row in the block gets the same
                // value. With a temp binder or no pending step it holds when the workflow step
                // exists with status 0, or when any step is unassigned (&& binds before ||);
                // otherwise it is always true.
                if (viewModel.hasTempBinder() || viewModel.pendingStep == null) {
                    val workflowStep = viewModel.workflowStep
                    if (workflowStep != null && workflowStep.status == 0 || hasUnassignedStep) {
                        islastStep = true
                    } else {
                        islastStep = false
                    }
                } else {
                    islastStep = true
                }
                TransactionStepViews.bindOrderStep(requireContext(), stepsContainer, step,  viewModel.actionData.type, activeOrder, progress, sameOrder, islastStep)
            }
            // Completion type
            val stepGroups = viewModel.actionData.stepGroups
            // Shown only for two or more steps; the group is found by the first step's
            // stepGroupUuid. When no group matches, tvCompletionType keeps whatever visibility its
            // layout gives it.
            if (steps.isNotEmpty() && steps.size > 1) {
                val group = stepGroups.firstOrNull { group -> group.uuid == steps[0].stepGroupUuid }
                if (group != null) {
                    val text = TransactionStepViews.getActionLabel(requireContext(), viewModel.actionData.type, group.completionType, type)
                    if (!text.isNullOrEmpty()) {
                        tvCompletionType.visibility = View.VISIBLE
                        tvCompletionType.text = text
                    } else {
                        tvCompletionType.visibility = View.GONE
                    }
                }
            }
        }

        this.stepsContainer?.addView(v)
    }

    /**
     * Fills the header for the action type, then due date, description, title and attachments, and
     * calls bindSteps last. The statusImageView!! on type 78 needs bindViews to have run first.
     */
    private fun bindPreview() {
        val type = viewModel.actionData.type
        when (type) {
            // Type 30 shows the preview container with the form name and its long intro text.
            30 -> {
                statusTextView?.text = BinderActionUtil.getTypeName2(type, null)
                statusImageView?.setImageResource(BinderActionUtil.getTypeIconRes(type))
                previewContainer?.visibility = View.VISIBLE
                previewTitleView?.text = getString(R.string.form_name)
                previewSubtitleView?.text = getString(R.string.uo_intro_fillform_long)
            }
            // Type 50 also reveals previewTextView, whose click opens the form preview.
            50 -> {
                statusTextView?.text = getString(R.string.generic_form)
                statusImageView?.setImageResource(R.drawable.ic_post_form)
                previewContainer?.visibility = View.VISIBLE
                previewTitleView?.text = getString(R.string.form_message)
                previewSubtitleView?.text = getString(R.string.select_followers_to_complete_this_form)
                previewTextView.visibility = View.VISIBLE
            }
            78 -> {
                // With a temp binder and a token other than "Jumio", show the transaction's own title and icon
                if (viewModel.hasTempBinder() && viewModel.tempViewTokenValue != "Jumio") {
                    // A temp binder here must hold a Transaction, and statusImageView must
                    // already be bound, or this throws.
                    val txn = viewModel.tempBaseObject as Transaction
                    statusTextView?.text = BinderActionUtil.getTransactionTypeName(txn)
                    EntityIcons.loadIcon(requireContext(), txn, statusImageView!!, IconType.ACTION_ICON)
                } else {
                    statusTextView?.text = BinderActionUtil.getTypeName2(type, viewModel.tempViewTokenValue)
                    statusImageView?.setImageResource(BinderActionUtil.getTypeIconRes(type, viewModel.tempViewTokenValue))
                }
            }
            // Type 200 uses a fixed label and icon instead of the BinderActionUtil lookup.
            200 -> {
                statusTextView?.text = getString(R.string.entity_payment_request)
                statusImageView?.setImageResource(R.drawable.ic_paymentrequest)
            }
            else -> {
                // Every other type asks BinderActionUtil for its name and icon, passing the temp
                // view token.
                statusTextView?.text = BinderActionUtil.getTypeName2(type, viewModel.tempViewTokenValue)
                statusImageView?.setImageResource(BinderActionUtil.getTypeIconRes(type, viewModel.tempViewTokenValue))
            }
        }

        // Due Date
        val days = viewModel.actionData.dueDate
        // A dueDate of 0 or less hides the row, and nothing below changes its text.
        dueDateView?.visibility = if (days > 0) View.VISIBLE else View.GONE

        if (days > 0) {
            // When the workflow can be committed, the value is formatted as an elapsed duration
            // inside the "due in" string and kept in the secondary color.
            if (viewModel.canCommitWorkflow()) {
                dueDateView?.let {
                    it.setTextColor(MaterialColors.getColor(it, R.attr.secondaryTextColor))
                    val ms = RelativeDateFormatter.formatElapsedDuration(
                        context,
                        days
                    )
                    it.text =
                        requireContext().resources.getString(R.string.uo_due_in_x, ms)
                }
            } else {
                // Otherwise it is shown as a relative label. Because it is compared with
                // System.currentTimeMillis, it is treated as an epoch time, and a value earlier
                // than now is colored as an error, the same as today.
                dueDateView?.let {
                    val date = RelativeDateFormatter.formatRelativeLabel(
                        context,
                        days,
                        false
                    )
                    it.text = date
                }
                if (RelativeDateFormatter.isToday(days)) {
                    dueDateView?.let { it.setTextColor(MaterialColors.getColor(it, R.attr.errorTextColor)) }
                } else {
                    if (days < System.currentTimeMillis()) {
                        dueDateView?.let { it.setTextColor(MaterialColors.getColor(it, R.attr.errorTextColor)) }
                    } else {
                        dueDateView?.let { it.setTextColor(MaterialColors.getColor(it, R.attr.secondaryTextColor)) }
                    }
                }
            }
        }

        // Title
        titleView?.text = viewModel.actionData.title

        // Description
        descriptionView?.setText(viewModel.actionData.description)
        descriptionView?.visibility = if (TextUtils.isEmpty(viewModel.actionData.description)) {
            View.GONE
        } else {
            View.VISIBLE
        }

        titleView?.text = viewModel.actionData.title
        // Pending files only decide whether the attachments area shows; the list itself is held by
        // the adapter.
        showAttachments(viewModel.pendingFiles)

        bindSteps()
    }

    /**
     * Forwards a long press to the given view, which is the fragment's root as bindViews passes
     * it, and always consumes the event; extra is ignored.
     */
    private fun onItemLongClick(`object`: View?, extra: Any?): Boolean {
        `object`?.performLongClick()
        return true
    }

    /**
     * Works only for a TransactionViewModel and does nothing otherwise. It uses the temp object
     * when there is a temp binder, else the secondary object; the !! and the cast throw when that
     * object is null or not a Transaction.
     */
    private fun openFormPreview(v: View?) {
        if (viewModel is TransactionViewModel) {
            val txnVM = viewModel as TransactionViewModel
            val txn = (if (txnVM.hasTempBinder()) txnVM.tempBaseObject else txnVM.secondaryObject)!! as Transaction
            val intent = FormActivity.createIntent(
                requireContext(),
                FormViewType.FORM_PREVIEW,
                "",
                txn,
                null,
                false,
                0
            )
            startActivity(intent)
        }
    }

    /**
     * Needs a MeetRequestViewModel and throws on the cast otherwise; bindViews wires it only for
     * type 40. For an owner BoardCollaborator the assignee list carries the group id, and for
     * everyone else the user id.
     */
    private fun openParticipants(v: View?) {
        val intent = MeetRequestParticipantActivity.createIntent(
            requireContext(),
            (viewModel as MeetRequestViewModel).inputData.participants.orEmpty().toList(),
            (viewModel as MeetRequestViewModel).inputData.host?.userId,
            (viewModel as MeetRequestViewModel).inputData.assigneeList?.map { user -> if ((user is BoardCollaborator) && user.isOwner()) user.groupId else user.userId }
        )
        startActivity(intent)
    }

    /**
     * Sends the button tap through onOptionsItemSelected so that the menu item and its action view
     * share one commit path. sendMenuItem is set before the button exists, since the button is its
     * action view.
     */
    private fun triggerSend(v: View?) {
        // Invoke menu item selection handler
        onOptionsItemSelected(sendMenuItem!!)
    }

    /**
     * Builds the step list, redraws the step blocks and shows buttons for the first step.
     */
    private fun bindSteps() {
        // Type 200 gets a single step with a mark-done action
        val steps = if (viewModel.actionData.type == 200) {
            // The synthetic step has order 1, takes its assignee from the first attachment when
            // there is one, and has one branded mark-done action. The cast throws if that
            // attachment is not a StepWrapper.
            val step = StepTemplate().apply {
                orderNum = 1
                if (viewModel.attachments.isNotEmpty()) {
                    assignee = (viewModel.attachments[0] as StepWrapper).assignee
                }
                actions = arrayListOf(
                    Transaction.Action(
                        "1",
                        "branding",
                        getString(R.string.uo_step_action_mark_done),
                        "",
                        "",
                        false,
                        false,
                        false,
                        "ACTION_TYPE_TODO_MARK_COMPLETED"
                    )
                )
            }
            arrayListOf(step)
        } else viewModel.actionData.steps

        stepsContainer?.removeAllViews()
        // File requests split their steps into two blocks. The upload block holds steps with any
        // upload action, and when hasReviewers is true the review block holds steps with any other
        // action, so a step with both kinds appears in both blocks.
        if (viewModel is FileRequestViewModel) {
            steps?.filter { step -> step.actions.any { it.actionType == "ACTION_TYPE_UPLOAD" } }?.let {
                addStepViews(it, AssigneeType.UPLOADER)
            }
            if ((viewModel as FileRequestViewModel).hasReviewers) {
                steps?.filter { step -> step.actions.any { it.actionType != "ACTION_TYPE_UPLOAD" } }?.let {
                    addStepViews(it, AssigneeType.REVIEWER)
                }
            }
        } else {
            steps?.let { addStepViews(it, AssigneeType.NORMAL) }
        }

        // Buttons come from the first step of the list chosen above, so type 200 always uses its
        // synthetic step.
        if (!steps.isNullOrEmpty()) {
            showButtons(steps[0])
        }
    }

    /**
     * Rebuilds the button row for one step. It starts hidden and empty, so a call that returns
     * early leaves no stale buttons.
     */
    private fun showButtons(step: StepTemplate) {
        actionButtonsLayout?.visibility = View.GONE
        actionButtonsContainer?.removeAllViews()
        val allSteps = viewModel.actionData.steps
        // Hidden when every step of actionData is a CC step; a to-do (type 200) has none there,
        // its one step being built in bindSteps, so its buttons show.
        val hideButtons = allSteps.isNotEmpty() && allSteps.all { step: StepTemplate -> step.type != 0 }
        Log.d("ActionPreviewFragment", "showButtons: isAllDocusignCCStep = $hideButtons")
        val actions = step.actions
        if (actions.isNullOrEmpty() || hideButtons) {
            actionButtonsLayout?.visibility = View.GONE
            return
        }
        actionButtonsLayout?.visibility = View.VISIBLE
        // Decided before declines are skipped: [CONFIRM, DECLINE] is laid out horizontally with a
        // single button.
        val horizontal = actions.size <= 2
        (actionButtonsContainer)?.orientation =
            if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        // add buttons
        for (action in actions) {
            // No decline button
            if (action.actionType == "ACTION_TYPE_DECLINE") continue
            // Actions styled "branding" use the dark button layout; all other styles use the plain
            // one.
            val layout = if (TextUtils.equals(
                    action.style,
                    "branding"
                )
            ) R.layout.uo_button_status_dark else R.layout.uo_button_status
            val v = LayoutInflater.from(requireContext()).inflate(layout, null, false)
            val button = v.findViewById<Button>(R.id.button)!!
            val padding = UiUtils.dpToPx(AppContext.getAppContext(), 8f)
            // Horizontal buttons get width 0 and weight 1, so they split the row equally with 8dp
            // side margins. Vertical buttons fill the width with 8dp on all sides.
            val params = if (horizontal) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(
                    padding,
                    0,
                    padding,
                    0
                )
            } else LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(padding, padding, padding, padding)
            }

            button.setLayoutParams(params)
            // Every button is added disabled, so a preview can never trigger a step action; the
            // tag keeps the action with its view.
            button.isEnabled = false
            button.tag = action

            // Action label
            var finish = true
            // finish stays true only when a known action type sets the label. An unknown type uses
            // displayName when it is not empty, otherwise it keeps the layout's default text.
            when (action.actionType) {
                "ACTION_TYPE_CONFIRM" ->
                    button.setText(R.string.uo_step_action_confirm)
                "ACTION_TYPE_DONE", "ACTION_TYPE_TODO_MARK_COMPLETED" ->
                    button.setText(R.string.uo_step_action_mark_done)
                "ACTION_TYPE_UPLOAD" ->
                    button.setText(R.string.upload)
                "ACTION_TYPE_SIGN" ->
                    button.setText(R.string.uo_step_action_sign)
                "ACTION_TYPE_DECLINE" ->
                    button.setText(R.string.uo_decline)
                "ACTION_TYPE_APPROVE" ->
                    button.setText(R.string.approve)
                "ACTION_TYPE_REOPEN" ->
                    button.setText(R.string.reopen)
                "ACTION_TYPE_FILL_FORM" ->
                    button.setText(R.string.fill_form)
                "ACTION_TYPE_START_VERIFICATION" ->
                    button.setText(R.string.uo_start_verification)
                "ACTION_TYPE_ACKNOWLEDGE" -> {
                    // Needs an AcknowledgementViewModel, or the cast throws; the local name hides
                    // the field inside this branch.
                    val viewModel = viewModel as AcknowledgementViewModel
                    if (viewModel.isAcknowledgeNeeded && viewModel.hasValidAttachments()) {
                        button.setText(R.string.confirm_and_upload)
                    } else {
                        button.setText(R.string.acknowledge)
                    }
                }
                else -> finish = false
            }
            if (!finish && !TextUtils.isEmpty(action.displayName)) {
                button.text = action.displayName
            }
            // Add button
            actionButtonsContainer?.addView(v)
            // After an upload button, a disabled 'More' button is added when actionData holds more
            // than one step and nothing is pending upload. Its right margin is 4dp.
            if (action.actionType == "ACTION_TYPE_UPLOAD" && viewModel.actionData.steps.size > 1 && viewModel.pendingFiles.isEmpty() ) {
                var v = LayoutInflater.from(requireContext()).inflate(R.layout.uo_button_status_text, null, false)
                val more = v.findViewById<Button?>(R.id.btn_action_more)
                more?.let {
                    val params = (LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                        setMargins(0, 0, UiUtils.dpToPx(requireContext(), 4f), 0)
                    }
                    it.setLayoutParams(params)
                    it.isEnabled = false
                }
                // Add 'More' button
                actionButtonsContainer?.addView(v)
            }
        }
        (actionButtonsContainer)?.visibility = View.VISIBLE
    }

    /** Sets sendEnabledValue and turns the send button on or off at once. */
    fun setSendEnabled(enabled: Boolean) {
        // The value is kept because onCreateOptionsMenu reapplies it whenever the menu is rebuilt,
        // for example after a failed commit invalidates it.
        sendEnabledValue = enabled
        updateSendMenu(enabled)
    }

    /** showProgress, as the preview screens call it. */
    fun showLoading() = showProgress()

    /** hideProgress, as the preview screens call it. */
    fun hideLoading() = hideProgress()

    /**
     * Changes the action view, not the menu item, and does nothing until the menu exists or while
     * the item has no action view. During COMMITTING the action view is the progress layout, so a
     * call then affects that layout.
     */
    private fun updateSendMenu(enabled: Boolean) {
        Log.d("ActionPreviewFragment", "updateSendMenu: enabled=$enabled")
        sendMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Finds every view of the preview layout and sets up the description, the attachments list
     * and, for type 40, the meet-request section. Lines using !! throw if the layout lacks that
     * id.
     */
    open fun bindViews(itemView: View) {
        attachmentsLayout = itemView.findViewById<LinearLayout>(R.id.layoutAttachment)
        dueDateView = itemView.findViewById<TextView>(R.id.tvDueDate)
        stepsContainer = itemView.findViewById<LinearLayout>(R.id.actionContainer)
        titleView = itemView.findViewById<TextView>(R.id.tvTitle)
        descriptionView = itemView.findViewById<FlexibleRichTextView>(R.id.tvDescription)
        // Description images are clickable and the content width is the screen width minus 32dp;
        // both long-click paths forward to onItemLongClick with the root view, and the other
        // callbacks do nothing.
        descriptionView?.let {
            it.setImgClickable(true)
            it.setTextColor(MaterialColors.getColor(it, R.attr.primaryTextColor))
            it.setContentWidth(UiUtils.getScreenSize(requireContext()).width.toInt() - UiUtils.dpToPx(it.context, 32f))
            it.setOnViewClickListener(object: FlexibleRichTextView.OnViewClickListener {
                override fun onAttachmentClick(attachment: RichTextItem) {
                }

                override fun onViewLongClick(v: View): Boolean {
                    return onItemLongClick(itemView, v)
                }

                override fun onContentClick(v: View) {
                }

                override fun onViewClick(v: View) {
                }

                override fun onImageClick(imageView: ImageView) {
                }
            })
            it.setOnLongClickListener { v -> onItemLongClick(itemView, v)}
        }
        actionButtonsLayout = itemView.findViewById<LinearLayout>(R.id.buttonLayout)
        actionButtonsContainer = itemView.findViewById<LinearLayout>(R.id.buttonContainer)
        processingView = itemView.findViewById<ProcessingView>(R.id.processingView)
        previewTextView = itemView.findViewById<TextView>(R.id.tv_preview_form)!!
        previewTextView.setOnClickListener { v -> openFormPreview(v) }
        statusTextView = itemView.findViewById<TextView>(R.id.tvStatus)
        statusImageView = itemView.findViewById<ImageView>(R.id.ivType)
        previewContainer = itemView.findViewById<View>(R.id.action_preview_container)
        previewTitleView = itemView.findViewById<TextView>(R.id.action_preview_text)
        previewSubtitleView = itemView.findViewById<TextView>(R.id.action_preview_sub_text)
        attachmentsRecyclerView = itemView.findViewById<RecyclerView>(R.id.rv_attachments)!!
        attachmentsRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        // The adapter gets the view model and this fragment as its file listener, so file
        // callbacks arrive in onFileRemove.
        attachmentsAdapter = AttachmentsAdapter(requireContext(), viewModel, false, this)
        attachmentsRecyclerView.adapter = attachmentsAdapter
        customLayoutStub = itemView.findViewById<ViewStub>(R.id.custom_layout)!!
        // Meet request: time slots and participants
        if (viewModel.actionData.type == 40) {
            // A ViewStub can be inflated only once, so this must run only once per view; bindViews
            // runs once in each onViewCreated.
            customLayoutStub.layoutResource = R.layout.uo_fillform_in_message
            customLayoutStub.inflate()
            val datePicker = itemView.findViewById<MrDatePickerView>(R.id.datePickerView)
            datePicker.setFragmentManager(childFragmentManager)
            datePicker.setAvailabilities((viewModel as MeetRequestViewModel).timeSlots)
            // Time slots are shown but cannot be picked. With an email invitee, the empty-slot
            // text says that slots come after roles are assigned.
            datePicker.setSelectable(false)
            if ((viewModel as MeetRequestViewModel).hasEmailInvitee) {
                datePicker.setNoSlotsText(getString(R.string.After_the_roles_are_assigned_))
            }
            val tvTitle = itemView.findViewById<TextView>(R.id.tvMeetTitle)!!
            val tvParticipants = itemView.findViewById<TextView>(R.id.tvParticipants)!!
            val ivParticipants = itemView.findViewById<MXCoverView>(R.id.ivParticipants)
            tvTitle.text = getString(R.string.fillform_in_meet_request, (viewModel as MeetRequestViewModel).inputData.duration)
            val participants = (viewModel as MeetRequestViewModel).inputData.participants.orEmpty().size
            tvParticipants.text = AppContext.getQuantityString(R.plurals.participants_count, participants, participants)
            val users: MutableList<User?> = ArrayList()
            for (contact in (viewModel as MeetRequestViewModel).inputData.participants.orEmpty()) {
                // A participant whose item is not a User adds an empty User, so the cover count
                // matches the participant count.
                val user = if (contact.item is User) contact.item as User else User()
                users.add(user)
            }
            CoverLoader.loadMemberCovers(ivParticipants, users)
            itemView.findViewById<View>(R.id.participantsLayout)!!
                .setOnClickListener { v: View? -> openParticipants(v) }
        }
    }

    /**
     * Only emptiness of the list matters: the area shows when the given list or
     * viewModel.uploadedFiles has entries, and is hidden when both are empty.
     */
    open fun showAttachments(attachments: List<FileInfo>) {
        attachmentsLayout!!.visibility = if (attachments.isNotEmpty() || viewModel.uploadedFiles.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Looks up the uploaded file by the item's uuid and hands the result to
     * FileInfoViewHolder.openFile.
     */
    override fun onFileRemove(fileInfo: FileInfo) {
        val file = viewModel.uploadedFiles[fileInfo.uuid]
        FileInfoViewHolder.openFile(requireContext(), file)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so that rebuilding after invalidateOptionsMenu does not stack duplicate
        // items.
        menu.clear()

        // Inflate our menu
        inflater.inflate(R.menu.uo_menu_step_preview, menu)

        // Setup 'send' menu item
        sendMenuItem = menu.findItem(R.id.item_send)
        if (sendMenuItem != null) {
            // The label is Add when a pending step exists; otherwise it is Save with a temp binder
            // and Send without one.
            val btn = MenuButton(requireContext())
            if (viewModel.pendingStep != null) {
                btn.setText(getString(R.string.Add))
            } else {
                btn.setText(getString(if (viewModel.hasTempBinder()) R.string.Save else R.string.Send))
            }

            // Set on click listener to trigger send
            btn.setOnClickListener { v: View? -> triggerSend(v) }
            // The button replaces the item's default view, so taps reach triggerSend instead of
            // the normal item selection.
            sendMenuItem!!.actionView = btn
        }

        // Call this to update visual state of send button
        updateSendMenu(sendEnabledValue)

        // Finally let super add other items
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.uo_action_step_preview, container, false)
    }

    /**
     * Only the send item commits. When checkEditingStatus reports that it handled the tap, commit
     * is skipped, and its callback may finish the activity. The super result is returned in every
     * case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_send) {
            // Check editing status
            var handled = BinderActionUtil.checkEditingStatus(requireContext(), viewModel) {
                requireActivity().finish()
            }
            Log.d("ActionPreviewFragment", "onOptionsItemSelected: handled=$handled")
            if (!handled) {
                viewModel.commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Observers are registered before any binding. bindViews must come before bindPreview, because
     * bindPreview uses the lateinit and bound views that bindViews sets.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // We have an options menu
        setHasOptionsMenu(true)

        //  Call super too
        super.onViewCreated(view, savedInstanceState)

        // Observe on commit result event
        viewModel.commitState.observe(getViewLifecycleOwner()
        ) { status ->
            when (status) {
                // Swapping in the progress layout removes the send button, so it cannot be tapped
                // again while the commit runs.
                ActionStatus.COMMITTING ->
                    // Show progress in menu action view
                    sendMenuItem?.setActionView(R.layout.uo_menu_progress)
                // Payload 213 is posted only when a base object exists, Payload 234 is always
                // posted, and then the activity finishes.
                ActionStatus.COMMITTED -> {
                    // Post commit events
                    if (viewModel.baseObject != null) EventBus.getDefault().post(Payload(
                        this@ActionPreviewFragment, 213)
                    )

                    EventBus.getDefault().post(
                        Payload(
                            this@ActionPreviewFragment, 234
                        )
                    )

                    // Finish activity
                    requireActivity().finish()
                }
                // Invalidating reruns onCreateOptionsMenu, which puts back the MenuButton and
                // reapplies sendEnabledValue.
                ActionStatus.FAILED ->
                    // Invalidate the menu so the send button is shown again
                    getHostActivity()?.invalidateOptionsMenu()
                else -> Log.d("ActionPreviewFragment", "onViewCreated: unknown status!")
            }
        }

        // Observe commit file error
        viewModel.fileErrorEvents.observe(getViewLifecycleOwner()
        ) { event ->
            showCommitErrorDialog(event, requireContext(), viewModel) {
                requireActivity().finish()
            }
        }

        // Bind views
        bindViews(view)
        bindPreview()
    }

    /**
     * Factory methods for the preview fragment.
     */
    companion object {

        /**
         * Always builds a plain ActionPreviewFragment and assigns the view model before the
         * fragment is attached; T only limits the argument to ActionViewModel subtypes.
         */
        inline fun <reified T: ActionViewModel<*>> create(viewModel: T): Fragment {
            val fragment = ActionPreviewFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
