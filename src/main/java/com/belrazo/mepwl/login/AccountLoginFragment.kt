/*
 * Drives the account login screen for one domain in two modes: password login (loginType 100) and
 * passwordless code login (loginType 400), using either email or phone number. bindViews wires
 * every widget and listener. onViewCreated then asks loginViewModel for the group, and the group
 * state reshapes the screen through updateGroardUi. User actions fill the shared loginData and
 * either start a password login or request a verification code. The overridden callbacks then
 * route to the two-factor activity, to code verification, or to error dialogs and an inline error.
 * The views are lateinit, so every UI helper assumes bindViews has already run.
 */
package com.belrazo.mepwl.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import app.res.R
import com.belrazo.mepwl.password.ForgotPasswordActivity
import com.belrazo.mepwl.twofa.TwoFAActivity
import com.belrazo.util.Log
import app.dialog.AlertDialogBuilder
import resource.Resource
import app.resource.VerificationCodeResource
import app.config.BooleanResourceCache
import app.media2.UrlUtils
import app.model2.AccountEntity
import app.model2.Group2
import app.util.BrowserUtils
import biometric.PromptOptions
import pending.AccountHelper
import pending.PendingTask

class AccountLoginFragment : BaseLoginFragment() {

    private lateinit var titleTv: TextView

    private lateinit var emailLayout: TextInputLayout
    /**
     * Email restored from saved state in onCreate. onSaveInstanceState falls back to it when the
     * email field was never bound, so the value survives a save made without a view.
     */
    private var savedEmail: String? = null
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditView: EditPhoneNumberView
    private lateinit var pwdLayout: TextInputLayout
    private lateinit var pwdEditText: TextInputEditText

    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch

    private lateinit var loginBtn: Button
    private lateinit var forgotPwdBtn: Button
    private lateinit var errorTv: TextView
    private lateinit var errorGroup: Group
    private lateinit var fingerprintBtn: ImageButton
    private lateinit var poweredByLogoIv: ImageView
    private lateinit var versionTv: TextView
    private lateinit var loginBtnLayout: View

    private lateinit var continueBtn: Button

    private lateinit var loginTypeSwitchBanner: View
    private lateinit var loginTypeSwitchTv: TextView

    /**
     * Prefill values read from the fragment arguments in onCreate. bindViews writes them into the
     * fields, and updateGroardUi uses them to pick which side the switch starts on.
     */
    private var initialEmail: String? = null
    private var initialPhone: String? = null

    private fun submitCredentials() {
        // Returns early when the network check returns false. It passes this same method as the
        // callback, so the same submit can be run again.
        if (!DialogUtils.checkNetworkAndRun(context) { submitCredentials() }) {
            return
        }
        DialogUtils.hideKeyboard(hostActivity, view)
        // 400: verification code login
        loginData.loginType = 400
        // loginData is filled before the request so that onVerificationCodeSent and
        // buildPendingMessage can later read loginType, verificationType and the account id.
        loginData.domain = domain
        var phoneNumber: String? = null
        var email: String? = null
        // Phone is used only when the group enables phone sign-up (the same flag that shows the
        // switch) and the switch is on phone. Otherwise the email text is sent, and the unused
        // field is cleared in either case.
        if (isPhoneNumberPrimary() && emailOrPhoneSwitch.isPhoneSelected) {
            phoneNumber = phoneEditView.e164Number
            loginData.phoneNumber = phoneNumber
            loginData.email = null
            loginData.verificationType = "sms"
        } else {
            email = emailEditText.text.toString()
            loginData.email = email
            loginData.phoneNumber = null
            loginData.verificationType = "email"
        }

        // The last argument is true only on the email path with non-empty text. On the phone path
        // email stays null, so it is false.
        loginViewModel.sendVerificationCode(
            domain,
            null,
            email,
            phoneNumber,
            !email.isNullOrEmpty()
        )
    }

    private fun openForgotPassword() {
        startActivity(ForgotPasswordActivity.createIntent(hostActivity, domain))
    }

