/*
 * Hosts the screens for creating, editing or reopening an action in a binder, chosen by the
 * integer action type carried in the launching intent. The companion builders pack the destination
 * binder id, the type and optional wrapped step, object and template data into intent extras, and
 * the private getters read those extras back on every access. On first creation, onCreate picks a
 * view model and first fragment for the type, seeds the view model from the extras through
 * initTransactionView or initTodoView, and adds the fragment to the main container. After
 * recreation it looks up the retained view model instead. refreshToolbar then sets the navigation
 * icon and title from the back stack, the view model's state and the fragment in the main
 * container, so the view model must be set before it runs.
 */
package com.belrazo.binder.ui.action

import app.ui.acknowledgement.AcknowledgementViewModel
import app.ui.acknowledgement.NewAcknowledgementFragment
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import approval.ApprovalFragment
import approval.ApprovalViewModel
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.form.NewFormRequestFragment
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.feed.action.FeedHandler
import app.feed.action.HandlerProvider
import app.filerequest.FileRequestViewModel
import app.filerequest.NewFileRequestFragment
import http.ApiService
import integration.IntegrationFragment
import app.integration.IntegrationViewModel
import integration.JumioDetailsFragment
import integration.JumioFragment
import app.integration.JumioViewModel
import jumio.JumioService
import app.media2.MediaUtils
import meetrequest.MeetRequestFragment
import app.meet.MeetRequestViewModel
import app.meet.SchedulerFragment
import app.model2.Entity
import app.model2.Feed
import app.model2.FileItem
import app.model2.Todo
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowStep
import app.page.BaseActivity
import parcel.ParcelUtils
import app.res.R
import app.reminder.AdditionalOptionsFragment
import app.reminder.NewTodoViewModel
import app.reminder.TodoDetailsFragment
import app.transaction.todo.TodoOptionsFragment
import app.transaction.todo.TodoViewModel
import app.transaction.todo.TransactionTodoFragment

/**
 * Implements the back stack listener so that the toolbar and the stacking of containers follow
 * fragment navigation; the listener is registered near the end of onCreate.
 */
class NewActionActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * Both views are bound in onCreate before the first refreshToolbar call and before the back
     * stack listener is registered, so refreshToolbar never reads them unset.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    /**
     * This is set in onCreate: on first creation along with its initial state, and after the
     * activity is recreated from the view model that was kept for this action type.
     */
    private var viewModel: ActionViewModel<out Entity>? = null

    /**
     * Every builder below targets this activity and sets the destination binder id and the action
     * type. The other keys are added only by the builders that need them, and the getters further
     * down fall back to null, false, 0 or 100 for any that are missing.
     */
    companion object {
        private const val TAG = "NewActionActivity"
        private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"
        private const val EXTRA_ACTION_TYPE = "action_type"
        private const val EXTRA_ACTION_HEADER_TITLE = "action_header_title"
        private const val EXTRA_ACTION_OBJ = "action_obj"
        private const val EXTRA_ACTION_TEMPLATE = "action_template"
        private const val EXTRA_ACTION_FILE_ID = "action_file_id"
        private const val EXTRA_ACTION_TITLE = "action_title"
        private const val EXTRA_ACTION_DESCRIPTION = "action_description"
        private const val EXTRA_CURRENT_STEP = "current_step"
        private const val EXTRA_NEW_STEP_POSITION = "new_step_position"
        private const val EXTRA_ACTION_REOPEN = "action_reopen"
        private const val EXTRA_INTEGRATION_SERVICE = "integration_service"

        /**
         * The step is copied into a WorkflowStepVO and wrapped with ParcelUtils so it can travel
         * as a Parcelable; initTransactionView and initTodoView unwrap it into the view model's
         * pending step. The default position of 100 is the same default the newStepPosition getter
         * uses, so leaving it out gives the same result.
         */
        fun createIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int = 100,
            serviceType: Class<out ApiService>? = null
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, actionType)
            val stepVo = WorkflowStepVO()
            stepVo.copyFrom(currentStep)
            intent.putExtra(EXTRA_CURRENT_STEP, ParcelUtils.wrap(stepVo))
            intent.putExtra(EXTRA_NEW_STEP_POSITION, newPosition)
            // The integration service extra is set only when the class is exactly JumioService,
            // since == on Class objects compares identity. Any other class, or null, leaves the
            // extra absent, and onCreate then takes the generic integration branch for type 78.
            if (serviceType == JumioService::class.java) {
                intent.putExtra(EXTRA_INTEGRATION_SERVICE, "Jumio")
            }
            return intent
        }

        /**
         * Builds the step intent without a service class, then takes the integration service from
         * the template's subtype when it is non-null. The template is stored under the template
         * key, so it becomes the view model's baseObject, not its tempBaseObject.
         */
        fun createTransactionStepIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            template: Transaction,
            newPosition: Int
        ): Intent {
            val intent =
                createIntent(context, destBinderId, actionType, currentStep, newPosition)
            val integrationService = template.subtype
            if (integrationService != null) {
                intent.putExtra(EXTRA_INTEGRATION_SERVICE, integrationService)
            }
            val actionTransVo = BinderTransactionVO()
            actionTransVo.copyFrom(template)
            intent.putExtra(
                EXTRA_ACTION_TEMPLATE,
                ParcelUtils.wrap(actionTransVo)
            )
            // TextUtils.isEmpty treats null and "" alike. An empty custom title therefore falls
            // back to the default title; if that is null too, refreshToolbar finds no header and
            // uses the fragment's own default title.
            if (!TextUtils.isEmpty(template.customTitle)) {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, template.customTitle)
            } else {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, template.defaultTitle)
            }
            return intent
        }

        /**
         * The type is fixed at 200. That matches the onCreate branch which uses NewTodoViewModel
         * and initTodoView, the only path that unwraps the template as a BinderTodoVO.
         */
        fun createTodoStepIntent(
            context: Context,
            destBinderId: String,
            currentStep: WorkflowStep,
            template: Todo,
            newPosition: Int
        ): Intent {
            val intent = createIntent(
                context,
                destBinderId,
                200,
                currentStep,
                newPosition
            )
            val todoVo = BinderTodoVO()
            todoVo.copyFrom(template)
            intent.putExtra(EXTRA_ACTION_TEMPLATE, ParcelUtils.wrap(todoVo))
            if (!TextUtils.isEmpty(template.customTitle)) {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, template.customTitle)
            } else {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, template.title)
            }
            return intent
        }

        @JvmStatic
        fun createTodoReopenIntent(
            context: Context,
            destBinderId: String,
            action: Todo,
            isReopen: Boolean
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, 200)
            val todoVo = BinderTodoVO()
            todoVo.copyFrom(action)
            intent.putExtra(EXTRA_ACTION_OBJ, ParcelUtils.wrap(todoVo))
            intent.putExtra(EXTRA_ACTION_TITLE, action.title)
            if (!TextUtils.isEmpty(action.description)) {
                intent.putExtra(EXTRA_ACTION_DESCRIPTION, action.description)
            }
            intent.putExtra(EXTRA_ACTION_HEADER_TITLE, context.getString(R.string.EDIT_TODO))
            intent.putExtra(EXTRA_ACTION_REOPEN, isReopen)
            return intent
        }

        /**
         * The subtype is stored even when null, and getStringExtra then reads back null. Types 10,
         * 20, 30, 50 and 75 get fixed edit strings. Every other type asks the feed handler for its
         * type and subtype to build an edit title from the action.
         */
        @JvmStatic
        fun createTransactionReopenIntent(
            context: Context,
            destBinderId: String,
            action: Transaction,
            isReopen: Boolean
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, action.transactionType)
            val transactionVo = BinderTransactionVO()
            transactionVo.copyFrom(action)
            intent.putExtra(EXTRA_ACTION_OBJ, ParcelUtils.wrap(transactionVo))
            intent.putExtra(EXTRA_INTEGRATION_SERVICE, action.subtype)
            intent.putExtra(EXTRA_ACTION_REOPEN, isReopen)
            val actionTitle = when (action.transactionType) {
                10 ->
                    context.getString(R.string.EDIT_APPROVAL)

                20 ->
                    context.getString(R.string.EDIT_ACKNOWLEDGEMENT)

                30 ->
                    context.getString(R.string.EDIT_FILE_REQUEST)

                50 ->
                    context.getString(R.string.EDIT_NEW_FORM_REQUEST)

                75 ->
                    context.getString(R.string.EDIT_EXTERNAL_TASK)

                else -> FeedHandler.Defaults.createForSubtype(
                    HandlerProvider.forType(action.transactionType),
                    context,
                    action.subtype
                ).withObject(action).editTitle()
            }
            // An empty title leaves the header extra unset, so refreshToolbar falls back to the
            // fragment's default. For example, type 30 stores EDIT_FILE_REQUEST, which
            // NewFileRequestFragment then shows with auto-size off.
            if (actionTitle.isNotEmpty()) {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, actionTitle)
            }
            return intent
        }

        /**
         * Uses type 78 with no step, object or template. Without an app id the integration service
         * is null, so onCreate opens IntegrationFragment and the toolbar title stays empty unless
         * a header is given.
         */
        fun createIntegrationIntent(
            context: Context,
            destBinderId: String,
            appId: String?
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, 78)
            if (!TextUtils.isEmpty(appId)) {
                intent.putExtra(EXTRA_INTEGRATION_SERVICE, appId)
            }
            return intent
        }

        /**
         * Only the binder id and type are set. initTransactionView then finds no temp object,
         * pending step or template, and refreshToolbar shows the close icon on the first page.
         */
        fun createTypedIntent(
            context: Context,
            destBinderId: String,
            transactionType: Int
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, transactionType)
            return intent
        }

        /** The chat's form of createTodoReopenIntent. */
        @JvmStatic
        fun createTodoActionIntent(context: Context, destBinderId: String, action: Todo, isReopen: Boolean): Intent =
            createTodoReopenIntent(context, destBinderId, action, isReopen)

        /** The chat's form of createTransactionReopenIntent. */
        @JvmStatic
        fun createTransactionActionIntent(context: Context, destBinderId: String, action: Transaction, isReopen: Boolean): Intent =
            createTransactionReopenIntent(context, destBinderId, action, isReopen)

        /**
         * Feed types 300, 200 and 201 contribute the file's id and display name when the feed has
         * a file. Type 102 contributes the comment text: as the title when the action type is 200,
         * otherwise as the description. For example, a 102 feed with text "Call back" and action
         * type 10 stores "Call back" under the description key. Other feed types add nothing
         * beyond the binder id and type.
         */
        @JvmStatic
        fun createFeedIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            feed: Feed
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, actionType)
            when (feed.type) {
                300, 200, 201 -> {
                    val file = feed.file
                    if (file != null) {
                        intent.putExtra(EXTRA_ACTION_FILE_ID, file.id)
                        intent.putExtra(EXTRA_ACTION_TITLE, MediaUtils.getDisplayName(file))
                    }
                }

                102 -> {
                    val boardComment = feed.boardComment
                    boardComment?.also {
                        if (!TextUtils.isEmpty(it.text)) {
                            if (actionType == 200) {
                                intent.putExtra(EXTRA_ACTION_TITLE, it.text)
                            } else {
                                intent.putExtra(EXTRA_ACTION_DESCRIPTION, it.text)
                            }
                        }
                    }
                }
                else -> {}
            }
            return intent
        }

        /**
         * Same extras as the file branch of createFeedIntent, except that the file is always
         * present here.
         */
        @JvmStatic
        fun createFileIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            file: FileItem
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, actionType)
            intent.putExtra(EXTRA_ACTION_FILE_ID, file.id)
            intent.putExtra(EXTRA_ACTION_TITLE, MediaUtils.getDisplayName(file))
            return intent
        }

        /**
         * Like createTodoStepIntent but without a step, so there is no pending step and the
         * position falls back to 100.
         */
        fun createTodoTemplateIntent(
            context: Context,
            destBinderId: String,
            action: Todo
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, 200)
            val todoVo = BinderTodoVO()
            todoVo.copyFrom(action)
            intent.putExtra(EXTRA_ACTION_TEMPLATE, ParcelUtils.wrap(todoVo))
            if (!TextUtils.isEmpty(action.customTitle)) {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, action.customTitle)
            } else {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, action.title)
            }
            return intent
        }

        /**
         * The integration service is stored only for type 78. This differs from the reopen
         * builder, which always stores the subtype.
         */
        fun createTransactionTemplateIntent(
            context: Context,
            destBinderId: String,
            action: Transaction
        ): Intent {
            val intent = Intent(
                context,
                NewActionActivity::class.java
            )
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, action.transactionType)
            val transactionVo = BinderTransactionVO()
            transactionVo.copyFrom(action)
            intent.putExtra(EXTRA_ACTION_TEMPLATE, ParcelUtils.wrap(transactionVo))
            if (!TextUtils.isEmpty(action.customTitle)) {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, action.customTitle)
            } else {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, action.defaultTitle)
            }
            if (action.transactionType == 78) {
                intent.putExtra(EXTRA_INTEGRATION_SERVICE, action.subtype)
            }
            return intent
        }
    }

    /**
     * A missing type reads as 0. That matches no onCreate branch, so no fragment is added and
     * viewModel stays null.
     */
    private val actionType: Int
        get() = intent.getIntExtra(EXTRA_ACTION_TYPE, 0)

    /**
     * API 33 and later use the typed overload; older releases use the untyped one. Either way the
     * result is the wrapped Parcelable or null, and it is unwrapped later in initTransactionView
     * or initTodoView.
     */
    private val currentStep: Parcelable?
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_CURRENT_STEP, Parcelable::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>(EXTRA_CURRENT_STEP).takeIf { it is Parcelable }
            }
        }

    private val integrationService: String?
        get() = intent.getStringExtra(EXTRA_INTEGRATION_SERVICE)

    private val newStepPosition: Int
        get() = intent.getIntExtra(EXTRA_NEW_STEP_POSITION, 100)

    private val actionDescription: String?
        get() = intent.getStringExtra(EXTRA_ACTION_DESCRIPTION)

    private val actionTitle: String?
        get() = intent.getStringExtra(EXTRA_ACTION_TITLE)

    private val actionFileId: String?
        get() = intent.getStringExtra(EXTRA_ACTION_FILE_ID)

    private val isReopen: Boolean
        get() =
            intent.getBooleanExtra(EXTRA_ACTION_REOPEN, false)

    private val actionHeaderTitle: String?
        get() {
            return intent.getStringExtra(EXTRA_ACTION_HEADER_TITLE)
        }

    /**
     * Holds the object being reopened. Each init method casts the unwrapped value to its own VO
     * class, so the object's kind must match the action type it was sent with.
     */
    private fun getActionObject(): Parcelable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_ACTION_OBJ, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(EXTRA_ACTION_OBJ).takeIf { it is Parcelable }
        }
    }

    private fun getActionTodoTemplate(): Todo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_ACTION_TEMPLATE, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(EXTRA_ACTION_TEMPLATE)
                .takeIf { it is Parcelable }
        }?.let {
            val obj: BinderTodoVO = ParcelUtils.unwrap(it) as BinderTodoVO
            obj.toBinderTodo()
        }
    }

    /**
     * The transaction counterpart of getActionTodoTemplate. It relies on the transaction builders
     * having stored a BinderTransactionVO under the template key.
     */
    private fun getActionTransactionTemplate(): Transaction? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_ACTION_TEMPLATE, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(EXTRA_ACTION_TEMPLATE)
                .takeIf { it is Parcelable }
        }?.let {
            val obj: BinderTransactionVO = ParcelUtils.unwrap(it) as BinderTransactionVO
            obj.toBinderTransaction()
        }
    }

    /**
     * Runs after every push or pop. The toolbar is refreshed first, then the container holding the
     * newest page is raised.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
        // The pages go into several stacked containers (the slots page into Kc, a meet request's
        // preview into fragment_container): the container of the page opened last is drawn on top.
        val stack = findViewById<View>(R.id.new_action_fragment_container).parent
        // A fragment's view sits in a container, and that container is a direct child of the
        // stack. So a grandparent equal to the stack picks out the pages in the stacked
        // containers, and the last such fragment in the manager's list decides which container is
        // raised. Fragments without a view are skipped, and if none match, nothing moves.
        supportFragmentManager.fragments.lastOrNull { it.view?.parent?.parent === stack }
            ?.let { (it.requireView().parent as View).bringToFront() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drawing behind the system bars means the activity must pad for them itself, which the
        // insets listener at the end of onCreate does.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_new_action)

        toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbarTitle = toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)!!

        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // The navigation icon, whether back arrow or close, goes through onBackPressed. That pops
        // the back stack when it has entries and otherwise finishes the activity.
        toolbar.setNavigationOnClickListener { view ->
            onBackClicked(view)
        }

        val fm = supportFragmentManager
        // After recreation the fragment manager restores its fragments by itself, so adding the
        // first fragment again would stack a duplicate. Only the view model reference has to be
        // recovered.
        if (savedInstanceState == null) {
            val actionType = actionType
            Log.d(TAG, "onCreate: actionType=" + actionType)
            // Each action type has its own view model and first fragment
            val fragment: Fragment? = when (actionType) {
                10 -> {
                    val approvalViewModel = ViewModelProvider(this).get(
                        ApprovalViewModel::class.java
                    )
                    viewModel = approvalViewModel
                    initTransactionView(approvalViewModel)
                    ApprovalFragment.newInstance(
                        intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                    )
                }
                20 -> {
                    val ackViewModel = ViewModelProvider(this).get(
                        AcknowledgementViewModel::class.java
                    )
                    viewModel = ackViewModel
                    initTransactionView(ackViewModel)
                    NewAcknowledgementFragment.newInstance(
                        intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                    )
                }
                30 -> {
                    val frViewModel = ViewModelProvider(this).get(
                        FileRequestViewModel::class.java
                    )
                    viewModel = frViewModel
                    initTransactionView(frViewModel)
                    NewFileRequestFragment.newInstance(
                        intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                    )
                }
                40 -> {
                    val requestViewModel = ViewModelProvider(this).get(
                        MeetRequestViewModel::class.java
                    )
                    viewModel = requestViewModel
                    initTransactionView(requestViewModel)
                    MeetRequestFragment.newInstance(
                        intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                    )
                }
                50 -> {
                    val nfViewModel = ViewModelProvider(this).get(
                        NewFormViewModel::class.java
                    )
                    viewModel = nfViewModel
                    initTransactionView(nfViewModel)
                    NewFormRequestFragment.newInstance(
                        intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                    )
                }
                78 -> {
                    // Only the exact string "Jumio" selects JumioViewModel; any other value or
                    // null uses IntegrationViewModel. restoredViewModel makes the same choice.
                    if (this.integrationService != null && this.integrationService == "Jumio") {
                        val jumioViewModel = ViewModelProvider(this).get(
                            JumioViewModel::class.java
                        )
                        viewModel = jumioViewModel
                        initTransactionView(jumioViewModel)
                        JumioFragment.newInstance(
                            intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                        )
                    } else {
                        val iViewModel = ViewModelProvider(this).get(
                            IntegrationViewModel::class.java
                        )
                        viewModel = iViewModel
                        initTransactionView(iViewModel)
                        IntegrationFragment.newInstance(
                            intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                        )
                    }
                }
                // The envelope view model is seeded first and then starts loading its envelope id
                // and documents, all before the fragment exists. The fragment receives the view
                // model itself rather than the binder id.
                75 -> {
                    // an e-sign envelope: its preview, with the documents its transaction names
                    val envelopeViewModel = ViewModelProvider(this).get(
                        app.docusign.NewEnvelopeViewModel::class.java
                    )
                    viewModel = envelopeViewModel
                    initTransactionView(envelopeViewModel)
                    envelopeViewModel.loadEnvelopeId()
                    envelopeViewModel.preloadDocuments()
                    com.talmelor.service.docusign.EnvelopePreviewFragment.newInstance(envelopeViewModel)
                }
                79 -> {
                    val tViewModel = ViewModelProvider(this).get(
                        TodoViewModel::class.java
                    )
                    viewModel = tViewModel
                    initTransactionView(tViewModel)
                    TransactionTodoFragment.newInstance(
                        intent.getStringExtra(EXTRA_DEST_BINDER_ID)
                    )
                }
                200 -> {
                    val ntViewModel = ViewModelProvider(this).get(
                        NewTodoViewModel::class.java
                    )
                    viewModel = ntViewModel
                    initTodoView(ntViewModel)
                    TodoDetailsFragment.newInstance(intent.getStringExtra(EXTRA_DEST_BINDER_ID))
                }
                else -> null
            }

            // executePendingTransactions attaches the fragment right away. Without it,
            // refreshToolbar below would find no fragment in the container and leave the title
            // unset.
            fragment?.also {
                fm.beginTransaction()
                    .add(
                        R.id.new_action_fragment_container,
                        it
                    )
                    .commit()
                fm.executePendingTransactions()
            }
        } else {
            // The view model was seeded on first creation, and ViewModelProvider hands back that
            // same retained instance, so its state carries over.
            viewModel = restoredViewModel()
        }

        // Adding the first fragment uses no back stack entry, so no back stack change is reported;
        // the first toolbar state has to be set here.
        refreshToolbar()

        fm.addOnBackStackChangedListener(this)

        val appbar = findViewById<View>(R.id.action_bar)!!

        val appbarLayout = findViewById<AppBarLayout>(R.id.appbar_layout)!!

        // The listener is attached to the action bar view, and applyInsets pads it and the
        // AppBarLayout.
        ViewCompat.setOnApplyWindowInsetsListener(appbar) { v: View, insets: WindowInsetsCompat ->
            applyInsets(
                appbarLayout,
                appbar, v, insets
            )
        }
    }

    /**
     * Must return the same view model class that onCreate chose for each type, including the
     * "Jumio" test for type 78. A different class would give a fresh, unseeded instance, and
     * unknown types return null, as on first creation.
     */
    private fun restoredViewModel(): ActionViewModel<out Entity>? {
        val provider = ViewModelProvider(this)
        return when (actionType) {
            10 -> provider.get(ApprovalViewModel::class.java)
            20 -> provider.get(AcknowledgementViewModel::class.java)
            30 -> provider.get(FileRequestViewModel::class.java)
            40 -> provider.get(MeetRequestViewModel::class.java)
            50 -> provider.get(NewFormViewModel::class.java)
            78 -> if (integrationService == "Jumio") provider.get(JumioViewModel::class.java)
                else provider.get(IntegrationViewModel::class.java)
            75 -> provider.get(app.docusign.NewEnvelopeViewModel::class.java)
            79 -> provider.get(TodoViewModel::class.java)
            200 -> provider.get(NewTodoViewModel::class.java)
            else -> null
        }
    }

    private fun applyInsets(
        appBar: AppBarLayout,
        appbarParent: View,
        v: View,
        insetsCompat: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Asking for system bars and the keyboard together gives, on each side, the larger of the
        // two. With a 48 px navigation bar and a 300 px keyboard, the bottom inset is 300.
        val insets2 = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        // Only the top inset goes to the AppBarLayout, so its content clears the status bar. The
        // parent takes the left, right and bottom insets, which include the keyboard height while
        // it is shown.
        appBar.setPadding(appBar.paddingLeft, insets2.top, appBar.paddingRight, appBar.paddingBottom)
        appbarParent.setPadding(
            insets2.left,
            appbarParent.paddingTop,
            insets2.right,
            insets2.bottom
        )
        // Returning CONSUMED stops the insets from being passed to child views, so they are not
        // applied a second time.
        return WindowInsetsCompat.CONSUMED
    }

    private fun onBackClicked(v: View) {
        onBackPressed()
    }

    /**
     * When true, the title shrinks uniformly from 20 sp down to 12 sp in 1 sp steps to fit. When
     * false, auto-sizing is off and the text keeps its set size. Some branches of refreshToolbar
     * never call this, so those pages keep whichever mode was last set.
     */
    private fun setTitleAutoSize(canAutoSize: Boolean) {
        if (canAutoSize) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                toolbarTitle,
                12,
                20,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                toolbarTitle,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
        }
    }

    /**
     * Chooses the navigation icon first, then the title for the fragment in the main container.
     * Each title branch either shows the caller's header or a default string.
     */
    private fun refreshToolbar() {
        val fm = supportFragmentManager
        val count = fm.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")
        // Back arrow when there is somewhere to go back to, close icon otherwise
        var display = count > 0
        // The back icon also shows at an empty back stack when the view model has a temp binder, a
        // pending step or a base object. For example, a step intent sets a pending step and so
        // shows the back icon, while createTypedIntent shows the close icon. A null viewModel
        // leaves only the back stack count.
        display = display || ((this.viewModel != null) && this.viewModel!!.hasTempBinder())
        display = display || (this.viewModel?.pendingStep != null)
        display = display || (this.viewModel?.baseObject != null)
        if (display) {
            toolbar.setNavigationIcon(R.drawable.nc_ic_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.nc_ic_close)
        }

        // findFragmentById gives the fragment most recently added to the main container. Pages in
        // the other stacked containers do not affect the title.
        val current = fm.findFragmentById(R.id.new_action_fragment_container)
        Log.d(TAG, "refreshToolbar: current=" + current)
        val actionTitle = this.actionHeaderTitle
        if (current is ActionAssigneesFragment) {
            toolbarTitle.text = ""
        } else if (current is ActionMultipleAssigneesFragment) {
            toolbarTitle.text = ""
        } else if (current is ActionPreviewFragment) {
            // On the preview page a pending step selects the "preview and add step" wording.
            // Otherwise a temp binder selects Add_action and its absence selects Start_action.
            setTitleAutoSize(true)
            if (this.viewModel?.pendingStep != null) {
                toolbarTitle.text = getString(R.string.preview_and_add_step)
                    .capitalizeWords()
            } else {
                toolbarTitle.text = getString(if ((this.viewModel != null && this.viewModel!!.hasTempBinder())) R.string.Add_action else R.string.Start_action)
            }
        } else if (current is ApprovalFragment) {
            // Same pattern as the other creation pages: a non-empty header from the intent is
            // shown with auto-size off, and without one a default string is shown with auto-size
            // on.
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                toolbarTitle.text = getString(R.string.new_approval)
                    .capitalizeWords()
            }
        } else if (current is NewAcknowledgementFragment) {
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                toolbarTitle.text = getString(R.string.New_acknowledgement)
                    .capitalizeWords()
            }
        } else if (current is app.ui.acknowledgement.AdditionalOptionsFragment) {
            setTitleAutoSize(true)
            toolbarTitle.text = getString(R.string.Additional_options)
                .capitalizeWords()
        } else if (current is AdditionalOptionsFragment) {
            setTitleAutoSize(true)
            toolbarTitle.text = getString(R.string.Additional_options)
                .capitalizeWords()
        } else if (current is NewFileRequestFragment) {
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                toolbarTitle.text = getString(R.string.New_file_request)
                    .capitalizeWords()
            }
        } else if (current is CustomFolderNameFragment) {
            // Forces the close icon on this page, overriding the icon chosen above.
            toolbar.setNavigationIcon(R.drawable.nc_ic_close)
            setTitleAutoSize(true)
            toolbarTitle.text = getString(R.string.Folder)
                .capitalizeWords()
        } else if (current is MeetRequestFragment) {
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                // The default title comes from the feed handler for type 40 with no subtype.
                toolbarTitle.text = FeedHandler.Defaults.createForSubtype(
                    HandlerProvider.forType(40),
                    this,
                    null
                ).newTitle()
            }
        } else if (current is TodoDetailsFragment) {
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                toolbarTitle.text = getString(R.string.NA_Title_Todo)
            }
        } else if (current is CustomDueDateFragment) {
            setTitleAutoSize(true)
            toolbarTitle.text = getString(R.string.Custom_due_date)
                .capitalizeWords()
        } else if (current is NewFormRequestFragment) {
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                toolbarTitle.text = getString(R.string.New_form_request)
                    .capitalizeWords()
            }
        } else if (current is JumioFragment) {
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                val type = HandlerProvider.forType(78)
                // The default title comes from the type 78 handler, using the intent's integration
                // service as the subtype.
                toolbarTitle.text =
                    FeedHandler.Defaults.createForSubtype(type, this, integrationService).newTitle()
            }
        } else if (current is JumioDetailsFragment) {
            if ((this.viewModel != null && this.viewModel!!.hasTempBinder())) {
                toolbarTitle.text = getString(R.string.Edit_Jumio_details)
                    .capitalizeWords()
            } else {
                toolbarTitle.text = getString(R.string.Add_Jumio_details)
                    .capitalizeWords()
            }
        } else if (current is SchedulerFragment) {
            if ((this.viewModel != null && this.viewModel!!.hasTempBinder())) {
                toolbarTitle.text = getString(R.string.Reschedule)
            } else {
                toolbarTitle.text = getString(R.string.Schedule_Meet)
            }
        } else if (current is TransactionTodoFragment) {
            if ((this.viewModel != null && this.viewModel!!.hasTempBinder())) {
                toolbarTitle.text = FeedHandler.Defaults.createForSubtype(
                    HandlerProvider.forType(79),
                    this,
                    null
                ).editTitle()
            } else {
                toolbarTitle.text = FeedHandler.Defaults.createForSubtype(
                    HandlerProvider.forType(79),
                    this,
                    null
                ).newTitle()
            }
        } else if (current is TodoOptionsFragment) {
            toolbarTitle.text = getString(R.string.Additional_options)
                .capitalizeWords()
        } else if (current is IntegrationFragment) {
            if (!TextUtils.isEmpty(actionTitle)) {
                setTitleAutoSize(false)
                toolbarTitle.text = actionTitle
            } else {
                setTitleAutoSize(true)
                // An integration page without a header gets an empty title. A fragment type not
                // listed in this chain keeps whatever title was shown before.
                toolbarTitle.text = ""
            }
        }
    }

    private fun initTodoView(ntViewModel: NewTodoViewModel) {
        val binderObj: BinderTodoVO? =
            ParcelUtils.unwrap(this.getActionObject()) as BinderTodoVO?
        val workflowStepTemp: WorkflowStepVO? = ParcelUtils.unwrap(this.currentStep) as WorkflowStepVO?
        ntViewModel.tempBaseObject = binderObj?.toBinderTodo()
        ntViewModel.tempBaseObject?.workflowStep?.also {
            ntViewModel.workflow = Workflow(it.name, it.workflow)
            ntViewModel.isEnableNotify = it.isParallelWithPrev
        }.also {
            ntViewModel.cachedWorkflowStep = it
        }

        // A step from the intent becomes the pending step. Its workflow, built from objectId, is
        // assigned after the one above, so it wins when both are present.
        var pendingStep: WorkflowStep? = null
        workflowStepTemp?.also {
            pendingStep = it.toWorkflowStep()?.also {
                ntViewModel.workflow = Workflow(it.objectId, it.workflow)
            }
        }

        ntViewModel.pendingStep = pendingStep

        ntViewModel.newStepPosition = this.newStepPosition
        ntViewModel.flowName = this.actionDescription
        ntViewModel.flowDescription = this.actionFileId
        ntViewModel.binderId = this.actionTitle
        ntViewModel.baseObject = this.getActionTodoTemplate()
        ntViewModel.actionType.reopen = isReopen
    }

    /**
     * The transaction counterpart of initTodoView. It is called for every type except 200, before
     * the first fragment is created.
     */
    private fun initTransactionView(transactionViewModel: TransactionViewModel) {
        Log.d(TAG, "init: ")
        val binderObj: BinderTransactionVO? =
            ParcelUtils.unwrap(this.getActionObject()) as BinderTransactionVO?
        val workflowStepTemp: WorkflowStepVO? = ParcelUtils.unwrap(this.currentStep) as WorkflowStepVO?
        transactionViewModel.tempBaseObject = binderObj?.toBinderTransaction()
        val tempTrans: Transaction? = transactionViewModel.tempBaseObject as Transaction?
        tempTrans?.also {
            it.workflowStep?.also {
                transactionViewModel.workflow = Workflow(it.name, it.workflow)
                transactionViewModel.isEnableNotify = it.isParallelWithPrev
            }
        }.also {
            transactionViewModel.cachedWorkflowStep = it?.workflowStep
        }


        var pendingStep: WorkflowStep? = null
        workflowStepTemp?.also {
            // Only a step that converts to a non-null WorkflowStep replaces the workflow and
            // becomes the pending step. Otherwise pendingStep stays null.
            it.toWorkflowStep()?.also {
                transactionViewModel.workflow = Workflow(it.objectId, it.workflow)
                pendingStep = it
            }
        }
        transactionViewModel.pendingStep = pendingStep
        // The transaction's type code (10 approval, 20 acknowledgement, 30 file request, 50 form ...)
        transactionViewModel.actionType.type = actionType
        // The type is written to both actionType and actionData so that both carry the type from
        // the intent.
        transactionViewModel.actionData.type = actionType

        transactionViewModel.newStepPosition = this.newStepPosition
        transactionViewModel.flowName = this.actionDescription
        transactionViewModel.flowDescription = this.actionFileId
        transactionViewModel.binderId = this.actionTitle
        transactionViewModel.baseObject = this.getActionTransactionTemplate()

        // With a temp object whose subtype is "Jumio", the token is "Jumio" and tempBinderIdValue
        // is not set. Any other object uses the intent's integration service as the token and
        // copies the object's binderId. The reopen flag is set only when an object exists.
        if (transactionViewModel.tempBaseObject != null) {
            val transactionTemp = transactionViewModel.tempBaseObject as Transaction
            if (transactionTemp.subtype == "Jumio") {
                transactionViewModel.tempViewToken = "Jumio"
            } else {
                transactionViewModel.tempViewToken = this.integrationService
                transactionViewModel.tempBinderIdValue =
                    (transactionViewModel.tempBaseObject as Transaction?)?.let {
                        it.binderId
                    }
            }
            transactionViewModel.actionType.reopen = this.isReopen
        } else {
            // Without a temp object, which covers typed, feed, file, template and step intents,
            // only the token is set from the intent. The reopen flag keeps the view model's own
            // value.
            transactionViewModel.tempViewToken = this.integrationService
        }
    }
}
