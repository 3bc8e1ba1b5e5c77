/*
 * Lets the user pick a person or role for each signer row of a signature document, then sends the
 * signature request. onCreate reads the source binder, destination binder and file ids from the
 * arguments. onViewCreated fills a SignerListAdapter from the document. Tapping a row opens
 * ReassignMemberActivity through signerLauncher, and the picked contact is checked and written
 * back to that row with assignMember. The Next action checks the rows and hands them to
 * SelectSignersPresenter. As a SigneeSelectView, showFile stores the file in the activity-scoped
 * ESignViewModel and pushes ActionSummaryFragment, while onNetworkError offers to retry the same
 * send.
 */
package com.belrazo.binder.ui.pageview.sign

import app.interactor.AppContext
import app.dialog.AlertDialogBuilder
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.Board
import app.model2.SignDocument
import app.model2.Submission
import app.model2.User
import app.model2.WorkflowRole
import app.contact.ContactInfo
import app.interactor.ResultCallback
import app.media2.BinderActionUtil
import app.page.BaseActivity
import app.page.PresenterFragment
import app.res.R
import app.signature.SelectSignersPresenter
import app.signature.SigneeSelectView
import app.util.TimeUtils2
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import parcel.ParcelUtils
import android.app.Activity
import android.content.Intent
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

/**
 * Fragment for Select Signers
 */
