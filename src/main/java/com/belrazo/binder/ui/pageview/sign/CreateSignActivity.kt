/*
 * Hosts the e-signature creation flow: onCreate reads intent extras, seeds an activity-scoped
 * ESignViewModel with workflow, edit and target-binder state, then adds a SignerSelectionFragment
 * (launch mode 1) or an ActionSummaryFragment as the first fragment. The companion factories build
 * the launching intents, and launchFrom, read from "arg_from", later decides the toolbar icon and
 * what back does. Each back-stack change, and each creation, calls refreshToolbar, which takes the
 * navigation icon from launchFrom and the stack depth and the title from the fragment in the
 * container. Back saves the summary's inputs into the view model first, and closing notifies other
 * screens through EventBus and a local broadcast.
 */
package com.belrazo.binder.ui.pageview.sign

import org.greenrobot.eventbus.EventBus
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import broadcast.BroadcastSender
import com.belrazo.binder.ui.action.CustomFolderNameFragment
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.interactor.AppContext
import app.model.Payload
import app.model2.Board
import app.model2.SignDocument
import app.model2.WorkflowStep
import app.ui.acknowledgement.AdditionalOptionsFragment
import app.page.BaseActivity
import app.page.BaseFragment
import parcel.ParcelUtils
import app.res.R
class CreateSignActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * Both factories put the destination binder id and the file id under the keys that onCreate
     * reads when it builds the ActionSummaryFragment path.
     */
    companion object IntentFactoryHolder {

        /**
         * isFrom is stored as "arg_from", which onCreate reads into launchFrom with a default of
         * 1; bundle is merged last, so a same-named key in it overrides the values put above.
         */
        @JvmStatic
        fun createFromIntent(
            isFrom: Int,
            context: Context,
            realBinderId: String,
            signatureFileId: String,
            bundle: Bundle?
        ): Intent {
            val i = Intent(context, CreateSignActivity::class.java)
            i.putExtra(
                "arg_from",
                isFrom
            )
            i.putExtra(
                "extra_args_content_library_dst_binder_id",
                realBinderId
            )
            i.putExtra(
                "extra_args_content_library_esign_file_id",
                signatureFileId
            )
            if (bundle != null) {
                i.putExtras(bundle)
            }
            return i
        }

        /**
         * No "arg_from" is put here, so unless args carries one the activity falls back to mode 1
         * and opens SignerSelectionFragment, with templateBinderId becoming the signer id and
         * templateFileId the object id.
         */
        @JvmStatic
        fun createTemplateIntent(
            context: Context,
            templateBinderId: String,
            realBinderId: String,
            templateFileId: String,
            args: Bundle
        ): Intent {
            val i = Intent(context, CreateSignActivity::class.java)
            i.putExtra(
                "extra_args_content_library_orginal_binder_id",
                templateBinderId
            )
            i.putExtra(
                "extra_args_content_library_dst_binder_id",
                realBinderId
            )
            i.putExtra(
                "extra_args_content_library_esign_file_id",
                templateFileId
            )
            i.putExtras(args)
            return i
        }
    }

    private lateinit var toolbar: Toolbar
    /**
     * Modes 0 and 2 always show a back arrow and never reach close on back; any other value shows
     * a close icon while the back stack is empty.
     */
    private var launchFrom = 1

    /**
     * Unless the view model is in flow mode, posts a Payload with code 213 on the default
     * EventBus; the local broadcast it then sends is the one ESignActivity finishes on.
     */
    private fun close() {
        if (!viewModel.getFlowMode()) {
            EventBus.getDefault().post(Payload(null, 213))
        }
        BroadcastSender.getInstance(this).sendBroadcast(Intent("action_close_page_from_content_library"))
        finish()
    }

    private fun shouldReopen(): Boolean {
        return intent.getBooleanExtra("esign_action_reopen", false)
    }

    /**
     * Example: launchFrom 1 with count 0 shows the close icon; after one fragment is pushed (count
     * 1), or with launchFrom 0 or 2, the back arrow shows. CustomFolderNameFragment forces the
     * close icon again, and fragments not matched below keep the previous title.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d("CreateSignActivity", "refreshToolbar: count=$count")
        if (launchFrom != 0 && launchFrom != 2 && count <= 0) {
            toolbar.setNavigationIcon(R.drawable.ic_close)
            toolbar.setNavigationContentDescription(getString(R.string.Close))
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_back)
            toolbar.setNavigationContentDescription(getString(R.string.Back))
        }

        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        when(current) {
            is ActionSummaryFragment ->{
                toolbar.title = getString(if (viewModel.getBinderMode()) R.string.binder_mode_sign_title else R.string.sign_title)
            }
            is SignerSelectionFragment -> {
                toolbar.title = getString(R.string.signer_selection_title)
            }
            is AdditionalOptionsFragment -> {
                toolbar.title = getString(R.string.Additional_options).capitalizeWords()
            }
            is CustomFolderNameFragment -> {
                toolbar.setNavigationIcon(R.drawable.ic_close)
                toolbar.title = getString(R.string.Folder).capitalizeWords()
            }
            is ESignPreviewDetailFragment -> {
                // Flow mode is checked before binder mode, so a flow-mode preview always gets the
                // add-step title.
                toolbar.title = if (viewModel.getFlowMode()) {
                    getString(R.string.preview_and_add_step).capitalizeWords()
                } else if (viewModel.getBinderMode()) {
                    getString(R.string.binder_mode_preview_title)
                } else {
                    getString(R.string.preview_title)
                }
            }
        }

    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    /**
     * Saving and committing before the pop keeps edits made on the summary screen in the view
     * model after it leaves the container.
     */
    override fun onBackPressed() {
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (current is ActionSummaryFragment) {
            current.saveInputs()
            // viewModel is assigned in onCreate, on recreation too.
            if(::viewModel.isInitialized){
                viewModel.commitChanges()
            }
        }
        // At the bottom of the stack, mode 2 sets session eventMode 4 and other non-zero modes
        // call close; mode 0 sets eventMode 1 at any depth. With mode 1 and a non-empty stack
        // nothing extra runs before super pops the fragment.
        val count = supportFragmentManager.backStackEntryCount
        if (launchFrom != 0 && count <= 0) {
            if (launchFrom == 2 || count > 0) {
                AppContext.getSession().eventMode = 4
            } else {
                close()
            }
        } else {
            if (launchFrom == 0) {
                AppContext.getSession().eventMode = 1
            }
        }
        super.onBackPressed()
    }

    /**
     * Obtained through ViewModelProvider on this activity in both onCreate branches, so a
     * recreated activity gets back the instance that held the seeded state.
     */
    private lateinit var viewModel: ESignViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_sign)
        val from = intent
        var workflowStepVo: WorkflowStepVO? = null
        if (from != null) {
            launchFrom = from.getIntExtra(
                "arg_from",
                1
            )
        }
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        super.setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        // The toolbar navigation click goes through onBackPressed so it follows the same save,
        // event-mode and close rules as the system back.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // State seeding and the first fragment run only on a fresh start; after recreation the
        // fragment manager restores the fragments and the view model keeps its state, so only the
        // toolbar and the listener are set up again.
        if (savedInstanceState == null) {
            viewModel = ViewModelProvider(this).get(ESignViewModel::class.java)
            val sequentialWorkflowId = intent.getStringExtra("work_flow_binder_id_for_skip_sequential_order")
            // For a sequential-order skip the workflow is that binder's last workflow; with a step
            // id too, the step is cached and enableNotify copies whether it runs in parallel with
            // the previous step.
            if (sequentialWorkflowId!=null) {
                viewModel.workflow = Board(sequentialWorkflowId).lastWorkflow
                val sequentialStepId = intent.getStringExtra("work_flow_step_id_for_skip_sequential_order")
                if (sequentialStepId!=null) {
                    val workflowStep = WorkflowStep(sequentialWorkflowId, sequentialStepId)
                    viewModel.cachedWorkflowStep = workflowStep
                    val cachedStep = viewModel.cachedWorkflowStep
                    viewModel.enableNotify = cachedStep!!.isParallelWithPrev
                }

            }

            val orgBinderId = intent.getStringExtra("edit_org_binder_id")
            val orgSignatureId = intent.getStringExtra("edit_org_signature_id")
            // The original signature is kept as tempBaseObject only when both its binder id and
            // signature id are present.
            if (orgBinderId != null && orgSignatureId != null) {
                val baseObject = SignDocument()
                baseObject.objectId = orgBinderId
                baseObject.id = orgSignatureId
                viewModel.tempBaseObject = baseObject
            }

            val isEdit = intent.getBooleanExtra("e_sign_is_edit", false)
            // Binder mode selects the binder-mode titles for the summary and preview screens.
            viewModel.setBinderMode(isEdit)
            // Get the WorkflowStepVO object from the intent
            val bundle = intent.extras
            val wrapped = if (bundle != null) {
                // The typed getParcelable exists from Android 13 (TIRAMISU); older versions use
                // the deprecated untyped call. wrapped is null when there are no extras or no such
                // key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable("WorkflowStepVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    bundle.getParcelable<Parcelable?>("WorkflowStepVO")
                }
            } else null

            workflowStepVo = ParcelUtils.unwrap(wrapped)
            // A step VO switches on flow mode, which changes the preview title and skips the
            // EventBus post in close; step_position defaults to 100 when absent.
            if (workflowStepVo != null) {
                viewModel.setFlowMode(true)
                viewModel.pendingStep = workflowStepVo.toWorkflowStep()
                val workflowBinderId: String? = viewModel.pendingStep?.objectId
                viewModel.setTargetBinderId(workflowBinderId)
                viewModel.newStepPosition = getIntent().getIntExtra("step_position",100)
                viewModel.onBinderLoadSuccess()
            }
            val workflowBinderId: String? = intent.getStringExtra("workflow_binder_id")
            val mockSignatureId: String? = intent.getStringExtra("mock_signature_id")
            // A non-empty workflow binder id wins over edit mode for setSignatureFile, and its
            // setTargetBinderId call comes after the pending step's, so this id is the last one
            // set.
            if (!TextUtils.isEmpty(workflowBinderId)) {
                viewModel.setTargetBinderId(workflowBinderId)
                viewModel.setSignatureTitle(intent.getStringExtra("workflow_step_id"))
                val sign = SignDocument()
                sign.objectId = workflowBinderId
                sign.id = mockSignatureId
                viewModel.setSignatureFile(sign)
            }
            else if (isEdit) {
                val sign = SignDocument()
                sign.objectId = intent.getStringExtra("edit_org_binder_id")
                sign.id = intent.getStringExtra("edit_org_signature_id")
                viewModel.setSignatureFile(sign)
            }


            val fragment: BaseFragment
            if (launchFrom == 1) {
                // The !! throws if the intent has no extras; intents from createTemplateIntent
                // always carry some.
                fragment = SignerSelectionFragment.newInstance(intent.extras!!)
                viewModel.setContinueAfterSave(true)
                viewModel.setSignerId(intent.getStringExtra("extra_args_content_library_orginal_binder_id"))
                viewModel.setObjectId(intent.getStringExtra("extra_args_content_library_esign_file_id"))
            } else {
                // Other modes build a SignDocument from the destination binder and file ids, copy
                // its name, folder, description and due date into actionData, take reopen from
                // "esign_action_reopen", and target that binder.
                val signatureFileId = intent?.getStringExtra("extra_args_content_library_esign_file_id")
                val binderId = intent?.getStringExtra("extra_args_content_library_dst_binder_id")
                val signatureFile = SignDocument()
                signatureFile.id = (signatureFileId)
                signatureFile.objectId = (binderId)
                viewModel.actionData.title =(signatureFile.name)
                viewModel.actionData.hasCustomFolder =(signatureFile.hasCustomFolder())
                viewModel.actionData.customFolderName = (signatureFile.customFolderName)
                viewModel.actionData.description = (signatureFile.description)
                viewModel.actionData.dueDate = (signatureFile.dueDate)
                viewModel.actionType.reopen = shouldReopen()
                viewModel.setCurrentSignature(signatureFile)
                val board = Board(binderId)
                viewModel.targetBinder = board
                fragment = ActionSummaryFragment.newInstance(binderId)
            }

            supportFragmentManager
                .beginTransaction().add(R.id.fragment_container, fragment)
                .commit()

            // Running the add now makes the fragment findable in the container, so refreshToolbar
            // can set its title at once; the initial add is not on the back stack, so count stays
            // 0.
            supportFragmentManager.executePendingTransactions()
            refreshToolbar()
            supportFragmentManager.addOnBackStackChangedListener(this)
        } else {
            viewModel = ViewModelProvider(this).get(ESignViewModel::class.java)
            refreshToolbar()
            supportFragmentManager.addOnBackStackChangedListener(this)
        }
    }
}
