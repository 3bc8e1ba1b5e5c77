/*
 * Lets the user choose between a client IDP and an employee IDP for the group found by domain, and
 * then either opens an SSO login URI or hands off to the host's login navigator. onCreate reads
 * the domain, an optional SsoOption and the org id from the arguments. When no SsoOption was
 * passed, the activity-scoped SsoViewModel supplies both the option and the org id. onViewCreated
 * binds the views and asks loginViewModel to fetch the group, and the group observer added in
 * observeLoginData sets the title from the result.
 */
package com.belrazo.mepwl.login

import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log
import app.meeting.MeetingLinkUtils
import app.model2.Group2
import app.model2.SsoOption
import pending.PendingTask
import resource.Resource
import app.util.SsoViewModel
import app.util.SsoUtils
import app.res.R

/**
 * This fragment will allow user to choose the IDP that he/she belongs to.
 */
class SamlSsoLoginFragment :
    BaseLoginFragment(),
    View.OnClickListener {

    /**
     * Scoped to the activity, so other fragments of the same activity share it; the first access
     * needs the fragment attached, because requireActivity throws otherwise.
     */
    private val viewModel: SsoViewModel by lazy {
        ViewModelProvider(requireActivity())[SsoViewModel::class.java]
    }
    /**
     * All three fields are set only in onCreate from the arguments and stay null when a key is
     * missing.
     */
    private var domain: String? = null
    private var ssoOption: SsoOption? = null
    private var orgId: String? = null

    override fun getLogTag(): String = "M0SAMLSSOLoginFragment"

    /**
     * The SsoOption from the arguments wins over the view model's, and the result is recomputed on
     * every call.
     */
    private fun getSsoLoginType() = SsoUtils.getSsoType(ssoOption ?: viewModel.ssoOption)

    /**
     * Assigned in bindViews; reading them before onViewCreated throws.
     */
    private lateinit var clientSsoButton: Button
    private lateinit var employeeSsoButton: Button
    private lateinit var titleView: TextView

    companion object {

        /**
         * Copies the caller's entries into a fresh Bundle, so later edits to that Bundle do not
         * reach these arguments; null gives an empty Bundle.
         */
        @JvmStatic
        fun newInstance(args: Bundle?): Fragment {
            val fragment: Fragment = SamlSsoLoginFragment()
            val newArgs = Bundle()
            if (args != null) {
                newArgs.putAll(args)
            }
            fragment.arguments = newArgs
            return fragment
        }

        private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {
            // Do nothing
        }
    }

    /**
     * A null group leaves the title as it was, so a failed fetch keeps the layout's text.
     */
    private fun showGroupTitle(g: Group2?) {
        g?.let {
            titleView.text = getString(R.string.sso_options_login_title, it.displayName)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sso_options_login, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            domain = it.getString("domain")
            ssoOption =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("sso_option", SsoOption::class.java)
                } else {
                    it.getParcelable<Parcelable>("sso_option") as? SsoOption
                }

            orgId = it.getString("org_id")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // getDomain returns the domain from the arguments, so the group fetched matches the SSO
        // domain.
        loginViewModel.fetchGroup(getDomain())
    }

    /**
     * Builds the SSO login URI for the given IDP id, using the org id of the initial
     * SSO option if there is one, else the one of the view model.
     */
    private fun buildLoginUri(loginId: String): Uri {
        val domain = domain
        // The org id comes from the same source as the SSO option. For example, arguments with an
        // sso_option but no org_id give a null org id, not the view model's.
        val orgId = if (ssoOption != null) {
            orgId
        } else {
            viewModel.orgId
        }
        // The pending task is read from the arguments on each build and converted by
        // MeetingLinkUtils into a meeting URI for the SSO URI.
        val pendingTask: PendingTask? = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("pending_task", PendingTask::class.java)
            } else {
                it.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }

        return buildSsoUri(
            domain,
            orgId,
            loginId,
            MeetingLinkUtils.getMeetingUriFromTask(pendingTask),
        )
    }

    private fun bindViews(parent: View) {
        // The !! calls require the layout to contain all four ids. Back navigation does nothing
        // when there is no host activity.
        val toolbar: Toolbar = parent.findViewById(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener { hostActivity?.onBackPressedDispatcher?.onBackPressed() }
        clientSsoButton = parent.findViewById<Button>(R.id.btn_client_sso_login)!!
        employeeSsoButton = parent.findViewById<Button>(R.id.btn_employee_sso_login)!!
        titleView = parent.findViewById<TextView>(R.id.tv_m0_sso_title)!!

        clientSsoButton.setOnClickListener(this)
        employeeSsoButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The IDP id is read from the same source getSsoLoginType uses, so the type and the id
        // agree. For example, with type 2 the client button opens SSO with clientIdpId, while the
        // employee button goes to startLoginFlow; any other type makes both buttons do nothing.
        when (v.id) {
            R.id.btn_client_sso_login -> {
                // Types 4 and 2 log in with the client IDP, type 1 falls back to the host's login flow
                if (getSsoLoginType() == 4 ||
                    getSsoLoginType() == 2
                ) {
                    val loginId = if (ssoOption != null) ssoOption!!.clientIdpId else viewModel.ssoOption.clientIdpId
                    val loginUri = buildLoginUri(loginId)
                    startSsoLogin(loginUri)
                } else if (getSsoLoginType() == 1) {
                    startLoginFlow()
                }
            }

            R.id.btn_employee_sso_login -> {
                // Types 4 and 1 log in with the internal IDP, type 2 falls back to the host's login flow
                if (getSsoLoginType() == 4 ||
                    getSsoLoginType() == 1
                ) {
                    val id = if (ssoOption != null) ssoOption!!.internalIdpId else viewModel.ssoOption.internalIdpId
                    val loginUri = buildLoginUri(id)
                    startSsoLogin(loginUri)
                } else if (getSsoLoginType() == 2) {
                    startLoginFlow()
                }
            }
        }
    }

    /**
     * Hands the login over to the host activity's navigator.
     */
    private fun startLoginFlow() {
        // A host that is not a LoginNavigator gets no navigation. On a tablet layout, a group with
        // Google or Apple sign-in goes to the single-org fragment; every other case goes to
        // account login. Both receive this fragment's arguments, so domain, sso_option and
        // pending_task carry over.
        when (val hostActivity = hostActivity) {
            is LoginNavigator -> {
                if (DialogUtils.isTabletLayout() && (
                    loginViewModel.group.isGoogleSignInEnabled ||
                        loginViewModel.group.isAppleSignInEnabled
                    )
                ) {
                    hostActivity.showSingleOrgLoginFragment2(arguments, getNavigationExtras())
                } else {
                    hostActivity.showAccountLoginFragment2(arguments, getNavigationExtras())
                }
            }

            else -> {}
        }
    }

    /**
     * Only 80000 and 80010 reach the user. The OK handler does nothing beyond the dialog's own
     * dismissal, so the fragment stays open for another choice, and every other code is only
     * logged.
     */
    override fun onLoginError(accountType: Int, errorCode: Int) {
        when (errorCode) {
            80000, 80010 -> {
                val builder = MaterialAlertDialogBuilder(requireContext())
                    .setCancelable(false)
                builder.setMessage(R.string.login_not_allowed_message).setPositiveButton(
                    R.string.verify_code_ok,
                ) { dialog: DialogInterface, which -> ignoreDialogClick(dialog, which) }
                builder.show()
            }

            else -> Log.w("M0SAMLSSOLoginFragment", "showLoginError: accountType=$accountType, errorCode=$errorCode")
        }
    }

    /**
     * The base class therefore sees the domain from the arguments.
     */
    override fun getDomain(): String? {
        return domain
    }

    override fun observeLoginData() {
        super.observeLoginData()
        // Observing with viewLifecycleOwner needs a created view. COMPLETED passes the group data
        // to the title; FAILED passes null, which leaves the title unchanged; loading and any
        // other status are ignored.
        loginViewModel.groupState.observe(viewLifecycleOwner) { resource: Resource<Group2> ->
            when (resource.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    showGroupTitle(resource.data)
                }

                Resource.ResourceStatus.FAILED -> {
                    showGroupTitle(null)
                }

                else -> {}
            }
        }
    }
}
