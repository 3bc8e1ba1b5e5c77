/*
 * A login screen where the user picks email or phone with a switch, enters it and asks for a
 * verification code; it also opens Google and Apple login URLs and routes to a portal-URL screen
 * in SAML or manual mode. onCreate captures prefill values from the arguments, and bindViews, run
 * from onViewCreated, wires every view and applies them. Every text edit, phone change or switch
 * selection funnels into updateLoginButton, which enables login only when the visible input
 * validates. onLoginClicked writes the chosen identity into the shared login data and calls the
 * view model, and observeLoginData turns the view model's LiveData into progress, navigation
 * through a LoginNavigator host, or an error dialog.
 */
package com.belrazo.mepwl.login

import app.resource.VerificationCodeResource
import resource.Resource
import app.dialog.AlertDialogBuilder
import app.media2.UrlUtils
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import app.res.R
import com.belrazo.util.Log

class GlobalLoginFragment : BaseLoginFragment() {
    /**
     * Assigned only in bindViews; being lateinit, any access before the view is bound throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mEmailLayout: TextInputLayout
    private lateinit var mEmailEditText: TextInputEditText
    private lateinit var mPhoneEditView: EditPhoneNumberView
    private lateinit var mEmailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var mLoginBtn: MaterialButton

    /**
     * Filled from the "email" and "phone" argument keys in onCreate; null when the key or the
     * whole arguments bundle is absent, and then the field is left as the layout has it.
     */
    private var initialEmail: String? = null
    private var initialPhone: String? = null

