/*
 * Runs a verification-code screen for three flows picked by an action number (600, 200 or 700),
 * sending and checking codes through loginViewModel. createInstance packs the action and any login
 * or sign-up data into arguments, and onCreate copies them into the shared login and sign-up data.
 * onViewCreated binds the views, picks the account text to show, and either starts the resend
 * countdown or shows the resend button. A full code typed into the input triggers a verify call,
 * and the observers set up in observeLoginData turn the results into a join, sign-up or navigation
 * step, or into an error. A main-looper Handler drives a 60-second countdown for non-email
 * accounts and a two-second "sent" note for email ones.
 */
package com.belrazo.mepwl.twofa

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.interactor.AppContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.widget.MXVerifyCodeView
import com.belrazo.mepwl.login.AddAccountActivity
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginNavigator
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.model2.AccountEntity
import app.model2.GroupMember
import app.resource.VerificationCodeResource
import resource.Resource
import com.belrazo.mepwl.login.BaseLoginFragment
import signup.SignupData
import app.res.R

/**
 * Open so it can be subclassed. It overrides BaseLoginFragment's login callbacks and
 * observeLoginData to drive its own views.
 */
open class VerifyVerificationCodeFragment : BaseLoginFragment() {

    companion object {
        @JvmStatic
        fun createInstance(
            verificationCodeAction: Int,
            loginData: LoginData?,
            signupData: SignupData?,
            args: Bundle?
        ): VerifyVerificationCodeFragment {
            return VerifyVerificationCodeFragment().apply {
                val b = Bundle()
                b.putInt("verification_code_action", verificationCodeAction)
                args?.let { b.putAll(it) }
                loginData?.let { b.putParcelable("login_data", it) }
                signupData?.let { b.putParcelable("signup_data", it) }
                arguments = b
            }
        }
    }

    /**
     * Bound to the main looper, so every posted runnable (countdown ticks and the delayed "sent"
     * and success steps) touches the views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the countdown now ticking, or null when none is. CountdownRunnable reposts this field
     * rather than itself, so clearing it ends the ticking.
     */
    private var countdownRunnable: Runnable? = null

    /**
     * Set once in onCreate from the arguments, defaulting to 600. It selects the branch in every
     * verify, resend and success handler, and 700 switches them to the sign-up data.
     */
    private var verificationCodeAction = 0
    private lateinit var mVerifyCodeView: MXVerifyCodeView
    private lateinit var mConfirmedView: View
    private lateinit var mSendCodeView: TextView
    private lateinit var mErrorTextView: TextView
    private lateinit var mCountBackwardsView: TextView
    private lateinit var mSentView: TextView

    /**
     * Read from the "user_id" argument and passed only to the 600-flow verify and send calls. It
     * may be null.
     */
    private var userId: String? = null
    /**
     * Filled by the loginResult observer: the result data when its status is COMPLETED, otherwise
     * null. showVerifySuccess reads it.
     */
    private var entity: GroupMember? = null