class SignerSelectionFragment : PresenterFragment<SelectSignersPresenter>(),
    SignerListAdapter.ActionListener, SigneeSelectView,
    BaseActivity.ActionListener {

    /**
     * Created in onViewCreated; every signer-list read and assignMember call goes through it, so
     * it must not be used before the view exists.
     */
    lateinit var adapter: SignerListAdapter
    lateinit var recyclerView: RecyclerView

    /**
     * The three ids come from the arguments in onCreate and fall back to an empty string when an
     * argument is missing.
     */
    private lateinit var orgBinderId: String
    private lateinit var dstBinderId: String
    private lateinit var signatureFileId: String
    /**
     * Built in onCreate holding only the source binder id as object id and the file id; its name,
     * signees and sign-by-order flag are read later as they stand.
     */
    lateinit var signatureFile: SignDocument
    /**
     * Destination board built from dstBinderId; it decides whether a picked user needs an access
     * check and is the adapter's signerSource.
     */
    private lateinit var dstBinder: Board
    /**
     * Set in onCreateOptionsMenu; setNextEnabled, and so onSignerSwitchChanged and the Next click,
     * need the menu to have been created first.
     */
    private lateinit var nextItem: MenuItem
    /**
     * Obtained from the activity's ViewModelProvider, so the same instance is shared with other
     * fragments of the host activity.
     */
    private lateinit var eSignViewModel: ESignViewModel

    companion object {
        /**
         * Copies the entries of arg into a new Bundle, so later puts into the caller's bundle do
         * not reach this fragment.
         */
        fun newInstance(arg: Bundle) = SignerSelectionFragment().apply {
            arguments = Bundle().apply {
                putAll(arg)
            }
        }
    }

    /**
     * Registered as a property initializer so registration happens before the fragment starts, as
     * the Activity Result API requires; cancelled results and results without data are ignored.
     */
    private val signerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
            //get if the contact belong to board
            val isBoardMember =
                result.data!!.getBooleanExtra("is_board_member", false)
            val isTeamMember = result.data!!.getBooleanExtra(
                "is_team_board_member",
                false
            )
            val contactInfo =
                result.data!!.getParcelableExtra<Parcelable>("contact")
            // The picked contact's item is cast to User and may be null; it is later passed on
            // with user!!.
            val user = (contactInfo!! as ContactInfo<*>).item as User?

            if (!dstBinder.isTypeOneHundred && user != null && TextUtils.isEmpty(user.groupId)) {
                // a user without a group is checked first
                BinderActionUtil.checkUserAccess(
                    requireActivity(), user,
                    object : ResultCallback<Boolean> {
                        // Access granted, so the selection carries on exactly as for a user that
                        // needed no check.
                        override fun onSuccess(response: Boolean?) {
                            continueSelection(user, result, isBoardMember, isTeamMember)
                        }

                        // An errorCode of 3000 gets the network error title and message; any other
                        // code shows the given message, or an empty one when it is null. The row
                        // is left unchanged.
                        override fun onError2(errorCode: Int, message: String?) {
                            context?.let {
                                AlertDialogBuilder(it).apply {
                                    if (errorCode == 3000) {
                                        setTitle(AppContext.getResourceString(R.string.network_error_title))
                                        withMessage(AppContext.getResourceString(R.string.network_error_message))
                                    } else {
                                        withMessage(message ?: "")
                                    }
                                    setNegativeButton(R.string.Cancel, null)
                                }.showDialog()
                            }
                        }
                    })

                // Stops here because continueSelection runs later from the callback; falling
                // through would assign the user before, or without, the access check.
                return@registerForActivityResult
            }
            continueSelection(user, result, isBoardMember, isTeamMember)
        }
    }

    /**
     * The row id comes back as the signer_id extra, and every branch ends in adapter.assignMember
     * unless the non-member dialog never calls its listener. For example, a board member who is
     * also on a team triggers the team alert and is assigned at once, without waiting for the
     * alert.
     */
    private fun continueSelection(
        user: User?,
        result: ActivityResult,
        isBoardMember: Boolean,
        isTeamMember: Boolean
    ) {
        // An already listed user or a role is assigned directly.
        val duplicated = this@SignerSelectionFragment.adapter.signees.any { submission ->
            submission.owner != null && submission.owner?.userId == user?.userId
        }
        // Duplicates and roles skip both the non-member confirmation and the team alert.
        if (duplicated || user is WorkflowRole) {
            result.data?.getStringExtra("signer_id")?.let {
                this@SignerSelectionFragment.adapter.assignMember(it, user!!)
            }
            return
        }

        // A non-member is assigned only when the dialog invokes the listener passed to it, so
        // otherwise the row stays as it was.
        if (!isBoardMember) {
            DialogUtils.showNonMemberConfirmDialog(requireContext(),
                { _, _ ->
                    result.data?.getStringExtra("signer_id")?.let {
                        this@SignerSelectionFragment.adapter.assignMember(
                            it,
                            user!!
                        )
                    }
                })
        } else {
            if (isTeamMember) {
                // The alert is told whether the user is a guest; the assignment below does not
                // wait for it.
                DialogUtils.showTeamMemberAlert(requireContext(), user?.isGuestUser == true)
            }
            result.data?.getStringExtra("signer_id")
                ?.let { signerId ->
                    this@SignerSelectionFragment.adapter.assignMember(
                        signerId,
                        user!!
                    )
                }
        }
    }

    /**
     * Builds the extras ReassignMemberActivity is opened with: the current assignee, the
     * destination binder wrapped for parceling, the row id to echo back, and the role flags.
     */
    private fun createReassignIntent(signee: Submission): Intent {
        val binder = dstBinder
        val i = Intent(getHostActivity(), ReassignMemberActivity::class.java)
        i.putExtras(
            Bundle().apply {
                putInt("invite_type", 28)
                putBoolean("is_create_edit", true)

                // Falls back to the owner's groupId when userId is null or empty; with no owner
                // both are null and a null assignee id is sent.
                var signerId: String? = signee.owner?.userId
                if (TextUtils.isEmpty(signerId)) {
                    signerId = signee.owner?.groupId
                }

                putString(
                    "current_assignee_user_id",
                    signerId
                )

                putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binder)))

                putString(
                    "signer_id",
                    signee.id
                )

                // Role choice is offered only when the view model reports that the workflow can be
                // committed.
                putBoolean(
                    "is_role_support",
                    eSignViewModel.canCommitWorkflow()
                )
                putBoolean("is_role_enable", true)
            }
        )
        return i
    }

    /**
     * Kotlin's all returns true for an empty list, so no signers counts as done; for example, rows
     * [anonymous, anonymous] give true and [anonymous, assigned user] give false.
     */
    private fun areAllSignersDone(signers: List<Submission>): Boolean {
        return signers.all { signer: Submission -> signer.isAnonymousLocal }
    }

    /**
     * A row counts as assigned when it is anonymous-local or has an owner. An empty list passes
     * here, so Next with no rows reaches the all-done branch and only disables itself.
     */
    private fun allSignersAssigned(signers: List<Submission>): Boolean {
        return signers.all { signer -> signer.isAnonymousLocal || signer.owner != null }
    }

    /**
     * Enables the custom action view rather than the menu item, because the MenuButton receives
     * the clicks.
     */
    private fun setNextEnabled(enabled: Boolean) {
        nextItem.actionView?.isEnabled = enabled
    }

    private fun showMissingSignerDialog() {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder!!.title(R.string.missing_signer_title)
            .setMessageRes(R.string.missing_signer_message)
            .setNegativeButton(R.string.Cancel, null)
        builder.showDialog()
    }

    /**
     * Turning the switch on always re-enables Next; turning it off disables Next only when every
     * row is anonymous-local.
     */
    override fun onSignerSwitchChanged(enabled: Boolean) {
        if (enabled) {
            setNextEnabled(true)
        } else {
            val signers = adapter.signees
            setNextEnabled(!areAllSignersDone(signers))
        }
    }

    /**
     * Chooses between the network and send-failed texts; Retry repeats the send with the adapter's
     * rows as they are when it is pressed.
     */
    override fun onNetworkError(isNetworkError: Boolean) {
        var errorTitle: String?
        var errorMessage: String?
        if (isNetworkError) {
            errorTitle = AppContext.getResourceString(
                R.string.network_error_title
            )
            errorMessage = AppContext.getResourceString(R.string.network_error_message)
        } else {
            errorTitle = AppContext.getResourceString(
                R.string.send_failed_title
            )
            errorMessage = AppContext.getResourceString(R.string.send_failed_message)
        }

        val builder = context?.let {
            AlertDialogBuilder(it).apply {
                setTitle(errorTitle)
                withMessage(errorMessage)
                setNegativeButton(R.string.Cancel, null)
                setPositiveButton(R.string.Retry) { _, _ ->
                    presenter.sendSignatureRequest(
                        orgBinderId,
                        dstBinderId,
                        signatureFileId,
                        adapter.signees,
                        signatureFile.name,
                        eSignViewModel.getFlowMode()
                    )
                }
            }
        }
        builder!!.showDialog()
    }

    /**
     * Opens the contact picker for one row; the result returns through signerLauncher carrying the
     * same signer_id.
     */
    override fun onSignerSelected(signer: Submission) {
        // open contacts
        val intent = createReassignIntent(signer).apply {
            putExtra("signer_id", signer.id)
        }
        signerLauncher.launch(intent)
    }

    fun isToolbarEnabled() = true

    /** The back key is left to CreateSignActivity, which saves and pops the steps itself. */
    override fun handleBackPressed() = false

    /**
     * Finishes the whole host activity, not just this step.
     */
    override fun onSaveComplete() {
        // close the screen
        getHostActivity()?.finish()
    }

    /**
     * Handles the request-code path: request 143 with RESULT_OK carries a BinderMemberVO and a row
     * id, which are turned into a binder member and assigned. Other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK && requestCode == 143 -> {
                //reassign signee
                val binderMemberVO: BinderMemberVO =
                    ParcelUtils.unwrap(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // API 33 and later use the typed getParcelableExtra; earlier versions
                            // use the untyped overload.
                            data?.getParcelableExtra(
                                "BinderMemberVO",
                                Parcelable::class.java
                            )
                        } else {
                            data?.getParcelableExtra<Parcelable>("BinderMemberVO")
                        }
                    ) as BinderMemberVO
                if (data != null) {
                    data.getStringExtra("signer_id")?.let {
                        val member = binderMemberVO.toBinderMember()
                        this.adapter.assignMember(it, member)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and the Next item would never be set up for this
        // fragment.
        setHasOptionsMenu(true)
        val args = arguments
        val activity = requireActivity()
        eSignViewModel = ViewModelProvider(activity)[ESignViewModel::class.java]
        presenter = SelectSignersPresenter()
        presenter.initialize(null)

        orgBinderId = args?.getString("extra_args_content_library_orginal_binder_id", "") ?: ""
        dstBinderId = args?.getString("extra_args_content_library_dst_binder_id", "") ?: ""
        // The destination id goes into the shared view model before any view exists.
        eSignViewModel.setTargetBinderId(dstBinderId)
        signatureFileId = args?.getString("extra_args_content_library_esign_file_id", "") ?: ""
        signatureFile = SignDocument().apply {
            setObjectId(orgBinderId)
            setId(signatureFileId)
        }
        dstBinder = Board(dstBinderId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes items already in the shared menu so only this fragment's menu shows.
        menu.clear()
        inflater.inflate(R.menu.menu_content_library_esign, menu)
        nextItem = menu.findItem(R.id.menu_content_library_esign_next)

        val actionView = MenuButton(requireContext())
        actionView.setText(getString(R.string.Next))
        // Clicks on a menu item's action view are not delivered to onOptionsItemSelected, so the
        // button forwards them there itself.
        actionView.setOnClickListener {
            this.onOptionsItemSelected(nextItem)
        }
        nextItem.actionView = actionView
        // Next starts enabled; the row checks happen on click.
        setNextEnabled(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_signers, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.cleanup()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_content_library_esign_next) {
            //send
            // Check that all rows have a person in them
            val signers = adapter.signees
            // A missing signer is reported before the all-done check, so an incomplete list never
            // reaches the presenter.
            if (!allSignersAssigned(signers)) {
                showMissingSignerDialog()
            } else if (areAllSignersDone(signers)) {
                // Verify that all the users on the list aren't already done.
                setNextEnabled(false)
            } else {
                presenter.sendSignatureRequest(
                    orgBinderId,
                    dstBinderId,
                    signatureFileId,
                    signers,
                    signatureFile.name,
                    eSignViewModel.getFlowMode()
                )
            }
        }
        // Returns the superclass result even after handling Next.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById<RecyclerView>(R.id.select_signer_recycler)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = SignerListAdapter()
        recyclerView.adapter = adapter
        // The listener and signer source are set before rows are added, and the presenter is
        // attached last, once the adapter exists.
        adapter.mActionListener = this
        adapter.signerSource = dstBinder

        // The document's sign-by-order flag is copied to the adapter before its signees are added.
        adapter.ordered = signatureFile.isSignByOrder
        adapter.addSignees(signatureFile.signees)
        presenter.attachView(this)

    }

    /**
     * Stores the file and ids in the shared view model, copies the file's attributes into
     * actionData only when a new signature is flagged, then adds ActionSummaryFragment on top of
     * this fragment with a back-stack entry.
     */
    override fun showFile(file: SignDocument) {
        eSignViewModel.run {
            setCurrentSignature(file)
            setPendingToken(signatureFileId)
            setPendingName(orgBinderId)
            targetBinder = Board(dstBinderId)
        }
        // set original attributes
        if (eSignViewModel.getNewSignature()) {
            // Cleared first, so a later showFile call does not overwrite edits already made to
            // actionData.
            eSignViewModel.setNewSignature(false)
            eSignViewModel.actionData.apply {
                title = file.name
                description = file.description
                hasCustomFolder = file.hasCustomFolder()
                customFolderName = file.customFolderName
                // A zero dueDate leaves actionData's due date untouched. In binder or flow mode
                // the value is used as is; otherwise it is added to the current time, so a dueDate
                // of 86,400,000 ms gives now plus one day, which is then passed through
                // TimeUtils2.getNineAmMillis.
                if (file.dueDate != 0L) {
                    dueDate = if (eSignViewModel.getBinderMode()) {
                        file.dueDate
                    } else if (eSignViewModel.getFlowMode()) {
                        file.dueDate
                    } else {
                        // otherwise the due date is computed on the client side
                        TimeUtils2.getNineAmMillis(System.currentTimeMillis() + file.dueDate)
                    }
                }
            }
        }

        // turn to summary page
        parentFragmentManager
            .beginTransaction()
            .add(
                R.id.fragment_container,
                ActionSummaryFragment.newInstance(dstBinderId),
                "new_Esign"
            )
            .addToBackStack(null)
            .commit()

    }
}
