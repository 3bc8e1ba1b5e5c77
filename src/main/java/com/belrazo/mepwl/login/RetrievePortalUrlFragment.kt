/*
 * Collects an email address or phone number and asks the activity-scoped VerificationCodeViewModel
 * to send a verification code for a fixed domain. onViewCreated binds the views and wires
 * listeners. Every email edit, switch selection or phone number change runs updateContinueEnabled,
 * which enables Continue only when the input for the current mode validates. Continue runs
 * requestRetrieveUrl: it checks the network, shows progress and sends the request. Success hands
 * the domain and contact to a UserBinder host, and failure maps the error code to a dialog.
 */
package com.belrazo.mepwl.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.interactor.ResultCallback
import app.media2.UrlUtils
import app.page.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import app.res.R
import app.dialog.AlertDialogBuilder

class RetrievePortalUrlFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so fragments of the same activity share one instance. It is
     * created lazily on first use, which requires the fragment to be attached.
     */
    private val viewModel: VerificationCodeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(VerificationCodeViewModel::class.java)
    }

    private lateinit var emailEdit: TextInputEditText
    private lateinit var continueBtn: Button
    private lateinit var phoneNumberView: EditPhoneNumberView
    private lateinit var emailPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var emailLayout: TextInputLayout
    /**
     * Built once in onCreate from a fixed prefix plus a string resource. It is then passed
     * unchanged to both the view model and the host activity.
     */
    private lateinit var domain: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        domain = "app" + resources.getString(R.string.default_domain_name)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_retrieve_portal_url, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { onNavigationClick(it) }
        emailLayout = view.findViewById(R.id.email_layout)!!
        emailEdit = view.findViewById(R.id.edit_email)!!
        phoneNumberView = view.findViewById(R.id.edit_phone_number)!!
        emailPhoneSwitch = view.findViewById(R.id.email_phone_switch)!!
        continueBtn = view.findViewById(R.id.btn_continue)!!

        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueEnabled(emailPhoneSwitch.isPhoneSelected())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        continueBtn.setOnClickListener { onContinueClick(it) }
        // Starts disabled and only turns on through updateContinueEnabled, which runs on email
        // edits, switch selection and phone number changes.
        continueBtn.isEnabled = false
        emailPhoneSwitch.setOnClickListener { onEmailPhoneSwitchClick(it) }
        emailPhoneSwitch.setOnSelectedListener { onSwitchSelected(it) }
        emailPhoneSwitch.visibility = View.VISIBLE
        phoneNumberView.setFragmentManager(parentFragmentManager)
        phoneNumberView.setPhoneNumberWatcher { onPhoneNumberChanged(it) }
    }

    private fun onNavigationClick(v: View) {
        getHostActivity()?.onBackPressed()
    }

    private fun onContinueClick(v: View) {
        requestRetrieveUrl()
    }

    // Toggles between email and phone number input
    private fun onEmailPhoneSwitchClick(v: View) {
        // Selects phone when the email layout is currently shown and email otherwise, so each
        // click flips the mode.
        emailPhoneSwitch.setPhoneSelected(emailLayout.isShown)
    }

    private fun onSwitchSelected(isPhoneSelected: Boolean) {
        if (isPhoneSelected) {
            emailLayout.visibility = View.GONE
            phoneNumberView.visibility = View.VISIBLE
        } else {
            phoneNumberView.visibility = View.GONE
            emailLayout.visibility = View.VISIBLE
        }
        // Rechecks against the newly visible input. For example, after a valid email is typed and
        // the user switches to phone, Continue stays enabled only if isValidNumber accepts the
        // phone field.
        updateContinueEnabled(isPhoneSelected)
    }

    private fun onPhoneNumberChanged(e164Number: String) {
        updateContinueEnabled(emailPhoneSwitch.isPhoneSelected())
    }

    private fun requestRetrieveUrl() {
        // When checkNetworkAndRun returns false the request stops here. The lambda re-enters
        // requestRetrieveUrl through retryRequest, so a retry repeats the whole flow, including
        // this check.
        if (!DialogUtils.checkNetworkAndRun(context) { retryRequest() }) {
            return
        }
        val contact = if (emailPhoneSwitch.isPhoneSelected()) {
            phoneNumberView.e164Number
        } else {
            emailEdit.text.toString().trim()
        }
        val callback = object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                hideProgress()
                val activity = getHostActivity()
                // Only a host implementing UserBinder is notified. Any other host just sees the
                // progress hidden.
                if (activity is UserBinder) {
                    activity.onVerificationCodeSent(domain, contact, emailPhoneSwitch.isPhoneSelected())
                }
            }

            override fun onError2(errorCode: Int, errorMessage: String?) {
                hideProgress()
                showError(errorCode, errorMessage)
            }
        }
        // Progress is shown before sending, and both callback paths hide it.
        showProgress()
        viewModel.sendVerificationCode(domain, contact, emailPhoneSwitch.isPhoneSelected(), callback)
        DialogUtils.hideKeyboard(getHostActivity(), emailEdit)
    }

    private fun retryRequest() {
        requestRetrieveUrl()
    }

    fun showError(errorCode: Int, errorMessage: String?) {
        // Skips the dialog once the fragment has no host activity, since requireActivity below
        // would throw.
        if (getHostActivity() == null) {
            return
        }
        val builder = AlertDialogBuilder(requireActivity())
        // Each branch sets the title and message and yields the button label. 413 gives the
        // daily-limit text and 429 the too-many-attempts text, both with OK. 3000 shows the
        // no-connection text only while the network is also unavailable. Every other code,
        // including 3000 with a network, falls to the generic error with Dismiss.
        val res = if (errorCode == 413) {
            builder.setTitle(R.string.verification_daily_limit_reached)
                .setMessage(R.string.email_or_phone_number_reaches_verification_daily_limit_description)
            R.string.OK
        } else if (errorCode == 429) {
            builder.setTitle(R.string.too_many_login_attempts)
                .setMessage(R.string.too_many_failed_login_attempts_in_short_period)
            R.string.OK
        } else if (errorCode == 3000 && !DialogUtils.isNetworkAvailable(getHostActivity())) {
            builder.setTitle(R.string.no_internet_connection)
                .setMessage(R.string.cannot_connect_to_server)
            R.string.Dismiss
        } else {
            builder.setTitle(R.string.Error)
                .setMessage(R.string.desc_org_not_exist_or_deactivated_after_api_error)
            R.string.Dismiss
        }
        builder.setPositiveButton(res, null)
        builder.show()
    }

    /**
     * Callers pass the current switch state. Phone mode defers to isValidNumber, and email mode
     * trims the text and tests it with UrlUtils.isEmail.
     */
    private fun updateContinueEnabled(isPhoneNumberEnabled: Boolean) {
        if (isPhoneNumberEnabled) {
            continueBtn.isEnabled = phoneNumberView.isValidNumber()
        } else {
            val text = emailEdit.text.toString().trim()
            continueBtn.isEnabled = UrlUtils.isEmail(text)
        }
    }

    companion object {
        /**
         * Takes no arguments because the fragment builds its state from its views, resources and
         * the activity-scoped view model.
         */
        fun newInstance(): Fragment {
            return RetrievePortalUrlFragment()
        }
    }
}