    /**
     * Used by onLoginError for code 3000; unlike showErrorDialog, it shows the same dialog on
     * every layout.
     */
    private fun showLoginErrorDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Login_failed)
            .setMessage(R.string.L_Invalid_Email_Address_Or_Password)
            .setPositiveButton(R.string.OK, null)
            .show()
    }

    /**
     * Used by onLoginError for code 401.
     */
    private fun showPermissionDeniedDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Permission_Denied)
            .setMessage(R.string.L_No_Permission_Access_Cling_Workspace_Contact_Admin)
            .setPositiveButton(R.string.OK, null)
            .show()
    }

    /**
     * Switches to password mode: shows the password field and login button, and hides Continue. It
     * flips the banner link to offer code login and re-evaluates the fingerprint button, which
     * needs loginType 100. Called from bindViews and from LoginTypeSpan.
     */
    internal fun showPasswordLogin() {
        // 100: password login
        loginData.loginType = 100
        pwdLayout.visibility = View.VISIBLE
        loginBtnLayout.visibility = View.VISIBLE
        continueBtn.visibility = View.GONE
        updateLoginTypeText(true)
        updateFingerprintVisibility()
    }

    /**
     * Starts from the generic title, message and OK button, then overrides them per error code.
     * For 3000 on a tablet layout nothing is overridden, so the generic Something_went_wrong
     * dialog shows. On a phone layout, 3000 shows Login_failed with the default OK button.
     */
    private fun showErrorDialog(error: Int) {
        var title = R.string.Something_went_wrong
        var message = R.string.L_Error_Common
        var btnText: Int = R.string.OK
        when (error) {
            413 -> {
                title = R.string.Internal_Server_Error
                message = R.string.L_Internal_Server_Error
                btnText = R.string.Close
            }
            429 -> {
                title = R.string.Server_is_too_busy
                message = R.string.L_Server_is_too_busy
                btnText = R.string.Close
            }
            3000 -> if (!DialogUtils.isTabletLayout()) {
                title = R.string.Login_failed
                message = R.string.L_Invalid_Email_Address_Or_Password
            }
        }
        AlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(btnText, null)
            .show()
    }

    /**
     * Switches to code mode: hides the password field and login button and shows Continue, whose
     * click runs submitCredentials.
     */
    internal fun showContinueStep() {
        loginData.loginType = 400
        pwdLayout.visibility = View.GONE
        loginBtnLayout.visibility = View.GONE
        continueBtn.visibility = View.VISIBLE
        updateLoginTypeText(false)
        updateFingerprintVisibility()
    }

    /**
     * Continue needs a valid phone number, or text that UrlUtils.isEmail accepts. The email is
     * trimmed first, so surrounding spaces do not change the result.
     */
    private fun updateContinueEnabled(isPhone: Boolean) {
        if (isPhone) {
            continueBtn.isEnabled = phoneEditView.isValidNumber
        } else {
            val email = emailEditText.text.toString().trim()
            continueBtn.isEnabled = UrlUtils.isEmail(email)
        }
    }

    /**
     * Shown only in password mode with biometrics available. It is re-run on each mode change, on
     * resume and on URI changes, since either condition may change then.
     */
    private fun updateFingerprintVisibility() {
        fingerprintBtn.visibility =
            if ((loginData.loginType == 100) && biometricHelper.isAvailable) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Login needs a non-blank password plus a valid identifier for the selected side. A password
     * of only spaces trims to empty and keeps the button disabled.
     */
    private fun updateLoginButtonEnabled(isPhone: Boolean) {
        val pwd = pwdEditText.text.toString().trim()
        val isPwdEnabled = pwd.isNotEmpty()
        if (isPhone) {
            loginBtn.isEnabled = phoneEditView.isValidNumber && isPwdEnabled
        } else {
            val email = emailEditText.text.toString().trim()
            loginBtn.isEnabled = UrlUtils.isEmail(email) && isPwdEnabled
        }
    }

    /**
     * A null group counts as magic-code enabled, leaving the banner up to
     * DialogUtils.isLoginTypeBannerEnabled alone. bindViews passes null before the group loads,
     * and updateGroardUi passes null after a failed load.
     */
    private fun updateLoginTypeBanner(group: Group2?) {
        val isMagicCodeEnabled = group?.isMagicCodeLoginEnabled ?: true
        val enabled = (DialogUtils.isLoginTypeBannerEnabled() &&
                isMagicCodeEnabled)
        loginTypeSwitchBanner.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Builds "<leading> <link>" and makes everything from the end of the leading text to the end
     * clickable, including the separating space. For example, a 10-character leading text gives a
     * span from index 10 to the string length. The link offers the other mode, so isPwdLogin true
     * links to code login.
     */
    private fun updateLoginTypeText(isPwdLogin: Boolean) {
        val leadingText = getString(
            if (isPwdLogin) R.string.Or_you_can else R.string.Password_free_login_Or_you_can
        )
        val linkText = getString(
            if (isPwdLogin) R.string.log_in_with_code_instead else R.string.log_in_with_password_instead
        )
        val spannableString = SpannableString("$leadingText $linkText")
        spannableString.setSpan(
            LoginTypeSpan(isPwdLogin, this),
            leadingText.length,
            spannableString.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        loginTypeSwitchTv.text = spannableString
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        loginTypeSwitchTv.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Applies the loaded group to the screen, or defaults when a failed load passes null.
     */
    private fun updateGroardUi(data: Group2?) {
        titleTv.text = getString(R.string.L_Welcome_Back_Tenant, data?.displayName)
        val isDualFieldsEnabled = data?.isPhoneNumberSignUpEnabled ?: false
        val isPhonePrimary = data?.canSignUpWithPhone() ?: false
        val isShowButtonEnabled = data?.isPasswordShowButtonEnabled ?: true
        // With dual fields, the starting side follows a precedence. A prefilled email picks email;
        // otherwise a prefilled phone picks phone; otherwise canSignUpWithPhone decides. For
        // example, passing both email and phone in the arguments still selects email.
        if (isDualFieldsEnabled) {
            emailOrPhoneSwitch.visibility = View.VISIBLE
            emailOrPhoneSwitch.isPhoneSelected = if (!TextUtils.isEmpty(initialEmail)) {
                false
            } else if (!TextUtils.isEmpty(initialPhone)) {
                true
            } else {
                isPhonePrimary
            }
        } else {
            // Without dual fields, the switch is forced to email and hidden, so the phone branch
            // in doLogin and submitCredentials is not taken.
            emailOrPhoneSwitch.isPhoneSelected = false
            emailOrPhoneSwitch.visibility = View.GONE
        }

        pwdLayout.isPasswordVisibilityToggleEnabled = isShowButtonEnabled

        updateLoginTypeBanner(data)

        val showPoweredBy = !BooleanResourceCache.getInstance()
            .isEnabled(R.bool.hide_powered_by_logo)
        poweredByLogoIv.visibility = if (showPoweredBy) View.VISIBLE else View.GONE

        // The version label, hidden in bindViews, appears once the group state completes or fails.
        versionTv.visibility = View.VISIBLE
    }

    /**
     * In code mode the message names the account chosen by verificationType: "sms" uses the phone
     * number, "email" uses the email. In password mode the phone or email wording follows the
     * account type.
     */
    private fun buildPendingMessage(isPhoneNumberLogin: Boolean): String {
        return if (loginData.loginType == 400) {
            val accountId =
                if (loginData.verificationType == "email") loginData.email else loginData.phoneNumber
            getString(R.string.User_is_inactive, accountId)
        } else {
            if (isPhoneNumberLogin) resources.getString(R.string.L_User_Pending_PhoneNumber_Desc)
            else resources.getString(R.string.L_User_Pending_Email_Desc)
        }
    }

    /**
     * Only password mode gets the wrong-credentials text; code mode falls back to a generic
     * message.
     */
    private fun buildLoginFailureMessage(isPhoneNumberLogin: Boolean): String {
        return if (loginData.loginType == 100) {
            if (isPhoneNumberLogin) {
                resources.getString(R.string.L_The_Login_Or_Password_You_Entered_Incorrect_Please_Try_Again)
            } else {
                resources.getString(R.string.L_The_Email_Or_Password_You_Entered_Incorrect_Please_Try_Again)
            }
        } else {
            getString(R.string.Something_went_wrong)
        }
    }

    /**
     * Maps a login error code to the inline text; codes not listed fall through to
     * buildLoginFailureMessage. For example, type 200 with error 2000 in password mode yields
     * L_User_Pending_PhoneNumber_Desc.
     */
    private fun buildErrorMessage(type: Int, error: Int): String {
        // 200: phone number account
        val isPhoneNumberLogin = type == 200
        return when (error) {
            403 -> getString(R.string.Access_denied)
            2000 -> buildPendingMessage(isPhoneNumberLogin)
            2010 -> resources.getString(R.string.Your_org_expired)
            2083 -> resources.getString(R.string.contact_your_administrator)
            80000, 80010 -> resources.getString(R.string.trial_expired)
            2080 -> getString(R.string.Please_try_again_later)
            2081 -> getString(
                R.string.L_Error_Group_User_Being_Added,
                loginData.email
            )
            else -> buildLoginFailureMessage(isPhoneNumberLogin)
        }
    }

    /**
     * Binds every lateinit view first, because the listeners and the calls at the end of this
     * method read them.
     */
    private fun bindViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener {
            // Forwards toolbar navigation to the activity's back dispatcher; nothing happens
            // without a host activity.
            hostActivity?.onBackPressedDispatcher?.onBackPressed()
        }

        titleTv = view.findViewById<TextView>(R.id.login_title)!!

        emailLayout = view.findViewById<TextInputLayout>(R.id.layout_email_login)!!
        emailEditText = view.findViewById<TextInputEditText>(R.id.login_email)!!

        pwdLayout = view.findViewById<TextInputLayout>(R.id.input_password)!!
        pwdEditText = view.findViewById<TextInputEditText>(R.id.login_password)!!

        phoneEditView = view.findViewById<EditPhoneNumberView>(R.id.phone_number_view_login)!!
        emailOrPhoneSwitch = view.findViewById<EmailPhoneNumberSwitch>(R.id.switch_email_or_phone)!!

        forgotPwdBtn = view.findViewById<Button>(R.id.text_forget_password)!!
        loginBtn = view.findViewById<Button>(R.id.login_button)!!
        loginBtnLayout = view.findViewById<View>(R.id.layout_login_btn)!!
        errorGroup = view.findViewById<Group>(R.id.group_error_msg)!!
        errorTv = view.findViewById<TextView>(R.id.text_error_msg)!!
        fingerprintBtn = view.findViewById<ImageButton>(R.id.btn_fingerprint_login)!!
        poweredByLogoIv = view.findViewById<ImageView>(R.id.iv_powered_by_logo)!!
        versionTv = view.findViewById<TextView>(R.id.tv_version)!!

        continueBtn = view.findViewById<Button>(R.id.btn_continue)!!

        loginTypeSwitchBanner = view.findViewById<View>(R.id.layout_code_log_in)!!
        loginTypeSwitchTv = view.findViewById<TextView>(R.id.tv_code_log_in_hint)!!

        // email part
        emailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        // Returning false leaves the action unconsumed, so the IME's Next action still moves
        // focus.
        emailEditText.setOnEditorActionListener { _: TextView?, _: Int, _: KeyEvent? -> false }
        // Each edit re-evaluates both buttons for the side the switch shows and hides any inline
        // error.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButtonEnabled(emailOrPhoneSwitch.isPhoneSelected)
                updateContinueEnabled(emailOrPhoneSwitch.isPhoneSelected)
                errorGroup.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // The prefill is set after the watcher is attached, so it also updates the button states.
        initialEmail?.let {
            emailEditText.setText(it)
        }

        // pwd part
        pwdEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Only the login button depends on the password; Continue does not.
        pwdEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButtonEnabled(emailOrPhoneSwitch.isPhoneSelected)
                errorGroup.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Done on the keyboard starts a password login. Returning false leaves the event
        // unconsumed.
        pwdEditText.setOnEditorActionListener {
                _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin()
            }
            false
        }

        phoneEditView.setFragmentManager(parentFragmentManager)
        // The phone watcher always evaluates the buttons as phone input.
        phoneEditView.setPhoneNumberWatcher {
            updateLoginButtonEnabled(true)
            updateContinueEnabled(true)
        }
        initialPhone?.let {
            // Prefills from an E.164 string taken from the arguments.
            phoneEditView.setE164PhoneNumber(it)
        }

        // login type part
        emailOrPhoneSwitch.setOnClickListener {
            // A tap flips the side: while the email field is shown it selects phone, otherwise
            // email. The selected listener then swaps the visible fields.
            emailOrPhoneSwitch.isPhoneSelected = emailLayout.isShown
        }
        emailOrPhoneSwitch.setOnSelectedListener { isPhoneSelected: Boolean ->
            onLoginTypeSelected(isPhoneSelected)
        }

        forgotPwdBtn.setOnClickListener { openForgotPassword() }
        loginBtn.setOnClickListener { doLogin() }
        continueBtn.setOnClickListener { submitCredentials() }
        fingerprintBtn.setOnClickListener {
            biometricHelper.authenticate(
                requireContext(),
                domain,
                PromptOptions(true, false, null)
            )
        }
        updateFingerprintVisibility()

        // The powered-by logo hides when the hide_powered_by_logo boolean resource is set;
        // updateGroardUi repeats this check once the group arrives.
        val showPoweredBy = !BooleanResourceCache.getInstance()
            .isEnabled(R.bool.hide_powered_by_logo)
        poweredByLogoIv.visibility = if (showPoweredBy) View.VISIBLE else View.GONE
        poweredByLogoIv.setOnClickListener {
            BrowserUtils.openBrowser(requireContext(), false)
        }
        // The label reads "<formatted name> (<build number>)" and stays hidden until
        // updateGroardUi shows it.
        versionTv.text = "${
            DialogUtils.formatVersionName(
                requireContext(),
                "9.6.4"
            )
        } (${DialogUtils.getBuildNumber(requireContext())})"
        versionTv.visibility = View.GONE

        // Starts in password mode, with the banner decided without group data; both calls need the
        // views bound above.
        updateLoginTypeBanner(null)
        showPasswordLogin()

        val contentContainer = view.findViewById<ViewGroup>(R.id.content_container_view)!!
        val appbar = view.findViewById<AppBarLayout>(R.id.app_bar)!!
        // Uses the combined system-bar and IME insets, so an open keyboard raises the bottom
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer) { _, insetsCompat ->
            var padding = insetsCompat.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            Log.v("AccountLoginFragment", "onApplyWindowInsets(), top=${padding.top}, bottom=${padding.bottom}")
            // If either edge reads 0, the listener retries with the root window insets. When those
            // are null, the zero values stay.
            if (padding.top == 0 || padding.bottom == 0) {
                val rootWindowInsets = ViewCompat.getRootWindowInsets(contentContainer)
                if (rootWindowInsets != null) {
                    padding = rootWindowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
                    )
                    Log.v(
                        "AccountLoginFragment",
                        "onApplyWindowInsets(), rootInsets top=${padding.top}, bottom=${padding.bottom}"
                    )
                }
            }
            // Only the app bar's top and the content's bottom change; the other paddings are kept.
            appbar.setPadding(
                appbar.paddingLeft,
                padding.top, appbar.paddingRight,
                appbar.paddingBottom
            )
            contentContainer.setPadding(
                contentContainer.paddingLeft,
                contentContainer.paddingTop,
                contentContainer.paddingRight,
                padding.bottom
            )
            // Insets are returned unconsumed, so child views still receive them.
            insetsCompat
        }
    }

    /**
     * The same flag that decides in updateGroardUi whether the email/phone switch is shown.
     */
    private fun isPhoneNumberPrimary(): Boolean {
        return loginViewModel.group.isPhoneNumberSignUpEnabled
    }

    private fun isEmailPrimary(): Boolean {
        return loginViewModel.group.canSignUpWithPhone()
    }

    private fun doLogin() {
        // Retries through the network check like submitCredentials, then fills loginData for
        // password login. The password is trimmed, matching the check in updateLoginButtonEnabled.
        if (!DialogUtils.checkNetworkAndRun(context) { doLogin() }) {
            return
        }
        DialogUtils.hideKeyboard(hostActivity, view)
        loginData.loginType = 100
        loginData.domain = domain
        loginData.password = pwdEditText.text.toString().trim()
        val isPhoneNumberLogin = isPhoneNumberPrimary() && emailOrPhoneSwitch.isPhoneSelected
        if (isPhoneNumberLogin) {
            loginData.phoneNumber = phoneEditView.e164Number
            loginData.email = null
        } else {
            loginData.email = emailEditText.text.toString()
            loginData.phoneNumber = null
        }
        // Outside production, an email login whose address equals either beta user string is
        // redirected to the beta domain, provided that domain string is non-empty.
        if (!AccountHelper.isProduction()) {
            val betaDomain = getString(R.string.beta_server_domain)
            val betaInternalUser = getString(R.string.beta_server_internal_user)
            val betaClientUser = getString(R.string.beta_server_client_user)
            if (betaDomain.isNotEmpty() && !isPhoneNumberLogin &&
                (TextUtils.equals(loginData.email, betaInternalUser) || TextUtils.equals(
                    loginData.email,
                    betaClientUser
                ))
            ) {
                loginData.domain = betaDomain
            }
        }
        startLogin(loginData)
    }

    /**
     * Shows only the field for the chosen side and clears password focus, then recomputes both
     * buttons for that side.
     */
    private fun onLoginTypeSelected(isPhoneSelected: Boolean) {
        if (isPhoneSelected) {
            emailLayout.visibility = View.GONE
            phoneEditView.visibility = View.VISIBLE
        } else {
            emailLayout.visibility = View.VISIBLE
            phoneEditView.visibility = View.GONE
        }
        pwdEditText.clearFocus()
        updateLoginButtonEnabled(isPhoneSelected)
        updateContinueEnabled(isPhoneSelected)
    }

    /**
     * Codes 3000 and 401 get a modal dialog and hide the inline error; every other code shows the
     * inline text from buildErrorMessage. Progress is hidden in all cases.
     */
    override fun onLoginError(type: Int, error: Int) {
        when (error) {
            3000 -> {
                errorGroup.visibility = View.GONE
                showLoginErrorDialog()
            }
            401 -> {
                errorGroup.visibility = View.GONE
                showPermissionDeniedDialog()
            }
            else -> {
                errorGroup.visibility = View.VISIBLE
                errorTv.text = buildErrorMessage(type, error)
            }
        }
        hideProgress()
    }

    override fun navigateToTwoFa(
        loginData: LoginData?, userId: String?,
        displayedEmail: String?, displayedPhone: String?
    ) {
        // Any pending task from the arguments is marked disabled before it is handed to the
        // two-factor activity along with the add-account, biometric and primary flags.
        var pendingTask: PendingTask? = null
        arguments?.apply {
            pendingTask =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.getParcelable(
                    "pending_task",
                    PendingTask::class.java
                )
                else this.getParcelable<Parcelable>("pending_task") as? PendingTask
            pendingTask?.isEnabled = false
        }
        // userId!! throws a NullPointerException when null, so callers must supply a user id.
        val intent = TwoFAActivity.FACTORY.create(
            requireContext(), loginData, userId!!,
            displayedEmail, displayedPhone, pendingTask
        )
        intent.putExtra("adds_account", loginViewModel.addsAccount)
        intent.putExtra(
            "login_by_biometric",
            loginByBiometric
        )
        intent.putExtra(
            "is_phone_number_primary",
            isEmailPrimary()
        )
        startActivity(intent)
    }

    override fun observeLoginData() {
        super.observeLoginData()

        // Both completed and failed group loads update the UI, failure with null defaults; other
        // states are ignored.
        loginViewModel.groupState.observe(viewLifecycleOwner) { groupResource ->
            when (groupResource.status) {
                Resource.ResourceStatus.COMPLETED -> updateGroardUi(groupResource.data)
                Resource.ResourceStatus.FAILED -> updateGroardUi(null)
                else -> {}
            }
        }
    }

    /**
     * Ignores the event and account and restarts login with the current loginData.
     */
    override fun onAccountOperation(operationState: AccountEvent, account: AccountEntity) {
        startLogin(loginData)
    }

    override fun onErrorCode(error: Int) {
        showErrorDialog(error)
    }

    override fun onVerificationCodeSent(loginData: LoginData, data: VerificationCodeResource<Void>) {
        Log.d("AccountLoginFragment", "onRequestVerificationCodeSuccess()")
        // Branches on this fragment's own loginData type, not the parameter. Password login (100)
        // continues to two-factor. Code login (400) stores arg_request_code 100 in the arguments,
        // then asks the host, if it is a LoginNavigator, to show code verification.
        if (this.loginData.loginType == 100) {
            navigateToTwoFa(loginData, data.userId, data.email, data.phone)
        } else if (this.loginData.loginType == 400) {
            (hostActivity as? LoginNavigator)?.let { navigator ->
                arguments?.putInt("arg_request_code", 100)
                navigator.showVerifyVerificationCodeFragment2(arguments, 600, loginData, null)
            }
        }
    }

    override fun onUriChanged(uri: Uri) {
        super.onUriChanged(uri)
        updateFingerprintVisibility()
    }

    override fun getLogTag(): String {
        return "AccountLoginFragment"
    }

    override fun onActivityResultHandled(requestCode: Int, resultCode: Int, data: Bundle?) {
        // Handles requestCode 100 with resultCode 200. The error is passed with type 0, so it
        // never counts as a phone account. A missing error_code reads as 0 and falls through to
        // buildLoginFailureMessage.
        if (requestCode == 100 && resultCode == 200 && data != null) {
            onLoginError(0, data.getInt("error_code"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedEmail = savedInstanceState?.getString("email")
        // A domain argument also resets the mode to password login. The initial email and phone
        // are only stored here and applied once the views exist.
        arguments?.let { args ->
            args.getString("domain")?.let { domain ->
                loginData.domain = domain
                loginData.loginType = 100
            }
            initialEmail = args.getString("email")
            initialPhone = args.getString("phone")
        }
        Log.d("AccountLoginFragment", "Initial domain=" + loginData.domain)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onResume() {
        super.onResume()
        updateFingerprintVisibility()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Prefers the live field, else the value restored in onCreate; an empty email is not
        // written.
        val email = if (::emailEditText.isInitialized) emailEditText.text.toString() else savedEmail.orEmpty()
        if (email.isNotEmpty()) {
            outState.putString("email", email)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        loginViewModel.fetchGroup(domain)
        // The restored email is set after bindViews, so it replaces any initialEmail prefill.
        savedInstanceState?.let {
            val email = it.getString("email")
            if (email != null) {
                emailEditText.setText(email)
            }
        }
    }

    companion object {

        /**
         * Copies the given arguments into a new Bundle, so the fragment always has non-null
         * arguments of its own. Null or empty args give an empty bundle.
         */
        @JvmStatic
        fun newInstance(args: Bundle?): AccountLoginFragment {
            val fragment = AccountLoginFragment()
            val bundle = Bundle()
            args?.let {
                if (!args.isEmpty) {
                    bundle.putAll(args)
                }
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
