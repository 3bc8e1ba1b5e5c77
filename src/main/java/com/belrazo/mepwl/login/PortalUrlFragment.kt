/*
 * A login screen where the user types a portal address, which is normalized into a host name and
 * then checked before choosing a sign-in page. Submitting either re-checks a stored account for
 * that domain or asks the login view model for group data. Group data arrives through the
 * groupState observer, the stored account, or onAccountOperation, and checkDomain then applies the
 * domain restriction. It picks an SSO type from the option passed in the arguments, or from one
 * fetched through the activity-scoped SsoViewModel. proceedWithSso then sends the host
 * LoginNavigator to a SAML, external SSO, social or account login page, putting domain, sso_option
 * and org_id into this fragment's arguments bundle first.
 */
package com.belrazo.mepwl.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import app.config.BooleanResourceCache
import app.interactor.ResultCallback
import app.meeting.MeetingLinkUtils
import app.model2.AccountEntity
import app.model2.Group2
import app.model2.SsoOption
import app.util.SsoViewModel
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.account.AccountManager
import app.res.R
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.util.Log
import app.interactor.AppContext
import resource.Resource
import pending.PendingTask
import app.util.SsoUtils
import java.util.Locale

/**
 * siteUrl2 reads portalUrlEditText, so getSiteUrl and everything that calls it must run only after
 * bindViews has run in onViewCreated.
 */
class PortalUrlFragment : BaseLoginFragment() {
    private lateinit var portalUrlEditText: TextInputEditText
    private lateinit var continueButton: Button
    private lateinit var errorText: TextView

    /**
     * Prefill taken from the "domain" argument and put into the edit text by bindViews.
     */
    private var domain: String? = null
    /**
     * Text restored from saved state in onCreate, so a save before any view exists still keeps the
     * earlier value.
     */
    private var savedSite: String? = null

    /**
     * Scoped to the activity rather than the fragment, so the fetched SSO option and org id come
     * from the activity's view model store.
     */
    private val viewModel: SsoViewModel by lazy {
        ViewModelProvider(requireActivity())[SsoViewModel::class.java]
    }

    /**
     * When set from the arguments, checkDomain uses it directly and skips fetchSsoOption.
     */
    private var ssoOption: SsoOption? = null
    private var orgId: String? = null

