/*
 * Shows a single form (a Transaction) inside a FormFragment in one of four modes, chosen by an
 * intent extra, and sets up the toolbar's title, subtitle and menu to suit that mode. Callers
 * build the intent with createIntent, which copies the Transaction and an optional WorkflowStep
 * into Parcels-wrapped value objects. onCreate unwraps the form into FormViewModel before it
 * branches on the mode, so the response subtitle can read its steps. From onCreate to onDestroy
 * the activity listens on the EventBus and closes itself when certain payload codes concern this
 * same form or step. In template preview, the Use button opens NewActionActivity either as a flow
 * step or for a destination binder, depending on whether a current step was passed.
 */
package com.belrazo.binder.ui.form

import share.ShareTask.Callback as ActionListener
import share.ShareTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.media2.BinderActionUtil
import app.media2.ChatPermissions
import app.media2.DisplayNames
import app.model.Payload
import app.model2.Board
import app.model2.Transaction
import app.model2.WorkflowStep
import app.page.BaseActivity
import app.res.R
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import org.parceler.Parcels
import app.dialog.AlertDialogBuilder

class FormActivity : BaseActivity(), ActionListener {

    private lateinit var viewModel: FormViewModel

    /**
     * This is read again from the intent on every access, so the view_type extra is required;
     * createIntent always puts it.
     */
    private val viewType: FormViewType
        get() = intent.getSerializableExtra("view_type") as FormViewType

    private val isInFlowTemplate: Boolean
        get() = intent.getBooleanExtra("in_flow_template", false)

    /**
     * After recreation this is taken back from the fragment manager instead of being created
     * again, so refresh still reaches the fragment on screen.
     */
    private var currentFragment: Fragment? = null

    companion object IntentFactory {

        /**
         * newPosition defaults to 100, the same default stepPosition uses when it reads the extra
         * back, so omitting the argument and omitting the extra give the same value.
         */
        fun createIntent(
            context: Context, viewType: FormViewType, destBinderId: String = "", form: Transaction,
            currentStep: WorkflowStep? = null, inFlowTemplate: Boolean = false,
            newPosition: Int = 100
        ): Intent {
            return Intent(context, FormActivity::class.java).apply {
                // An Application context has no task of its own, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                putExtra("view_type", viewType)
                putExtra("dest_binder_id", destBinderId)
                // The Transaction is copied into a BinderTransactionVO so Parcels can wrap it as a
                // Parcelable extra; onCreate turns it back into a Transaction.
                val binderTransactionVO = BinderTransactionVO().apply {
                    copyFrom(form)
                }
                putExtra("action_obj", Parcels.wrap(binderTransactionVO))
                putExtra("in_flow_template", inFlowTemplate)
                // current_step is put only when a step is given; performUse relies on its absence
                // to pick the regular conversation path.
                if (currentStep != null) {
                    val stepVO = WorkflowStepVO().apply {
                        copyFrom(currentStep)
                    }
                    putExtra("current_step", Parcels.wrap(stepVO))
                }
                putExtra("step_position", newPosition)
            }
        }

    }

