/*
 * Collects a full name, an organization name and, when required, a password, then passes them as
 * navigation arguments to the invite-member step. The activity-scoped PortalSetupViewModel
 * supplies an optional prefilled name and the state code that decides whether a password is
 * needed. A fragment-scoped SignupViewModel is created lazily and, only in the password case,
 * fetches password rules that are fed into the password view. The fragment is its own text watcher
 * on both fields, so every edit re-evaluates whether the create button is enabled.
 */
package com.belrazo.mepwl.bizportal

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.belrazo.mepsdk.widget.MXPasswordView
import resource.Resource.ResourceStatus
import com.belrazo.mepwl.bizportal.setup.PortalSetupViewModel
import signup.SignupViewModel
import signup.SignupViewModelFactory
import app.page.BaseFragment
import app.res.R

class PortalInputDetailFragment : BaseFragment(), TextWatcher {

    /**
     * Taken from the host activity, so every fragment of that activity requesting it shares this
     * instance and its state.
     */
    private lateinit var viewModel: PortalSetupViewModel

    private lateinit var fullNameEt: EditText
    private lateinit var orgNameEt: EditText
    private lateinit var createBtn: MaterialButton
    private lateinit var pwdView: MXPasswordView

    /**
     * Created only on the first getInputViewModel call, scoped to this fragment and built through
     * the custom factory.
     */
    private val viewModelLazy: Lazy<SignupViewModel> = lazy {
        ViewModelProvider(this, SignupViewModelFactory()).get(SignupViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(PortalSetupViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_portal_input_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fullNameEt = view.findViewById<EditText>(R.id.et_fn)
        // The name is filled in only when both state and name are non-null. It is set before the
        // watcher is added, because afterTextChanged would otherwise call updateCreateButtonState
        // before createBtn is assigned.
        viewModel.state?.name?.let { fullNameEt.setText(it) }
        fullNameEt.addTextChangedListener(this)
        orgNameEt = view.findViewById<EditText>(R.id.et_org_url)
        orgNameEt.addTextChangedListener(this)
        createBtn = view.findViewById<MaterialButton>(R.id.button_create_portal)
        // pwdView is assigned further down; the listener reads it only on click, after
        // onViewCreated has finished.
        createBtn.setOnClickListener {
            val needInputPswd = isPasswordRequired()
            // The password is checked only when required; an invalid one shows the error and stops
            // navigation.
            if (needInputPswd) {
                pwdView.reset()
                if (!pwdView.isValid(pwdView.password)) {
                    pwdView.showError(true)
                    return@setOnClickListener
                }
            }

            // Name and organization are trimmed, while the password is passed exactly as read from
            // the view, even when the view is hidden.
            val args = Bundle().apply {
                putString("fullName", fullNameEt.text.toString().trim())
                putString("orgName", orgNameEt.text.toString().trim())
                putString("pass", pwdView.password)
            }
            findNavController().navigate(R.id.action_portalInputDetail_to_portalInviteMember, args)
        }
        pwdView = view.findViewById<MXPasswordView>(R.id.password_view_create_portal)
        if (isPasswordRequired()) {
            pwdView.visibility = View.VISIBLE
            pwdView.setHintText(getString(R.string.password))
            pwdView.setPasswordVisibilityToggleEnabled(true)
            pwdView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // The IME Next action on the password field moves focus to the organization
                    // field and consumes the event.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        orgNameEt.requestFocus()
                        return true
                    }
                    return false
                }
            })
        } else {
            pwdView.visibility = View.GONE
        }
        // Tied to the view lifecycle, so observation ends with the view; only COMPLETED responses
        // update the password rules.
        getInputViewModel().getDomainLiveData().observe(viewLifecycleOwner) { response ->
            if (response.status == ResourceStatus.COMPLETED) pwdView.setPasswordRuleVos(response.data)
        }
        // The domain check is requested only in the password case, so rules are loaded only when
        // the password view is visible.
        if (isPasswordRequired()) getInputViewModel().checkDomain("account.workspace.example")
    }

    private fun updateCreateButtonState() {
        // Enabled only when both trimmed texts are non-empty, so a name of only spaces keeps the
        // button disabled.
        createBtn.isEnabled = fullNameEt.text.toString().trim().isNotEmpty() &&
                orgNameEt.text.toString().trim().isNotEmpty()
    }

    private fun getInputViewModel(): SignupViewModel {
        return viewModelLazy.value
    }

    // A password is only collected when the portal state reports code 400
    private fun isPasswordRequired() = viewModel.state?.code == 400

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs after each edit in either field.
     */
    override fun afterTextChanged(s: Editable?) {
        updateCreateButtonState()
    }
}
