/*
 * Runs a login screen for the single organization named by the "domain" argument. It reads the
 * domain, email and phone from the fragment arguments and asks the view model for that domain's
 * group. It then builds the title, the email/phone switch and the Google and Apple buttons from
 * that group. The continue button is enabled only while the visible input is valid, and pressing
 * it writes the chosen identifier back into the same arguments bundle and hands it to the
 * LoginNavigator activity. Login progress and results arrive through LiveData observers and
 * base-class callbacks, and end up as inline error text, an error dialog or navigation. setupViews
 * must run before updateGroupUi or onLoginError, because those touch the lateinit views it
 * assigns.
 */
package com.belrazo.mepwl.login

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.util.Log
import app.config.BooleanResourceCache
import app.model2.AccountEntity
import app.model2.Group2
import app.model2.GroupMember
import app.model2.SsoOption
import app.dialog.AlertDialogBuilder
import app.res.R
import resource.Resource
import app.util.SsoUtils
import app.media2.UrlUtils
import app.resource.VerificationCodeResource

class SingleOrgLoginFragment : BaseLoginFragment() {

    /**
     * Prefill values from the arguments; they choose the switch's starting mode in updateGroupUi
     * and are written into the inputs in setupViews.
     */
    private var initialEmail: String? = null
    private var initialPhone: String? = null
    /**
     * Email from the saved state, kept so onSaveInstanceState can write it out again when no view
     * was ever created.
     */
    private var savedEmail: String? = null
    private lateinit var titleText: TextView
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditView: EditPhoneNumberView
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var continueBtn: Button
    private lateinit var errorTv: TextView
    private lateinit var errorGroup: Group
    private lateinit var googleLoginBtn: Button
    private lateinit var appleLoginBtn: Button
    private lateinit var ssoDivider: View
    private lateinit var alertLayout: View
    private lateinit var poweredByLogoIv: ImageView

