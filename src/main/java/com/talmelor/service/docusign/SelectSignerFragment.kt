/*
 * Lets the user pick a member for each signer of a new envelope and then continue. A tap on a
 * signer in the list reaches onSignerAction, which opens the member chooser. The chosen contact
 * comes back through onReassignResult and passes an access check unless the board reports
 * isTypeOneHundred. addUser then requires an email and adds the signer directly, after an alert,
 * or after a dialog, depending on whether the contact is already a member or a board member. The
 * Next action checks the signers held in the activity-scoped NewEnvelopeViewModel and either
 * disables itself or opens EnvelopeCreateFragment.
 */
package com.talmelor.service.docusign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.util.Log
import app.model.Envelope
import app.contact.ContactInfo
import app.dialog.AlertDialogBuilder
import app.docusign.NewEnvelopeViewModel
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.User
import app.page.BaseFragment
import parcel.ParcelUtils
import app.res.R
import app.media2.BinderActionUtil

class SelectSignerFragment : BaseFragment(), ActionSummaryFragment.TalvaViaEventListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var signersAdapters: ActionSummaryFragment
    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var mNext: MenuItem
    /**
     * Registered as a property initializer because result callbacks must be registered before the
     * fragment is created; it is launched later from onSignerAction and calls onReassignResult
     * even when the chooser is cancelled.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? -> onReassignResult(result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_select_signer,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the Next button does not appear.
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity()).get(
            NewEnvelopeViewModel::class.java
        )
        // The adapter shares the view model and reports signer taps and enable changes back here
        // through the listener.
        signersAdapters = ActionSummaryFragment(viewModel)
        signersAdapters.setListener(this)
        recyclerView = view.findViewById<RecyclerView>(R.id.docusign_select_signers_recyclerview)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(signersAdapters)
        // The same-signers flag is set before refresh so that the first bind already uses it.
        signersAdapters.setSameSigners(viewModel.hasSameSigners())
        signersAdapters.refresh()
        viewModel.preloadDocuments()
    }

    private fun createReassignIntent(signer: Envelope.Recipient): Intent {
        val intent = Intent(activity, ReassignMemberActivity::class.java)
        val extras = Bundle()
        // Like the other extras here, these keys and values are read by the chooser activity.
        extras.putInt("invite_type", 28)
        extras.putBoolean("is_create_edit", true)
        val member = viewModel.getMember(signer)
        // If no member is mapped to this signer, the extra is stored as null.
        extras.putString("current_assignee_user_id", member?.userId)
        // The binder object is attached only when a binder id is present.
        if (!TextUtils.isEmpty(viewModel.getBinderId2())) {
            extras.putParcelable(
                "BinderObjectVO",
                ParcelUtils.wrap(
                    BinderObjectVO.from(
                        Board(
                            viewModel.getBinderId2()
                        )
                    )
                )
            )
        }
        // addUser reads a signer_id extra back from the returned data to find which signer to
        // assign.
        extras.putString("signer_id", signer.recipientId)
        extras.putBoolean("is_role_support", viewModel.canCommitWorkflow())
        extras.putBoolean("is_role_enable", false)
        extras.putBoolean("is_team_support", false)
        intent.putExtras(extras)
        return intent
    }

    /**
     * The Next item shows a custom button as its action view, so its clicks do not pass through
     * normal menu dispatch; forwarding them here keeps a single Next code path.
     */
    private fun onNextClicked(view: View) {
        onOptionsItemSelected(mNext)
    }

    private fun onReassignResult(result: ActivityResult?) {
        // Cancelled results and results with no data are ignored.
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val isBoardMember = data.getBooleanExtra("is_board_member", false)
                val isTeamMember = data.getBooleanExtra("is_team_board_member", false)
                val contactInfo: ContactInfo<User> = data.getParcelableExtra("contact")!!
                val user = contactInfo.getItem()
                // If the access check fails, only an error alert is shown and no signer is added.
                if (!Board(viewModel.getBinderId2()).isTypeOneHundred() && user != null) {
                    BinderActionUtil.checkUserAccess(
                        requireActivity(), user,
                        object : ResultCallback<Boolean> {
                            override fun onSuccess(response: Boolean) {
                                addUser(user, result, isBoardMember, isTeamMember)
                            }

                            override fun onError2(errorCode: Int, message: String) {
                                DialogUtils.showErrorAlert(requireContext())
                            }
                        }
                    )
                } else {
                    addUser(user, result, isBoardMember, isTeamMember)
                }
            }
        }
    }

    /**
     * Example: if the contact has an email and is already a member, the signer is added at once.
     * If it is neither a member nor a board member, it is added only after the non-member dialog.
     * If it is a board member on the team, the team alert is shown and the signer is added
     * straight away.
     */
    private fun addUser(
        user: User,
        result: ActivityResult,
        isBoardMember: Boolean,
        isTeamMember: Boolean
    ) {
        // A contact without an email is never added; the user sees an alert instead.
        if (TextUtils.isEmpty(user.email)) {
            DialogUtils.showNoEmailAlert(requireContext())
            return
        }
        val isExist = viewModel.containsMember(user)
        Log.d(TAG, "addUser: isExist=$isExist")
        if (isExist) {
            val data = result.data
            if (data != null) {
                val userId = data.getStringExtra("signer_id")
                if (userId != null) {
                    signersAdapters.addSigner(userId, user)
                }
            }
        } else if (!isBoardMember) {
            DialogUtils.showAddNonMemberDialog(
                requireContext()
            ) { dialog: DialogInterface?, which: Int ->
                onAddUserChoice(
                    result,
                    user,
                    dialog,
                    which
                )
            }
        } else {
            if (isTeamMember) {
                DialogUtils.showTeamMemberAlert(requireContext(), user.isGuestUser)
            }
            val data = result.data
            if (data != null) {
                val userId = data.getStringExtra("signer_id")
                if (userId != null) {
                    signersAdapters.addSigner(userId, user)
                }
            }
        }
    }

    // The signer is added whichever dialog button was pressed
    private fun onAddUserChoice(result: ActivityResult, user: User, dialog: DialogInterface?, which: Int) {
        val data = result.data
        if (data != null) {
            val userId = data.getStringExtra("signer_id")
            if (userId != null) {
                signersAdapters.addSigner(userId, user)
            }
        }
    }

    /**
     * Shown from Next when some signer has no member assigned yet.
     */
    private fun showErrorDialog() {
        val context = context
        val builder = if (context != null) AlertDialogBuilder(context) else null
        builder!!.setTitle(R.string.fmt_docusign)
            .setMessage(R.string.docusign_error_please_select_signer_for_each_tray)
            .setNegativeButton(R.string.ok, null)
        builder.show()
    }

    /**
     * The enabled state is applied to the custom action view, because the button's clicks bypass
     * the MenuItem.
     */
    private fun setNextEnabled(enabled: Boolean) {
        val actionView = mNext.actionView
        actionView?.setEnabled(enabled)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes items inflated by other menu contributors, so only this
        // fragment's items show.
        menu.clear()
        inflater.inflate(R.menu.menu_share_binder, menu)
        mNext = menu.findItem(R.id.menu_content_library_esign_next)
        val button = MenuButton(requireContext())
        button.setText(getString(R.string.Next))
        button.setOnClickListener { view: View -> onNextClicked(view) }
        mNext.setActionView(button)
        setNextEnabled(true)
    }

    /**
     * Worked cases: if some signer is unassigned, the error dialog is shown. If all are assigned
     * and all are ready, Next is disabled. Otherwise, an alert blocks continuing when the signers
     * differ and members are pending; if not blocked, the create page is added over
     * fragment_content_tabs and goes on the back stack, so Back returns here. Every path returns
     * the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_content_library_esign_next) {
            if (!viewModel.allSignersAssigned()) {
                showErrorDialog()
            } else {
                if (viewModel.allSignersReady()) {
                    setNextEnabled(false)
                } else {
                    if (!viewModel.hasSameSigners() && viewModel.hasPendingMembers()) {
                        DialogUtils.showErrorAlert(requireContext())
                        return super.onOptionsItemSelected(item)
                    }
                    val fragmentManager = parentFragmentManager
                    val fragment = EnvelopeCreateFragment.create(viewModel.getBinderId2())
                    fragmentManager.beginTransaction()
                        .add(R.id.fragment_content_tabs, fragment, "fragment_new_envelope")
                        .addToBackStack(null) // This adds a transaction to the back stack
                        .commit()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Turning a signer on always enables Next; turning one off leaves Next enabled only while not
     * all signers are ready.
     */
    override fun onSignerEnabledChanged(enabled: Boolean) {
        Log.d(TAG, "enableSigner: enabled=$enabled")
        if (enabled) {
            setNextEnabled(true)
            return
        }
        setNextEnabled(!viewModel.allSignersReady())
    }

    override fun onSignerAction(signer: Envelope.Recipient) {
        Log.d(TAG, "onAction: signer=$signer")
        val intent = createReassignIntent(signer)
        resultLauncher.launch(intent)
    }

    companion object {
        private const val TAG = "DSSelectSignerFragment"

        /**
         * The arguments are an empty Bundle, so they are never null.
         */
        fun create(): SelectSignerFragment {
            val args = Bundle()
            val fragment = SelectSignerFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