    /**
     * Required by the ShareTask callback interface; this screen does nothing when annotation mode
     * changes.
     */
    override fun onAnnotationModeChanged(withAnnotation: Boolean) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_form)
        EventBus.getDefault().register(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The fragment manager restores the fragment after a configuration change, so a new one is
        // added only when none exists; adding it every time would stack duplicates in the
        // container.
        currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment == null) {
            currentFragment = FormFragment.newInstance()
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, currentFragment!!).commit()
        }

        // viewModel
        viewModel = ViewModelProvider(this).get(FormViewModel::class.java)
        (Parcels.unwrap(actionObj) as BinderTransactionVO?)?.let {
            // If action_obj is missing or unwraps to null, initForm is skipped and the view model
            // keeps whatever form it already holds.
            val form = it.toBinderTransaction()
            viewModel.initForm(form)
        }
        // Mode and template flag are stored in the view model only after the form is set, and the
        // branch below reads the mode back from there.
        viewModel.viewType = viewType
        viewModel.templatePreview = isInFlowTemplate
        when (viewModel.viewType) {
            FormViewType.TEMPLATE_PREVIEW -> {
                initTemplatePreview(toolbar)
            }

            FormViewType.FORM_PREVIEW -> {
                initFormView(toolbar, R.string.form_preview_title, shareVisible = false)
            }

            FormViewType.FORM_FILLING -> {
                initFormView(toolbar, R.string.form_filling_title, shareVisible = false)
            }

            // Response mode is the only branch where sharing can be visible, and the export
            // permission on the form's binder decides it.
            FormViewType.RESPONSE -> {
                val board = Board(viewModel.form.binderId)
                val chatPermissions = ChatPermissions(board, false)
                val title = R.string.form_response_title
                // With no steps the subtitle is empty. Otherwise it names the assignee of the
                // first step with status 20, and adds the myself suffix only when that assignee is
                // the current user; when no step matches, assignee is null and no suffix is added.
                val subTitle = if (viewModel.form.steps.isNotEmpty()) {
                    val step = viewModel.form.steps.firstOrNull { it.status == 20 }
                    val assignee = step?.assignee
                    DisplayNames.contactDisplayName(assignee).let { name ->
                        getString(
                            R.string.assignee_format,
                            if (assignee != null && assignee.isMyself2) "$name ${getString(R.string.myself_suffix)}" else name
                        )
                    }
                } else ""
                initFormView(toolbar, title, subTitle, chatPermissions.canExport())
            }
        }
    }

    /**
     * Unregisters before super.onDestroy so the bus never holds a destroyed activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * For codes 227, 224 and 223 the target is cast to the type that code carries and compared
     * with this screen's form or workflow step. On a match a dialog is shown, and its callback
     * posts Payload(222) and then finishes. Code 213 finishes at once, whatever the target.
     */
    @Subscribe
    fun onSubscribeEvent(payload: Payload) {
        when (payload.code) {
            227 -> {
                val action = payload.target as Transaction
                if (action == viewModel.form) {
                    BinderActionUtil.showErrorDialog(this) {
                        EventBus.getDefault().post(Payload(222))
                        finish()
                    }
                }
            }

            224 -> {
                val step = payload.target as WorkflowStep
                if (step == viewModel.form.workflowStep) {
                    BinderActionUtil.showSetupAlert(this) {
                        EventBus.getDefault().post(Payload(222))
                        finish()
                    }
                }
            }

            213 -> {
                Log.d("FormActivity", "onSubscribeEvent: ACTION_EVENT_CLOSE_CONTENT_LIBRARY")
                finish()
            }

            223 -> {
                val action = payload.target as Transaction
                if (action == viewModel.form) {
                    BinderActionUtil.showActionDeletedAlert(this, R.string.action_deleted_message) {
                        EventBus.getDefault().post(Payload(222))
                        finish()
                    }
                }
            }
        }
    }

    /**
     * The menu returns true for refresh and share and false for any other item, so unhandled items
     * pass on to default handling.
     */
    private fun initFormView(
        toolbar: MaterialToolbar,
        titleId: Int,
        subTitle: String = "",
        shareVisible: Boolean = true
    ) {
        Log.d("FormActivity", "initFormView: ")
        toolbar.title = getString(titleId)
        toolbar.subtitle = subTitle
        menuInflater.inflate(R.menu.menu_form, toolbar.menu)
        toolbar.menu.findItem(R.id.menu_share).isVisible = shareVisible
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_refresh -> {
                    performRefresh()
                }

                R.id.menu_share -> {
                    performShare()
                }

                else -> {
                    Log.d("FormActivity", "initFormView: unknown menu!")
                    return@setOnMenuItemClickListener false
                }
            }
            return@setOnMenuItemClickListener true
        }
    }

    /**
     * The Use item gets a MenuButton as its action view, so it shows as a button whose click goes
     * straight to performUse rather than through a menu click listener.
     */
    private fun initTemplatePreview(toolbar: MaterialToolbar) {
        Log.d("FormActivity", "initTemplatePreview: ")
        toolbar.title = getString(R.string.form_preview_title)
        toolbar.subtitle = ""
        menuInflater.inflate(R.menu.menu_template_preview, toolbar.menu)
        val menuItem = toolbar.menu.findItem(R.id.menu_use)
        val btnUse = MenuButton(this).apply {
            setText(getString(R.string.Use))
            setOnClickListener {
                performUse()
            }
        }
        menuItem.actionView = btnUse
        toolbar.setNavigationIcon(R.drawable.ic_navigation)
    }

    private fun performRefresh() {
        Log.d("FormActivity", "performRefresh: ")
        // Refresh only reaches the fragment when it is a FormFragment; otherwise the tap does
        // nothing.
        if (currentFragment is FormFragment) {
            (currentFragment as FormFragment).reload()
        }
    }

    /**
     * On success the PDF goes to ShareTask, with this activity as its callback. On failure nothing
     * is shown if the activity is finishing. Otherwise error code 3000 picks the share error texts
     * and any other code the generic failed texts, and Retry calls performShare again from the
     * start.
     */
    private fun performShare() {
        Log.d("FormActivity", "performShare: ")
        viewModel.shareAsPdf(onSuccess = {
            ShareTask(this, it, false, this).execute(null)
        }, onFailure = { errorCode, _ ->
            if (isFinishing) {
                return@shareAsPdf
            }
            AlertDialogBuilder(this).apply {
                if (errorCode == 3000) {
                    title(R.string.share_error_title).message(R.string.share_error_message)
                } else {
                    title(R.string.share_failed_title).message(R.string.share_failed_message)
                }
            }.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.retry) { _, _ ->
                performShare()
            }.showDialog()
        })
    }

    private fun performUse() {
        Log.d("FormActivity", "performUse: ")
        // The presence of the current_step extra, not the mode, decides between adding a flow step
        // and using the template in a regular conversation.
        if (currentStep != null) {
            Log.d("FormActivity", "performUse: add step to flow conversation.")
            val stepVO = Parcels.unwrap(currentStep) as WorkflowStepVO?
            if (stepVO != null) {
                val step = stepVO.toWorkflowStep()
                startActivity(
                    NewActionActivity.createTransactionStepIntent(
                        this, step.objectId, viewModel.form.actionType,
                        step, viewModel.form, stepPosition
                    )
                )
            }
        } else {
            Log.d("FormActivity", "performUse: add to regular conversation.")
            // createIntent defaults destBinderId to an empty string, so with no destination and no
            // step the Use button does nothing.
            if (!TextUtils.isEmpty(destBinderId)) {
                startActivity(
                    NewActionActivity.createTransactionTemplateIntent(
                        this, destBinderId!!, viewModel.form
                    )
                )
            }
        }
    }

    /**
     * From API 33 the typed getter is used. Older releases use the untyped getter, and the
     * is-check turns anything that is not Parcelable into null.
     */
    private val actionObj: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("action_obj", Parcelable::class.java)
        } else {
            // support older than T version
            intent.getParcelableExtra<Parcelable?>("action_obj").let {
                if (it is Parcelable) it else null
            }
        }

    private val currentStep: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("current_step", Parcelable::class.java)
        } else {
            // support older than T version
            intent.getParcelableExtra<Parcelable?>("current_step").let {
                if (it is Parcelable) it else null
            }
        }

    private val destBinderId: String?
        get() = intent.getStringExtra("dest_binder_id")

    /**
     * 100 matches createIntent's default newPosition.
     */
    private val stepPosition: Int
        get() = intent.getIntExtra("step_position", 100)

}