    /**
     * A TwoFAActivity host is finished outright. Any other host gets a back press, so that host's
     * back handling decides what closes.
     */
    private fun finishHostActivity() {
        if (activity is TwoFAActivity) {
            activity?.finish()
        } else {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * For 700 the sign-up type decides, and for other actions the login data's verification type.
     * Both use null-safe equality, so a null type counts as not email. The result chooses between
     * the "sent" note and the countdown.
     */
    private fun isEmailAccount(): Boolean {
        return if (verificationCodeAction == 700) {
            getSignupData().getType() == "email"
        } else {
            "email" == getLoginData().getVerificationType()
        }
    }

    /**
     * Codes 429, 413 and 3000 get their own title and message, and every other code gets the
     * generic error dialog. Each dialog closes the host when dismissed (see showAlertDialog).
     */
    private fun showErrorDialog(errorCode: Int) {
        when (errorCode) {
            429 -> showAlertDialog(
                R.string.verify_code_too_many_requests_title,
                R.string.verify_code_too_many_requests_message,
                R.string.dialog_got_it
            )
            413 -> showAlertDialog(
                R.string.verify_code_limit_title,
                R.string.verify_code_limit_message,
                R.string.verify_code_ok
            )
            3000 -> showAlertDialog(
                R.string.verify_code_login_failed,
                R.string.verify_code_login_failed_message,
                R.string.verify_code_ok
            )
            else -> showAlertDialog(
                R.string.verify_code_error_title,
                R.string.verify_code_error_message,
                R.string.verify_code_ok
            )
        }
    }

    /**
     * The input stays enabled, so the user can retype over the highlighted error.
     */
    private fun setCodeInputError() {
        mVerifyCodeView.setErrorEnabled(true)
        mVerifyCodeView.setEnabled(true)
    }

    private fun showCodeError() {
        mErrorTextView.setText(R.string.verify_code_wrong)
        mErrorTextView.visibility = View.VISIBLE
        setCodeInputError()
    }

    private fun showCodeExpiredError() {
        mErrorTextView.setText(R.string.verify_code_expired)
        mErrorTextView.visibility = View.VISIBLE
        setCodeInputError()
    }

    /**
     * Clears the typed code and hides the error, confirmed and sent views. The countdown and the
     * resend button are left as they are.
     */
    private fun resetInputState() {
        mVerifyCodeView.resetState()
        mVerifyCodeView.setEnabled(true)
        mVerifyCodeView.setErrorEnabled(false)
        mErrorTextView.visibility = View.GONE
        mConfirmedView.visibility = View.GONE
        mSentView.visibility = View.GONE
    }

    // Email accounts show a "sent" note for a moment; others get a countdown before resending
    private fun startCountdown() {
        val email = isEmailAccount()
        if (email) {
            mCountBackwardsView.visibility = View.GONE
            mSentView.visibility = View.VISIBLE
            // After 2000 ms the note gives way to the resend button. This post is not stored in
            // countdownRunnable.
            handler.postDelayed({ showSendCodeButton() }, 2000)
        } else {
            mCountBackwardsView.visibility = View.VISIBLE
            // Removes any pending tick from an earlier countdown so two never run at once. The new
            // runnable starts again from 60.
            countdownRunnable?.let { handler.removeCallbacks(it) }
            countdownRunnable = CountdownRunnable()
            handler.post(countdownRunnable!!)
        }
        // The resend button stays hidden and disabled until showSendCodeButton runs.
        mSendCodeView.visibility = View.GONE
        mSendCodeView.isEnabled = false
    }

    /**
     * The first run happens at once. The postfix decrement shows the current value and then lowers
     * it, so the text reads 60, 59, … 1 at one-second steps. On the 61st run secondsLeft is 0, and
     * the button appears about 60 seconds after the start.
     */
    inner class CountdownRunnable : Runnable {
        private var secondsLeft = 60
        override fun run() {
            if (secondsLeft <= 0) {
                showSendCodeButton()
            } else {
                mCountBackwardsView.text = resources.getString(R.string.verify_code_resend_in, secondsLeft--)
                // Reposts whatever countdownRunnable holds, so this expects the field to still be
                // set while ticks remain.
                handler.postDelayed(countdownRunnable!!, 1000)
            }
        }
    }

    /**
     * Shows the confirmation and locks input and resend before branching. For 600 with account
     * type 100, a null or sign-up-pending entity asks the user through a dialog, and any other
     * entity joins directly. 200 always joins, and 700 continues after 1500 ms. For any other
     * action only the views change.
     */
    private fun showVerifySuccess(data: GroupMember) {
        Log.d("VerifyVerificationCodeFragment", "showVerifySuccess()")
        mConfirmedView.visibility = View.VISIBLE
        mVerifyCodeView.setEnabled(false)
        mSendCodeView.isEnabled = false
        when (verificationCodeAction) {
            600 -> {
                if (getLoginData().getAccountType() == 100) {
                    if (entity == null || entity!!.isSignUpPending()) {
                        showConfirmGroupDialog(requireContext(), data)
                    } else {
                        joinGroup(data, getLoginData())
                    }
                } else {
                    joinGroup(data, getLoginData())
                }
            }
            200 -> {
                joinGroup(data, getLoginData())
            }
            700 -> handler.postDelayed({ continueAfterVerify(data) }, 1500)
        }
    }

    /**
     * Hands the verified member and the shared sign-up data to onSignupVerified.
     */
    private fun continueAfterVerify(data: GroupMember) {
        onSignupVerified(data, getSignupData())
    }

    // ---- Dialog button callbacks ----
    private fun onErrorDialogOkA() { finishHostActivity() }
    /**
     * Like onErrorDialogOkA, each of these six callbacks ends the screen through
     * finishHostActivity. They differ only in which dialog's button calls them.
     */
    private fun onErrorDialogOkB() { finishHostActivity() }
    private fun onErrorDialogOkC() { finishHostActivity() }
    private fun onErrorDialogOkD() { finishHostActivity() }
    private fun onErrorDialogOkE() { finishHostActivity() }
    private fun onErrorDialogOkF() { finishHostActivity() }

    /**
     * Not cancelable, so the positive button is the only way out, and it always finishes the host.
     */
    private fun showAlertDialog(titleRes: Int, messageRes: Int, positiveBtnRes: Int) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(positiveBtnRes) { _, _ -> onErrorDialogOkE() }
            .setCancelable(false)
            .show()
    }

    /**
     * Both buttons call joinGroup with the login data, passing true for join and false for not
     * now. The dialog can't be cancelled, so one of the two calls always happens.
     */
    private fun showConfirmGroupDialog(ctx: Context, data: GroupMember) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.join_org_title)
            .setMessage(R.string.join_org_message)
            .setPositiveButton(R.string.join_org_join) { _, _ -> joinGroup(data, getLoginData(), true) }
            .setNegativeButton(R.string.dialog_not_now) { _, _ -> joinGroup(data, getLoginData(), false) }
            .setCancelable(false)
            .show()
    }

    /**
     * Returns the login data's domain, not the userId field read from the arguments.
     */
    fun getUserId(): String = getLoginData().getDomain()

    override fun getLogTag(): String = "VerifyVerificationCodeFragment"

    /**
     * Acts only in the 600 flow with an account type other than 100, launching the main screen.
     * The event and account values are not read.
     */
    override fun onAccountOperation(operationState: AccountEvent, account: AccountEntity) {
        if (verificationCodeAction == 600 && getLoginData().getAccountType() != 100) {
            launchMainScreen(getLoginData())
        }
    }

    override fun onLoginError(accountType: Int, errorCode: Int) {
        // One non-cancelable builder is shared by all branches, and each branch adds its own text
        // and button.
        val builder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
        when (errorCode) {
            3000 -> {
                builder.setTitle(R.string.verify_code_login_failed)
                    .setMessage(R.string.verify_code_login_failed_message)
                    .setPositiveButton(R.string.verify_code_ok) { _, _ -> onErrorDialogOkA() }
                    .show()
            }
            // These two codes show a message with no title.
            80000, 80010 -> {
                builder.setMessage(R.string.login_not_allowed_message)
                    .setPositiveButton(R.string.verify_code_ok) { _, _ -> onErrorDialogOkB() }
                    .show()
            }
            2081, 2000 -> {
                val args = arguments
                // requestCode is null when arguments is null or holds no request code. Only then
                // does the dialog branch run.
                val requestCode = if (args?.containsKey("arg_request_code") == true) args.getInt("arg_request_code") else null
                // With a request code and a LoginNavigator host, the host is finished and then
                // given result code 200 plus a bundle holding error_code. A host that is not a
                // LoginNavigator gets no dialog and no result.
                if (requestCode != null) {
                    val host = activity
                    if (host is LoginNavigator) {
                        finishHostActivity()
                        val b = Bundle()
                        b.putInt("error_code", errorCode)
                        host.dispatchActivityResult(requestCode, 200, b)
                    }
                } else {
                    builder.setTitle(R.string.verify_code_error_title)
                        .setMessage(R.string.verify_code_error_message)
                        .setPositiveButton(R.string.verify_code_ok) { _, _ -> onErrorDialogOkC() }
                        .show()
                }
            }
            // Shows the account-unavailable dialog, and its close button finishes the host.
            2070 -> {
                builder.setTitle(R.string.account_unavailable_title)
                    .setMessage(R.string.account_unavailable_message)
                    .setPositiveButton(R.string.account_unavailable_close) { _, _ -> onErrorDialogOkD() }
                    .setCancelable(false)
                    .show()
            }
            else -> {
                // Every unlisted code gets the generic error dialog.
                builder.setTitle(R.string.verify_code_error_title)
                    .setMessage(R.string.verify_code_error_message)
                    .setPositiveButton(R.string.verify_code_ok) { _, _ -> onErrorDialogOkF() }
                    .show()
            }
        }
    }

    /**
     * Shows the error dialog, clears the typed code, and offers resend at once, which also stops
     * any running countdown.
     */
    override fun onErrorCode(errorCode: Int) {
        showErrorDialog(errorCode)
        resetInputState()
        showSendCodeButton()
    }

    /**
     * For email the "sent" note is hidden. Otherwise the pending tick is removed and the field is
     * cleared, so the countdown stops even mid-run. In both cases the countdown text is hidden and
     * the resend button is shown enabled.
     */
    fun showSendCodeButton() {
        val email = isEmailAccount()
        if (email) {
            mSentView.visibility = View.GONE
        } else {
            countdownRunnable?.let { handler.removeCallbacks(it) }
            countdownRunnable = null
        }
        mCountBackwardsView.visibility = View.GONE
        mSendCodeView.visibility = View.VISIBLE
        mSendCodeView.isEnabled = true
    }

    /**
     * Handles a delivered code like a COMPLETED send status: the input is cleared and the
     * countdown restarts.
     */
    override fun onVerificationCodeSent(loginData: LoginData, dataState: VerificationCodeResource<Void>) {
        resetInputState()
        startCountdown()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment was made without arguments, so createInstance
        // or an equivalent bundle is needed.
        val args = requireArguments()
        val openAction = args.getInt("verification_code_action", 600)
        verificationCodeAction = openAction

        // API 33 and later use the typed getParcelable. Older versions use the deprecated untyped
        // call, and the safe cast turns a wrong type into null.
        val ld = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("login_data", LoginData::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable("login_data") as? LoginData
        }
        if (ld != null) {
            // Present login data is merged into the shared instance, and an absent key leaves it
            // as it was.
            getLoginData().update(ld)
        }

        userId = args.getString("user_id")

        val su = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("signup_data", SignupData::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable("signup_data") as? SignupData
        }
        if (su != null) {
            // Present sign-up data is copied into the shared instance the same way.
            getSignupData().copyFrom(su)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mepwl_fragment_verify_verification_code, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown so no tick writes to the released views.
        countdownRunnable?.let { handler.removeCallbacks(it) }
        val host = activity
        // Clears the insets listener that onViewCreated installs for these same two host types,
        // since that listener holds this view's root.
        if (host is OnBoardingActivity || host is AddAccountActivity) {
            host?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar's navigation icon acts as a back press on the host.
        view.findViewById<Toolbar>(R.id.verify_code_toolbar)!!.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        val tipsView = view.findViewById<TextView>(R.id.verify_code_tips)!!
        mVerifyCodeView = view.findViewById<MXVerifyCodeView>(R.id.verify_code_input)!!
        mConfirmedView = view.findViewById<View>(R.id.verify_code_confirmed)!!
        mSendCodeView = view.findViewById<TextView>(R.id.verify_code_send)!!
        mErrorTextView = view.findViewById<TextView>(R.id.verify_code_error)!!
        mCountBackwardsView = view.findViewById<TextView>(R.id.verify_code_countdown)!!
        mSentView = view.findViewById<TextView>(R.id.verify_code_sent)!!

        // Each focus change of the input is passed to onFocusChanged.
        mVerifyCodeView.setOnChildFocusChangeListener { hasFocus -> onFocusChanged(hasFocus) }

        // These may be null. Both listeners below capture them, so resend and verify use the same
        // values that picked the account text.
        val email = requireArguments().getString("displayed_email")
        val phone = requireArguments().getString("displayed_phone_number")

        mVerifyCodeView.setOnCodeChangeListener { oldValue, newValue ->
            onCodeEntered(email, phone, oldValue, newValue)
        }
        mSendCodeView.setOnClickListener {
            onSendCodeClick(email, phone, it)
        }

        // Picks the account shown in the tip. 700 uses the sign-up email or phone by type. Other
        // actions try, in order, the displayed email, the displayed phone, the login email and
        // then the login phone. For example, an empty displayed email and a displayed phone "x"
        // give "x".
        var account: String? = null
        if (verificationCodeAction == 700) {
            account = if (getSignupData().getType() == "email") {
                getSignupData().getEmail()
            } else {
                getSignupData().getPhoneNumber()
            }
        } else if (!email.isNullOrEmpty()) {
            account = email
        } else if (!phone.isNullOrEmpty()) {
            account = phone
        } else if (!getLoginData().getEmail().isNullOrEmpty()) {
            account = getLoginData().getEmail()
        } else {
            account = getLoginData().getPhoneNumber()
        }

        // Password login (600 with account type 100) gets its own tip wording.
        if (verificationCodeAction == 600 && getLoginData().getAccountType() == 100) {
            tipsView.text = getString(R.string.verify_code_tips_password_login, account)
        } else {
            tipsView.text = getString(R.string.verify_code_tips, account)
        }

        val interceptWhenFocused = mVerifyCodeView
        interceptWhenFocused.setFocusable(true)

        resetInputState()

        // Email accounts start with the resend button ready. Other accounts start the 60-second
        // wait, because their screen opens right after a code was sent.
        if (isEmailAccount()) {
            showSendCodeButton()
        } else {
            startCountdown()
        }

        // Prepares the view model with the sign-up id for 700 or the login domain otherwise. The
        // call is skipped when that value is null or empty.
        if (verificationCodeAction == 700) {
            if (!getSignupData().getId().isNullOrEmpty()) {
                loginViewModel.prepare(getSignupData().getId())
            }
        } else {
            if (!getLoginData().getDomain().isNullOrEmpty()) {
                loginViewModel.prepare(getLoginData().getDomain())
            }
        }

        // Keep content clear of the system bars and keyboard
        val activity = activity
        if (activity is OnBoardingActivity || activity is AddAccountActivity) {
            val root = view.findViewById<ViewGroup>(R.id.verify_code_root)!!
            // Asks for the union of system-bar and keyboard insets, so the bottom padding is the
            // larger of the navigation bar and the open keyboard. Left and right padding keep
            // their values. The insets are returned unconsumed, so other listeners still see them.
            ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { _, insetsCompat ->
                val insets = insetsCompat.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
                )
                root.setPadding(root.paddingLeft, insets.top, root.paddingRight, insets.bottom)
                insetsCompat
            }
        }
    }

    // ---- Internal callback: Code input ----
    private fun onFocusChanged(hasFocus: Boolean) {
        // Focusing an input that already holds a full code clears it, so the user can retype after
        // a rejected code without deleting digits.
        if (hasFocus && mVerifyCodeView.isFull) {
            resetInputState()
        }
    }

    private fun onCodeEntered(email: String?, phone: String?, oldValue: String?, newValue: String) {
        // Any edit hides the error text. Until the length equals getmEtNumber the error highlight
        // is cleared and nothing is sent.
        mErrorTextView.visibility = View.GONE
        val len = newValue.length
        if (len != mVerifyCodeView.getmEtNumber()) {
            mVerifyCodeView.setErrorEnabled(false)
            return
        }
        // Locks input and resend while the check runs. handleVerifyError unlocks both.
        mVerifyCodeView.setEnabled(false)
        mSendCodeView.isEnabled = false

        when (verificationCodeAction) {
            600 -> {
                getLoginData().setVerificationCode(newValue)

                if (!email.isNullOrEmpty() || !phone.isNullOrEmpty()) {
                    // The flag is true only when an email is present and the phone is absent. With
                    // both present it is false.
                    val type = !email.isNullOrEmpty() && phone.isNullOrEmpty()
                    loginViewModel.verifyCode(getLoginData().getDomain(), userId, email, phone, type, newValue)
                } else {
                    // Falls back to the login data, and the flag is true whenever the login email
                    // is non-empty.
                    val type = !getLoginData().getEmail().isNullOrEmpty()
                    loginViewModel.verifyCode(
                        getLoginData().getDomain(), userId, getLoginData().getEmail(),
                        getLoginData().getPhoneNumber(), type, newValue
                    )
                }
            }
            200 -> {
                getLoginData().setVerificationCode(newValue)
                // The 200 flow sends the session type and the device id along with the code.
                val deviceId = AppContext.getDeviceId()
                loginViewModel.verifySessionCode(
                    sessionType, getLoginData().getEmail(), getLoginData().getPhoneNumber(), newValue, deviceId
                )
            }
            700 -> {
                val data = getSignupData()
                data.setCode(newValue)
                val isEmailAccount = data.getType() == "email"
                // Sign-up verification passes the sign-up id where the login flows pass the
                // domain, and null for the user id.
                loginViewModel.verifyCode(data.getId(), null, data.getEmail(), data.getPhoneNumber(), isEmailAccount, newValue)
            }
        }
    }

    // ---- Resend code button ----
    private fun onSendCodeClick(email: String?, phone: String?, view: View) {
        // Uses the same account selection and email flag rules as onCodeEntered, without a code.
        // In the 700 flow the sign-up type must be non-null, since the !! throws otherwise.
        when (verificationCodeAction) {
            600 -> {
                if (!email.isNullOrEmpty() || !phone.isNullOrEmpty()) {
                    val type = !email.isNullOrEmpty() && phone.isNullOrEmpty()
                    loginViewModel.sendVerificationCode(getLoginData().getDomain(), userId, email, phone, type)
                } else {
                    val type = !getLoginData().getEmail().isNullOrEmpty()
                    loginViewModel.sendVerificationCode(
                        getLoginData().getDomain(), userId, getLoginData().getEmail(),
                        getLoginData().getPhoneNumber(), type
                    )
                }
            }
            200 -> {
                loginViewModel.sendSessionCode(sessionType, getLoginData().getEmail(), getLoginData().getPhoneNumber())
            }
            700 -> {
                val data = getSignupData()
                loginViewModel.sendSignupCode(data.getId(), null, data.getEmail(), data.getPhoneNumber(), data.getType()!!)
            }
        }
    }

    override fun observeLoginData() {
        // The base observers are set up first, and the ones below are added on top.
        super.observeLoginData()

        with(loginViewModel) {
            loginResult.observe(viewLifecycleOwner) {
                if (it != null) {
                    // A non-COMPLETED status resets entity to null, so a failed login never leaves
                    // an older member behind.
                    entity = if (it.status == Resource.ResourceStatus.COMPLETED) it.data else null
                }
            }
            // The send status is the activity's: this page acts only on its own sends, but the
            // sign-up code page (700) notes the sign-up page's sent code that opened it.
            if (verificationCodeAction != 700 || sendCodeStatus.value?.status != Resource.ResourceStatus.COMPLETED) {
                // Clearing the value before observing stops a status from an earlier send from
                // replaying here. In the 700 case a COMPLETED value is kept, so the observer
                // restarts the countdown for that send.
                sendCodeStatus.value = null
            }
            sendCodeStatus.observe(viewLifecycleOwner) {
                // A null value falls to the else branch and only hides progress.
                when (it?.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        showProgress()
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        hideProgress()
                        resetInputState()
                        startCountdown()
                    }
                    Resource.ResourceStatus.FAILED -> {
                        hideProgress()
                        showErrorDialog(it.errorCode)
                        resetInputState()
                        showSendCodeButton()
                    }
                    else -> {
                        hideProgress()
                    }
                }
            }
            // the check is the activity's: this page shows only that of a code typed on it
            verifySuccess.value = null
            // A COMPLETED result goes to showVerifySuccess with its data. A FAILED result goes to
            // handleVerifyError with its code.
            verifySuccess.observe(viewLifecycleOwner) {
                if (it != null) {
                    when (it.status) {
                        Resource.ResourceStatus.REQUESTING -> {
                            showProgress()
                        }
                        Resource.ResourceStatus.COMPLETED -> {
                            hideProgress()
                            showVerifySuccess(it.data)
                        }
                        Resource.ResourceStatus.FAILED -> {
                            hideProgress()
                            handleVerifyError(it.errorCode)
                        }
                        else -> {
                            hideProgress()
                        }
                    }
                }
            }
            // When the org list loads, it is built into org infos and used to log in with the
            // stored verification code as the token. The login is skipped when no code is stored.
            orgList.observe(viewLifecycleOwner) {
                when (it.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        showProgress()
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        hideProgress()
                        val list = it.data
                        val infos = loginViewModel.buildOrgList(list, requireContext())
                        Log.d("VerifyVerificationCodeFragment", "Org list size is ${infos.size}")
                        val token = getLoginData().getVerificationCode()
                        if (token != null) {
                            loginViewModel.loginWithOrgList(
                                getLoginData().getEmail(),
                                getLoginData().getPhoneNumber(),
                                token, infos
                            )
                        }
                    }
                    Resource.ResourceStatus.FAILED -> {
                        hideProgress()
                        handleVerifyError(it.errorCode)
                    }
                    else -> {
                        hideProgress()
                    }
                }
            }
            // On success the screen shows the confirmation and locks its controls. After 1500 ms
            // it asks a LoginNavigator host to show the portal list, passing this fragment's
            // arguments, the login data and the loaded accounts.
            portalAccountsLiveData.observe(viewLifecycleOwner) {
                if (it != null) {
                    when (it.status) {
                        Resource.ResourceStatus.REQUESTING -> {
                            showProgress()
                        }
                        Resource.ResourceStatus.COMPLETED -> {
                            hideProgress()
                            mConfirmedView.visibility = View.VISIBLE
                            mVerifyCodeView.setEnabled(false)
                            mSendCodeView.isEnabled = false
                            handler.postDelayed({
                                val host = activity
                                if (host is LoginNavigator) {
                                    host.showPortalListFragment(arguments, getLoginData(), it.data)
                                }
                            }, 1500)
                        }
                        Resource.ResourceStatus.FAILED -> {
                            hideProgress()
                            handleVerifyError(it.errorCode)
                        }
                        else -> {
                            hideProgress()
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-enables input and resend first. Code 400 shows the wrong-code text and 2070 the expired
     * text, both inline. Any other code opens the error dialog, whose button closes the host, and
     * highlights the input.
     */
    private fun handleVerifyError(errorCode: Int) {
        mVerifyCodeView.setEnabled(true)
        mSendCodeView.isEnabled = true
        when (errorCode) {
            400 -> showCodeError()
            2070 -> showCodeExpiredError()
            else -> {
                showErrorDialog(errorCode)
                setCodeInputError()
            }
        }
    }
}