    override fun getLogTag(): String {
        return TAG
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_single_org_login, container, false)
    }

    /**
     * The domain is set on the shared login data only when the arguments carry one; otherwise the
     * value already held is kept and logged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedEmail = savedInstanceState?.getString("email")
        val args = arguments
        if (args != null) {
            val domain = args.getString("domain")
            if (domain != null) {
                getLoginData().setDomain(domain)
            }
            initialEmail = args.getString("email")
            initialPhone = args.getString("phone")
        }
        Log.d(TAG, "Initial domain=" + getLoginData().domain)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews(view)
        getLoginViewModel().fetchGroup(
            getLoginData().domain
        )
        if (savedInstanceState != null) {
            val email = savedInstanceState.getString("email")
            if (email != null) {
                emailEditText.setText(email)
            }
        }
    }

    /**
     * Uses the live field if the view was built, or else the previously saved value, for example
     * while the fragment sits on the back stack without a view. Empty text is not stored, so a
     * restore then leaves the field untouched.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val email = if (::emailEditText.isInitialized) emailEditText.text.toString() else savedEmail.orEmpty()
        if (email.isNotEmpty()) {
            outState.putString("email", email)
        }
    }

    /**
     * Tags the arguments with request code 100, so a later result carrying 100 can be recognised
     * in onActivityResultHandled.
     */
    override fun onVerificationCodeSent(loginData: LoginData, dataState: VerificationCodeResource<Void>) {
        Log.d(TAG, "onRequestVerificationCodeSuccess()")
        if (activity is LoginNavigator) {
            arguments?.putInt("arg_request_code", 100)
            (activity as LoginNavigator).showVerifyVerificationCodeFragment2(
                arguments,
                600, loginData, null
            )
        }
    }

    /**
     * Only request 100 with result 200 and a non-null bundle counts as an error. A missing
     * "error_code" reads as 0, which reaches the generic message in onLoginError.
     */
    override fun onActivityResultHandled(requestCode: Int, resultCode: Int, data: Bundle?) {
        if (requestCode == 100 && resultCode == 200 && data != null) {
            val errorCode = data.getInt("error_code")
            onLoginError(0, errorCode)
        }
    }

    /**
     * Every account event leads to the main screen; operationState is not examined.
     */
    override fun onAccountOperation(operationState: AccountEvent, account: AccountEntity) {
        launchMainScreen(getLoginData())
    }

    override fun onErrorCode(errorCode: Int) {
        // Show error dialog
        showErrorDialog(errorCode)
    }

    /**
     * Both observers are bound to viewLifecycleOwner, so they stop with the view. For the group,
     * only COMPLETED and FAILED change the UI, and FAILED passes null so the title is still set
     * and the switch is hidden. For the login result, REQUESTING shows progress and every other
     * state hides it.
     */
    override fun observeLoginData() {
        super.observeLoginData()
        val groupLiveData: LiveData<Resource<Group2>> = getLoginViewModel().groupState
        groupLiveData.observe(
            viewLifecycleOwner,
            Observer<Resource<Group2>> { result ->
                val groupState = result.status
                if (groupState === Resource.ResourceStatus.COMPLETED) {
                    val group = result.data
                    updateGroupUi(group)
                } else if (groupState === Resource.ResourceStatus.FAILED) {
                    updateGroupUi(null)
                }
            }
        )
        val groupMemberLiveData: LiveData<Resource<GroupMember>> = getLoginViewModel().loginResult
        groupMemberLiveData.observe(
            viewLifecycleOwner,
            Observer<Resource<GroupMember>> { result ->
                val loginState = result.status
                when (loginState) {
                    Resource.ResourceStatus.REQUESTING -> {
                        showProgress()
                    }

                    Resource.ResourceStatus.COMPLETED -> {
                        hideProgress()
                        handleLoginResult(
                            result.data,
                            getLoginData()
                        )
                    }

                    Resource.ResourceStatus.FAILED -> {
                        hideProgress()
                        onLoginError(
                            getLoginData().accountType,
                            result.errorCode
                        )
                    }

                    else -> {
                        hideProgress()
                    }
                }
            }
        )
    }

    /**
     * With a null group, hasSwitch is false, so the switch is hidden and email mode is forced.
     * When both initial values are present, or neither is, canSignUpWithPhone decides the mode; a
     * lone email or a lone phone picks its own mode. updateSsoButtons reads the view model's
     * group, not this parameter.
     */
    private fun updateGroupUi(group: Group2?) {
        titleText.text = getString(R.string.this_is_B_account, group?.displayName)

        val hasSwitch = group?.isPhoneNumberSignUpEnabled ?: false
        val canLoginWithPhone = group?.canSignUpWithPhone() ?: false

        if (hasSwitch) {
            emailOrPhoneSwitch.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(initialEmail) && !TextUtils.isEmpty(initialPhone)) {
                emailOrPhoneSwitch.setPhoneSelected(
                    canLoginWithPhone
                )
            } else if (!TextUtils.isEmpty(initialEmail)) {
                emailOrPhoneSwitch.setPhoneSelected(false)
            } else if (!TextUtils.isEmpty(initialPhone)) {
                emailOrPhoneSwitch.setPhoneSelected(true)
            } else {
                emailOrPhoneSwitch.setPhoneSelected(
                    canLoginWithPhone
                )
            }
        } else {
            emailOrPhoneSwitch.setPhoneSelected(false)
            emailOrPhoneSwitch.visibility = View.GONE
        }
        updateSsoButtons()
    }

    private fun setupViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }

        titleText = view.findViewById(R.id.login_title)!!
        emailLayout = view.findViewById(R.id.layout_email_login)!!
        emailEditText = view.findViewById(R.id.login_email)!!
        phoneEditView = view.findViewById(R.id.phone_number_view_login)!!
        emailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)!!
        continueBtn = view.findViewById(R.id.btn_login)!!
        errorGroup = view.findViewById(R.id.group_error_msg)!!
        errorTv = view.findViewById(R.id.text_error_msg)!!

        googleLoginBtn = view.findViewById(R.id.btn_log_in_with_google)!!
        appleLoginBtn = view.findViewById(R.id.btn_log_in_with_apple)!!
        ssoDivider = view.findViewById(R.id.divider_sso)!!
        alertLayout = view.findViewById(R.id.layout_alert)!!
        poweredByLogoIv = view.findViewById(R.id.iv_powered_by_logo)!!

        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        // Returning false leaves the editor action to default handling, so IME_ACTION_NEXT still
        // moves focus.
        emailEditText.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? -> false }
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Every keystroke re-validates for the current mode and clears any inline error.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateContinueButton(emailOrPhoneSwitch.isPhoneSelected())
                errorGroup.visibility = View.GONE
            }
        })
        // setText fires the watcher above, so the button state is computed straight away for the
        // prefilled email.
        if (initialEmail != null) {
            emailEditText.setText(initialEmail)
        }
        phoneEditView.setFragmentManager(parentFragmentManager)
        // The phone watcher always validates in phone mode, whichever input is showing.
        phoneEditView.setPhoneNumberWatcher { request -> updateContinueButton(true) }
        if (initialPhone != null) {
            phoneEditView.setE164PhoneNumber(initialPhone)
        }

        // setup email or phone switch
        emailOrPhoneSwitch.setOnClickListener(View.OnClickListener { emailOrPhoneSwitch.setPhoneSelected(emailLayout.isShown) })
        // Together with the click listener above, which selects phone whenever the email layout is
        // showing, a click toggles modes. This listener then shows exactly one input and re-checks
        // the button for it.
        emailOrPhoneSwitch.setOnSelectedListener { forPhone ->
            if (forPhone) {
                emailLayout.visibility = View.GONE
                phoneEditView.visibility = View.VISIBLE
            } else {
                emailLayout.visibility = View.VISIBLE
                phoneEditView.visibility = View.GONE
            }
            updateContinueButton(forPhone)
        }

        continueBtn.setOnClickListener { onContinueClicked() }

        // The logo is shown only when the watermark flag is off.
        poweredByLogoIv.visibility =
            if (!BooleanResourceCache.getInstance()
                    .isEnabled(R.bool.belrazo_enable_mep_main_screen_watermark)
            ) View.VISIBLE else View.GONE

        // Each social button builds its URI from a different code and opens it through UiUtils.
        googleLoginBtn.setOnClickListener(View.OnClickListener {
            val loginSsoUrl = getSocialLoginUri(500)
            Log.d(TAG, "Open google login url: $loginSsoUrl")
            UiUtils.openUri(requireContext(), loginSsoUrl)
        })

        appleLoginBtn.setOnClickListener(View.OnClickListener {
            val loginSsoUrl = getSocialLoginUri(600)
            Log.d(TAG, "Open apple login url: $loginSsoUrl")
            UiUtils.openUri(requireContext(), loginSsoUrl)
        })

        // Update the SSO buttons' visibility
        updateSsoButtons()
        // Both calls run before the group fetch completes, so the SSO buttons first reflect
        // whatever group the view model already holds; updateGroupUi refreshes them later.
        updateSsoAlert()

        val contentContainer = view.findViewById<ViewGroup>(R.id.content_container)!!
        // The bottom padding uses the union of system-bar and keyboard insets, so content stays
        // above the IME. Left and right padding are kept, and the insets are returned unconsumed
        // for child views.
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer) { v: View, insets: WindowInsetsCompat ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            contentContainer.setPadding(
                contentContainer.paddingLeft,
                systemInsets.top,
                contentContainer.paddingRight,
                systemInsets.bottom
            )
            Log.v(TAG, "onApplyWindowInsets(), bottom=" + systemInsets.bottom)
            insets
        }
    }

    private fun isPhoneSignUpEnabled(): Boolean {
        return getLoginViewModel().group.isPhoneNumberSignUpEnabled
    }

    /**
     * Phone mode needs both the group's permission and the switch. The other identifier's key is
     * removed, so the next screen sees only one of "email" or "phone" in the mutated arguments.
     */
    private fun onContinueClicked() {
        DialogUtils.hideKeyboard(activity, view)

        val forPhone = isPhoneSignUpEnabled() && emailOrPhoneSwitch.isPhoneSelected()
        if (forPhone) {
            val phoneNumber = phoneEditView.e164Number
            val args = arguments
            if (args != null) {
                if (args.containsKey("email")) {
                    args.remove("email")
                }
                args.putString("phone", phoneNumber)
            }
        } else {
            val email = emailEditText.text.toString()
            val args = arguments
            if (args != null) {
                args.putString("email", email)
                if (args.containsKey("phone")) {
                    args.remove("phone")
                }
            }
        }

        val activity = this.activity
        if (activity is LoginNavigator) {
            (activity as LoginNavigator).showAccountLoginFragment2(
                getArguments(),
                getNavigationExtras()
            )
        }
    }

    /**
     * 413 and 429 get their own title and message. Every other code gets the generic text with a
     * different OK label, except 3000, which gets the duplicate-mobile text when not in restricted
     * mode.
     */
    private fun showErrorDialog(errorCode: Int) {
        val context = requireContext()
        val dialogBuilder = AlertDialogBuilder(context)
        var titleId: Int
        var messageId: Int
        var okButtonId = R.string.ok
        when (errorCode) {
            413 -> {
                titleId = R.string.Verification_Failed
                messageId = R.string.A_user_should_only_require_one_verification_code_in_every_10_minuts_
            }

            429 -> {
                titleId = R.string.Verification_Failed_
                messageId = R.string.Server_is_busy_PLZ_retry
            }

            else -> {
                okButtonId = R.string.OK
                messageId = R.string.Request_failed_PLZ_retry
                titleId = R.string.mep_error_header
                if (errorCode == 3000 && !DialogUtils.isRestrictedMode(activity)) {
                    titleId = R.string.Mobile_already_exist_in_other_org
                    messageId = R.string.You_should_deactivate_all_dup_mobiles
                }
            }
        }
        dialogBuilder.setTitle(titleId).setMessage(messageId)
            .setPositiveButton(okButtonId, null)
        dialogBuilder.show()
    }

    /**
     * On API 33 and above, the typed getParcelable is used; older releases use the untyped call,
     * and "as?" yields null for a value of the wrong type. The alert shows only when
     * "use_saml_sso" is true and getSsoType returns 0.
     */
    private fun updateSsoAlert() {
        val args = arguments
        val ssoOption =
            if (args == null) null else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) args.getParcelable(
                "sso_option",
                SsoOption::class.java
            ) else args.getParcelable<Parcelable>("sso_option") as? SsoOption
        val canRunSso = SsoUtils.getSsoType(ssoOption)
        val useSsoAlert = args?.getBoolean("use_saml_sso") ?: false
        if (useSsoAlert && canRunSso == 0) {
            alertLayout.visibility = View.VISIBLE
        } else {
            alertLayout.visibility = View.GONE
        }
    }

    /**
     * The parameter is a mode flag: true validates the phone view, false checks the trimmed email
     * text.
     */
    private fun updateContinueButton(phoneNumber: Boolean) {
        if (phoneNumber) {
            continueBtn.isEnabled = phoneEditView.isValidNumber()
        } else {
            val emailAddress: String = emailEditText.text.toString().trim()
            continueBtn.isEnabled = UrlUtils.isEmail(emailAddress)
        }
    }

    /**
     * The divider depends on isShown, which also needs the buttons' ancestors to be visible and
     * attached. It therefore appears only when at least one SSO button is actually on screen.
     */
    private fun updateSsoButtons() {
        googleLoginBtn.visibility =
            if (getLoginViewModel().group.isGoogleSignInEnabled) View.VISIBLE else View.GONE
        appleLoginBtn.visibility =
            if (getLoginViewModel().group.isAppleSignInEnabled) View.VISIBLE else View.GONE
        ssoDivider.visibility =
            if (googleLoginBtn.isShown || appleLoginBtn.isShown) View.VISIBLE else View.GONE
    }

    /**
     * Any login error hides the SSO alert and shows the inline error. 2000 names the email, or the
     * phone number when the email is empty. 80000 and 80010 share one message, and unlisted codes
     * show the generic header.
     */
    override fun onLoginError(accountType: Int, errorCode: Int) {
        // Hide the SSO alert
        alertLayout.visibility = View.GONE

        errorGroup.visibility = View.VISIBLE
        var errorMessage: String? = null
        errorMessage =
            when (errorCode) {
                2000 -> {
                    val userName =
                        if (TextUtils.isEmpty(getLoginData().email)) getLoginData().phoneNumber else getLoginData().email
                    getString(R.string.User_has_logged_too_many_times, userName)
                }

                2010 -> {
                    resources.getString(R.string.Account_Maintaining)
                }

                2083 -> {
                    resources.getString(R.string.Login_not_allowed)
                }

                80000, 80010 -> {
                    resources.getString(R.string.Org_no_exist_)
                }

                2080 -> {
                    getString(R.string.User_already_logined_other_client)
                }

                2081 -> {
                    getString(R.string.Log_in_failed_In_this_MEP_domain2, getLoginData().email)
                }

                403 -> {
                    getString(R.string.Forbidden_Error_Retired_GDPR)
                }

                else -> {
                    getString(R.string.mep_error_header)
                }
            }
        errorTv.text = errorMessage
    }

    /**
     * create always gives the fragment a non-null bundle. Copying the entries means the in-place
     * edits from onContinueClicked and onVerificationCodeSent change the fragment's bundle, not
     * the caller's.
     */
    companion object {
        private const val TAG = "SingleOrgLoginFragment"

        @JvmStatic
        fun create(args: Bundle?): SingleOrgLoginFragment {
            val fragment = SingleOrgLoginFragment()

            // Copy the given arguments, if any.
            val newArgs = Bundle()
            if (args != null && !args.isEmpty) {
                newArgs.putAll(args)
            }

            fragment.setArguments(newArgs)
            return fragment
        }
    }
}