    override fun getSiteUrl(): String {
        return this.siteUrl2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedSite = savedInstanceState?.getString("site")
        arguments?.let {
            domain = it.getString("domain")
            // API 33 and up uses the typed getParcelable; older versions use the untyped call with
            // a safe cast, so a value of another type yields null.
            ssoOption = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(
                    "sso_option",
                    SsoOption::class.java
                )
            } else {
                it.getParcelable<Parcelable>("sso_option") as? SsoOption
            }
            orgId = it.getString("org_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_input_portal_url, container, false)
    }

    override fun onDestroyView() {
        // Removes the insets listener set in bindViews, which captures rootView from the view
        // being destroyed.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, null)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Before the view exists the lateinit field is uninitialized, so the value restored in
        // onCreate is saved again instead.
        val site = if (::portalUrlEditText.isInitialized) portalUrlEditText.text?.toString() else savedSite
        if (null != site) {
            outState.putString(
                "site",
                site
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // bindViews may already have put the "domain" argument in the field; saved text set
        // afterwards takes precedence.
        if (savedInstanceState != null) {
            val site = savedInstanceState.getString("site")
            if (null != site) {
                portalUrlEditText.setText(site)
            }
        }
    }

    override fun getLogTag(): String {
        return "InputPortalUrlFragment"
    }

    override fun onLoginError(accountType: Int, errorCode: Int) {
        // Only codes 80000 and 80010 show the non-cancelable user_already_exists_message dialog;
        // every other code is only logged.
        if (errorCode != 80000 && errorCode != 80010) {
            Log.w(
                getLogTag(),
                "showLoginError: accountType=${accountType}, errorCode=${errorCode}"
            )
        } else {
            MaterialAlertDialogBuilder(requireContext())
                .setCancelable(false)
                .setMessage(R.string.user_already_exists_message).setPositiveButton(R.string.OK) { _, _ -> }
                .show()
        }
    }

    override fun onAccountOperation(operationState: AccountEvent, account: AccountEntity) {
        checkDomain(account.group)
    }

    override fun observeLoginData() {
        super.observeLoginData()
        getLoginViewModel().groupState.observe(
            viewLifecycleOwner
        ) { group2Resource: Resource<Group2>? ->
            val status = group2Resource?.status
            // A null resource gives a null status, which falls to the else branch and just hides
            // progress.
            when (status) {
                Resource.ResourceStatus.REQUESTING -> showProgress()
                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    loadGroupLogo(getSiteUrl(), group2Resource!!.data)
                    checkDomain(group2Resource.data)
                }

                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    showErrorMessage(3000)
                }

                else -> hideProgress()
            }
        }
    }

    private fun loadGroupLogo(domain: String, groupObject: Group2?) {
        if (groupObject != null) {
            val logoUrl = groupObject.mainColorSquareLogo
            val mUrl: String = if (logoUrl.startsWith("/")) {
                "https://$domain$logoUrl"
            } else {
                "https://$domain/$logoUrl"
            }
            Glide.with(this).load(mUrl).preload(Int.MIN_VALUE, Int.MIN_VALUE)
        }
    }

    private fun checkDomain(group: Group2) {
        Log.d(getLogTag(), "checkDomainSuccess(), initialSSOOption=" + ssoOption)
        // The restriction check comes before any SSO decision, so a disallowed site never reaches
        // proceedWithSso.
        if (AppContext.isDomainRestricted() && !getDomainValidator().isAllowed(getSiteUrl())) {
            onDomainNotAllowed(getSiteUrl())
        } else if (ssoOption != null) {
            proceedWithSso(this.ssoTypeValue, ssoOption, orgId, group)
        } else {
            // On success the type comes from ssoTypeValue, which falls back to
            // viewModel.getSsoOption() because ssoOption is null on this path; on error, type 0
            // with no option leads to the social or account page.
            viewModel.fetchSsoOption(this.siteUrl2, object : ResultCallback<SsoOption?> {
                override fun onSuccess(res: SsoOption?) {
                    proceedWithSso(ssoTypeValue, res, viewModel.getOrgId(), group)
                }

                override fun onError2(errorCode: Int, errorMessage: String) {
                    proceedWithSso(0, null, null, group)
                }
            })
        }
    }

    private val ssoTypeValue: Int
        get() {
            val option = ssoOption ?: viewModel.getSsoOption()
            return SsoUtils.getSsoType(option)
        }

    private val siteUrl2: String
        get() {
            var site = portalUrlEditText.text.toString().lowercase(Locale.ROOT)
            if (!TextUtils.isEmpty(site)) {
                site = site.trim()
            }
            if (site.startsWith("https://")) {
                site = site.substring(8)
            } else if (site.startsWith("http://")) {
                site = site.substring(7)
            }
            site = if (TextUtils.isEmpty(site)) {
                getString(R.string.empty_domain)
            } else {
                if (!DialogUtils.isFullDomain(site)) "%s.portal.example".format(site) else site
            }
            return site
        }

    /**
     * Reads the optional "pending_task" argument with the same API-level split as onCreate. It
     * then combines any meeting URI from it with the site, org id and identity provider id in
     * buildSsoUri.
     */
    private fun buildPendingTaskUri(idpId: String, orgId: String?): Uri {
        val args = arguments
        var pendingTask: PendingTask? = null
        if (args != null) {
            pendingTask = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("pending_task", PendingTask::class.java)
            } else {
                args.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }
        return buildSsoUri(
            getSiteUrl(),
            orgId,
            idpId,
            MeetingLinkUtils.getMeetingUriFromTask(pendingTask)
        )
    }

    /**
     * trim { it <= ' ' } removes spaces and control characters, so whitespace-only input keeps the
     * button disabled.
     */
    private fun updateContinueButtonState() {
        continueButton.isEnabled = !TextUtils.isEmpty(
            portalUrlEditText.text.toString().trim { it <= ' ' })
    }

    private fun bindViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener {
            val activity = getHostActivity()
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        portalUrlEditText = view.findViewById<TextInputEditText>(R.id.login_site_name)!!
        continueButton = view.findViewById<Button>(R.id.login_continue)!!
        errorText = view.findViewById<TextView>(R.id.tv_url_error_msg)!!
        // Every edit re-evaluates the button and hides the error shown by showErrorMessage.
        portalUrlEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueButtonState()
                errorText.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        continueButton.setOnClickListener(View.OnClickListener { v: View? -> submitSite() })
        // Starts disabled; the listener is added before setText(domain), so a prefilled domain
        // fires onTextChanged and enables the button.
        continueButton.isEnabled = false

        val faq = view.findViewById<View>(R.id.tv_faq)!!
        faq.setOnClickListener {
            val intent = PortalUrlHelpActivity.createIntent(getHostActivity())
            startActivity(intent)
        }
        // The help link shows only when the config_feature_announcement flag is enabled.
        faq.visibility =
            if (!BooleanResourceCache.getInstance().isEnabled(R.bool.config_feature_announcement)) View.GONE else View.VISIBLE
        if (null != domain) {
            portalUrlEditText.setText(domain)
        }
        val rootView = view.findViewById<ViewGroup>(R.id.root_layout)!!
        // Pads the root with the top and bottom of the system bars and IME combined, keeping the
        // existing left and right padding. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { view1: View, insets: WindowInsetsCompat ->
            val mins = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            rootView.setPadding(rootView.paddingLeft, mins.top, rootView.paddingRight, mins.bottom)
            Log.v(getLogTag(), "onApplyWindowInsets(), top=${mins.top}, bottom=${mins.bottom}")
            insets
        }
    }