    /**
     * Runs on every onViewCreated, so a recreated view gets fresh listeners and the same prefill
     * again; each !! means a missing id in the layout throws NullPointerException here.
     */
    private fun bindViews(rootView: View) {
        rootView.findViewById<Toolbar>(R.id.mcv_toolbar)!!.apply {
            setTitle(R.string.label_login)
            setNavigationOnClickListener {
                onBackClicked(it)
            }
        }

        mEmailLayout = rootView.findViewById(R.id.input_layout_email_login)!!
        mEmailEditText = rootView.findViewById(R.id.edit_email_login)!!
        mPhoneEditView = rootView.findViewById(R.id.phone_number_view_login)!!
        mEmailOrPhoneSwitch = rootView.findViewById(R.id.switch_email_or_phone)!!
        mLoginBtn = rootView.findViewById(R.id.btn_login)!!

        mEmailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        // Only onTextChanged acts, re-checking the button on each keystroke; mLoginBtn and the
        // switch are already assigned above, so the watcher can run as soon as setText below fires
        // it.
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButton()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        initialEmail?.let {
            mEmailEditText.setText(it)
        }

        mPhoneEditView.setFragmentManager(parentFragmentManager)
        mPhoneEditView.setPhoneNumberWatcher { onPhoneNumberChanged() }

        initialPhone?.let {
            // The prefill is handed over as E.164 text, the same form getE164Number yields when
            // the login request is built.
            mPhoneEditView.setE164PhoneNumber(it)
        }
        mEmailOrPhoneSwitch.apply {
            // A click flips the current selection; the selected listener is what swaps the visible
            // input and refreshes the button.
            setOnClickListener { v->onEmailPhoneSwitchClicked(v) }
            setOnSelectedListener { s -> onEmailOrPhoneSelected(selected = s) }
        }
        mLoginBtn.apply {
            // This runs after the initial email and phone have been applied, so the button state
            // is re-evaluated here against the prefilled input, and again at every text, phone or
            // switch change.
            isEnabled = false
            updateLoginButton()
            setOnClickListener { v-> onLoginClicked(v) }
        }

        val signupHint = rootView.findViewById<TextView>(R.id.mcv_login_signup_hint)!!
        // The prefix text string resource (R.string.We_ll..._Or_you_can)
        val signupHintPrefix = getString(R.string.signup_hint_prefix)
        val signupLabel = getString(R.string.log_in_manually_instead)
        // The span runs from the prefix length to the end, so it covers the separating space plus
        // the label; with a 10-character prefix and a 6-character label the string is 17 long and
        // the clickable range is 10 to 17.
        val signupHintString = "$signupHintPrefix $signupLabel"

        val spannableHint = SpannableString(signupHintString)
        spannableHint.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val navigator = activity
                if (navigator is LoginNavigator) {
                    // Written into this fragment's own arguments bundle, so the flag stays set for
                    // later navigations until the SAML button writes true; with no arguments the
                    // write is skipped and null is forwarded.
                    arguments?.putBoolean("use_saml_sso", false)
                    navigator.showInputPortalUrlFragment2(arguments, getNavigationExtras())
                }
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link colour from the default ClickableSpan styling but drops the
                // underline.
                ds.isUnderlineText = false
            }
        }, signupHintPrefix.length, spannableHint.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        signupHint.text = spannableHint
        // Without LinkMovementMethod the TextView does not dispatch taps to the ClickableSpan.
        signupHint.movementMethod = LinkMovementMethod.getInstance()

        rootView.findViewById<Button>(R.id.mcv_google_login)!!.setOnClickListener {v-> onGoogleLoginClicked(v) }
        rootView.findViewById<Button>(R.id.mcv_apple_login)!!.setOnClickListener {v-> onAppleLoginClicked(v) }
        rootView.findViewById<Button>(R.id.mcv_saml_login)!!.setOnClickListener {v-> onSamlLoginClicked(v) }

        val contentLayout = rootView.findViewById<ViewGroup>(R.id.mcv_content_layout)!!
        val appBarLayout = rootView.findViewById<AppBarLayout>(R.id.mcv_app_bar)!!
        // The listener hands the insets back unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(contentLayout) { v, insets ->
            onApplyInsets(appBarLayout, contentLayout, v, insets)
        }
    }

    private fun onBackClicked(view: View) {
        // Going through the dispatcher lets any registered back callbacks run first; a detached
        // fragment does nothing.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onAppleLoginClicked(view: View) {
        // 600: Apple login
        val url = getSocialLoginUri(600)
        Log.d(TAG, "Open apple login url: $url")
        UiUtils.openUri(requireContext(), url)
    }

    private fun onSamlLoginClicked(view: View) {
        // A host that is not a LoginNavigator returns before the arguments are touched.
        val navigator = (activity as? LoginNavigator) ?: return
        arguments?.putBoolean("use_saml_sso", true)
        navigator.showInputPortalUrlFragment2(arguments, getNavigationExtras())
    }

    private fun onApplyInsets(
        appBarLayout: AppBarLayout,
        contentLayout: ViewGroup,
        v: View,
        insetsCompat: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // Asking for system bars and IME together yields the larger inset per side, so with a 48px
        // navigation bar and a 300px keyboard the bottom value is 300 and the content is padded
        // clear of the keyboard.
        val systemInsets =
            insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        // Only the top of the app bar and the bottom of the content are replaced; other sides keep
        // their current padding, so repeated inset passes overwrite rather than accumulate.
        appBarLayout.setPadding(
            appBarLayout.paddingLeft,
            systemInsets.top,
            appBarLayout.paddingRight,
            appBarLayout.paddingBottom
        )
        contentLayout.setPadding(
            contentLayout.paddingLeft,
            contentLayout.paddingTop,
            contentLayout.paddingRight,
            systemInsets.bottom
        )
        Log.v(TAG, "onApplyWindowInsets(), top=${systemInsets.top}, bottom=${systemInsets.bottom}")
        return insetsCompat
    }

    private fun onPhoneNumberChanged() {
        updateLoginButton()
    }

    private fun onEmailPhoneSwitchClicked(view: View) {
        mEmailOrPhoneSwitch.setPhoneSelected(!mEmailOrPhoneSwitch.isPhoneSelected())
    }

    /**
     * true means phone mode; the hidden input keeps its text, so switching back restores what was
     * typed.
     */
    private fun onEmailOrPhoneSelected(selected: Boolean) {
        if (selected) {
            mEmailLayout.visibility = View.GONE
            mPhoneEditView.visibility = View.VISIBLE
        } else {
            mEmailLayout.visibility = View.VISIBLE
            mPhoneEditView.visibility = View.GONE
        }
        updateLoginButton()
    }

    private fun onLoginClicked(view: View) {
        // Overwrites any earlier login type, which the orgList observer compares against 500 and
        // 600.
        getLoginData().setLoginType(400)
        val phoneNumber: String?
        val email: String?
        if (mEmailOrPhoneSwitch.isPhoneSelected()) {
            phoneNumber = mPhoneEditView.getE164Number()
            getLoginData().setPhoneNumber(phoneNumber)
            getLoginData().setEmail(null)
            getLoginData().setVerificationType("sms")
            email = null
        } else {
            // Trimmed the same way updateLoginButton trims it, so the text sent is the text that
            // passed validation.
            email = mEmailEditText.text.toString().trim()
            getLoginData().setEmail(email)
            getLoginData().setPhoneNumber(null)
            getLoginData().setVerificationType("email")
            phoneNumber = null
        }
        // When this returns false the login data has still been updated above, but no request is
        // made and nothing is shown.
        if (BaseLoginFragment.isActionAllowed()) {
            val groupDomains = getLoginData().getDomain()
            // A null or empty domain list sends the code through the global call; otherwise the
            // domain-scoped call gets a final flag that is true only in email mode.
            if (groupDomains.isNullOrEmpty()) {
                loginViewModel.sendGlobalVerificationCode(email, phoneNumber)
            } else {
                loginViewModel.sendVerificationCode(groupDomains, null, email, phoneNumber, !email.isNullOrEmpty())
            }
        }
    }

    private fun onGoogleLoginClicked(view: View) {
        // 500: Google login
        val url = getSocialLoginUri(500)
        Log.d(TAG, "Open google login url: $url")
        UiUtils.openUri(requireContext(), url)
    }

    private fun updateLoginButton() {
        // Only the visible mode is checked, so an invalid hidden email does not block a valid
        // phone number and vice versa.
        if (mEmailOrPhoneSwitch.isPhoneSelected()) {
            mLoginBtn.isEnabled = mPhoneEditView.isValidNumber()
        } else {
            // check email format
            val email = mEmailEditText.text.toString().trim()
            mLoginBtn.isEnabled = UrlUtils.isEmail(email)
        }
    }

    private fun showErrorDialog(errorCode: Int) {
        val title: Int
        val message: Int
        val btnLabel: Int

        // 3000 depends on connectivity at the moment the dialog is built: offline shows the
        // connection error, online falls back to the same invalid-email text as every unlisted
        // code.
        when (errorCode) {
            429 -> {
                title = R.string.label_too_many_requests
                message = R.string.msg_verification_code_too_many_requests
                btnLabel = R.string.label_OK
            }

            413 -> {
                title = R.string.label_permission_denied
                message = R.string.msg_permission_denied
                btnLabel = R.string.label_OK
            }

            3000 -> {
                if (!DialogUtils.isNetworkAvailable(activity)) {
                    title = R.string.IDS_CONNECTION_ERROR
                    message = R.string.msg_no_internet_connection
                    btnLabel = R.string.OK
                } else {
                    title = R.string.label_error
                    message = R.string.msg_invalid_email
                    btnLabel = R.string.OK
                }
            }

            else -> {
                title = R.string.label_error
                message = R.string.msg_invalid_email
                btnLabel = R.string.OK
            }
        }
        // A null listener on the positive button means it only dismisses the dialog.
        AlertDialogBuilder(requireContext()).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(btnLabel, null)
            show()
        }
    }

    override fun observeLoginData() {
        super.observeLoginData()
        // Bound to viewLifecycleOwner, so these observers detach with the view and are re-added
        // with each new view; a null state lands in the else branch and just hides progress.
        loginViewModel.verificationState.observe(viewLifecycleOwner) { dataState ->
            when (dataState?.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    showProgress()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    val navigator = activity
                    if (navigator is LoginNavigator) {
                        navigator.showVerifyVerificationCodeFragment2(
                            arguments,
                            200,
                            getLoginData(),
                            null,
                        )
                    }
                }

                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    // dataState cannot be null here, because a null state has a null status and
                    // never matches FAILED.
                    showErrorDialog(dataState.errorCode)
                }

                else -> {
                    hideProgress()
                }
            }
        }
        // The org list is built on every completion, but portal lookup follows only for login type
        // 500 with a Google email or 600 with an Apple email; any other completion just hides
        // progress.
        loginViewModel.orgList.observe(viewLifecycleOwner) { dateState ->
            when (dateState.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    showProgress()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    Log.d(TAG, "Query orgs completed")
                    hideProgress()
                    val groups = loginViewModel.buildOrgList(dateState.getData(), requireContext())
                    // 500: Google login, 600: Apple login
                    if (getLoginData().getLoginType() == 500) {
                        val email = getLoginData().getGoogleEmail()
                        if (email != null) {
                            loginViewModel.lookupPortalAccounts(groups, getLoginData())
                        }
                    } else if (getLoginData().getLoginType() == 600) {
                        val email = getLoginData().getAppleEmail()
                        if (email != null) {
                            loginViewModel.lookupPortalAccounts(groups, getLoginData())
                        }
                    }
                }

                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                }

                else -> {
                    hideProgress()
                }
            }
        }
        // A null emission is ignored entirely, leaving any progress indicator as it was.
        loginViewModel.portalAccountsLiveData.observe(viewLifecycleOwner) { dateState ->
            if (dateState != null) {
                when (dateState.getStatus()) {
                    Resource.ResourceStatus.REQUESTING -> {
                        showProgress()
                    }

                    Resource.ResourceStatus.COMPLETED -> {
                        hideProgress()
                        val navigator = activity
                        if (navigator is LoginNavigator) {
                            // The portal list receives the lookup result together with the current
                            // login data and this fragment's arguments.
                            navigator.showPortalListFragment(arguments, getLoginData(), dateState.getData())
                        }
                    }

                    Resource.ResourceStatus.FAILED -> {
                        hideProgress()
                    }

                    else -> {
                        hideProgress()
                    }
                }
            }
        }
    }

    /**
     * Needs the view to be bound; the TextWatcher fires, so the login button is disabled again in
     * email mode.
     */
    fun clearEmail() {
        mEmailEditText.setText("")
    }

    /**
     * Errors reported through the base class share the same code-to-dialog mapping as FAILED
     * verification states.
     */
    override fun onErrorCode(errorCode: Int) {
        showErrorDialog(errorCode)
    }

    /**
     * Navigates with the supplied loginData rather than getLoginData(); dataState is not read.
     */
    override fun onLoginDataReady(
        loginData: LoginData,
        dataState: VerificationCodeResource<Void>
    ) {
        val navigator = activity
        if (navigator is LoginNavigator) {
            navigator.showVerifyVerificationCodeFragment2(
                arguments,
                600,
                loginData,
                null
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per fragment instance, so later view recreations reapply these same values,
        // not whatever the user typed.
        arguments?.apply {
            initialEmail = getString("email")
            initialPhone = getString("phone")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.mcv_layout_global_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)

    }

    override fun getLogTag(): String {
        return TAG
    }

    companion object Factory {
        private const val TAG = "GlobalLoginFragment"

        @JvmStatic
        fun newInstance(arguments: Bundle?): GlobalLoginFragment {
            val fragment = GlobalLoginFragment()
            val args = Bundle()
            arguments?.let {
                args.putAll(it)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