    private fun proceedWithSso(
        ssoType: Int,
        ssoOption: SsoOption?,
        orgId: String?,
        groupObject: Group2
    ) {
        // Types 1, 2 and 4 open the SAML page; 3 starts external SSO with internalIdpId, or an
        // empty id when there is no option; any other value, including the 0 from a failed fetch,
        // goes to the social or account page.
        when (ssoType) {
            1, 2, 4 -> {
                showSamlLoginPage(ssoOption, orgId)
            }

            3 -> {
                startSsoLogin(
                    buildPendingTaskUri(
                        ssoOption?.internalIdpId ?: "",
                        orgId
                    )
                )
            }

            else -> {
                // The social page needs both the global social sign-in switch and Google or Apple
                // sign-in enabled on the group.
                if (DialogUtils.isSocialSignInEnabled() && (groupObject.isGoogleSignInEnabled || groupObject.isAppleSignInEnabled)) {
                    showSsoLoginPage(ssoOption)
                } else {
                    showAccountLoginPage(ssoOption, orgId)
                }
            }
        }
    }

    /**
     * Only code 3000 shows the invalid-domain text; other codes change nothing.
     */
    private fun showErrorMessage(errorCode: Int) {
        if (errorCode == 3000) {
            errorText.visibility = View.VISIBLE
            errorText.setText(R.string.domain_is_invalid)
        }
    }

    private fun submitSite() {
        DialogUtils.hideKeyboard(context, view)
        // When checkNetworkAndRun returns false, submission stops here; the lambda it is given
        // calls submitSite again.
        if (!DialogUtils.checkNetworkAndRun(context) { submitSite() }) {
            return
        }
        val site = getSiteUrl()
        // For a known domain, a LOGGED_OUT account goes straight to checkDomain with its stored
        // group and skips the group fetch; any other status refetches the group. onError2 is
        // empty, so a failed query leaves the screen unchanged.
        if (AccountManager.getInstance().findAccountByDomain(site) != null) {
            // Check account status
            AccountManager.getInstance().queryAccountStatusByDomain(
                site,
                object : ResultCallback<AccountEntity> {
                    override fun onSuccess(account: AccountEntity?) {
                        if (account != null && account.status === AccountEntity.Status.LOGGED_OUT) {
                            checkDomain(account.group)
                        } else {
                            getLoginViewModel().fetchGroup(site)
                        }
                    }

                    override fun onError2(errorCode: Int, errorMessage: String?) {}
                })
        } else {
            // New account
            getLoginViewModel().fetchGroup(site)
        }
    }

    /**
     * Writes into this fragment's own arguments and passes the same bundle on; a null option or
     * org id leaves any earlier value in place. A host that is not a LoginNavigator gets no
     * navigation.
     */
    private fun showSamlLoginPage(ssoOption: SsoOption?, orgId: String?) {
        Log.d(getLogTag(), "showM0SAMLSSOLoginPage()")
        val activity = getHostActivity()
        if (activity is LoginNavigator) {
            if (ssoOption != null) {
                arguments?.putParcelable("sso_option", ssoOption)
            }
            if (orgId != null) {
                arguments?.putString("org_id", orgId)
            }
            arguments?.putString("domain", getSiteUrl())
            activity.showSamlSsoLoginFragment(arguments, getNavigationExtras())
        }
    }

    private fun showAccountLoginPage(ssoOption: SsoOption?, orgId: String?) {
        Log.d(getLogTag(), "showAccountLoginPage()")
        val activity = getHostActivity()
        if (activity is LoginNavigator) {
            if (ssoOption != null) {
                arguments?.putParcelable("sso_option", ssoOption)
            }
            if (orgId != null) {
                arguments?.putString("org_id", orgId)
            }
            arguments?.putString("domain", getSiteUrl())
            activity.showAccountLoginFragment2(arguments, getNavigationExtras())
        }
    }

    /**
     * Unlike the other two pages, no org_id is written here, so only an org_id already in the
     * arguments is passed on.
     */
    private fun showSsoLoginPage(ssoOption: SsoOption?) {
        val activity = getHostActivity()
        if (activity is LoginNavigator) {
            if (ssoOption != null) {
                arguments?.putParcelable("sso_option", ssoOption)
            }
            arguments?.putString("domain", getSiteUrl())
            activity.showSingleOrgLoginFragment2(arguments, getNavigationExtras())
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): PortalUrlFragment {
            val fragment = PortalUrlFragment()
            val bundle = Bundle()
            if (args != null) {
                bundle.putAll(args)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
