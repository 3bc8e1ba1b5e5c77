/*
 * Reuses the verification-code fragment for signup with its own layout, then styles the view by UI
 * mode. The new UI themes the root background and shows the logo and the group's display name,
 * while the old UI themes the toolbar and hides both logo views. newInstance packs the action
 * code, extra arguments, and login and signup data into the fragment's arguments.
 */
package signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.twofa.VerifyVerificationCodeFragment
import pending.AccountHelper
import theme.ColorUtils
import app.res.R

class VerifySignupCodeFragment : VerifyVerificationCodeFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mepwl_fragment_verify_signup_verification_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must contain all five ids; a missing one throws at its !!.
        val root_layout: ViewGroup = view.findViewById<ViewGroup>(R.id.root_layout)!!
        val toolbar: Toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        val logoView: ImageView = view.findViewById<ImageView>(R.id.logo_view)!!
        val logo_str: MXCompoundedLeftLogoView = view.findViewById<MXCompoundedLeftLogoView>(R.id.logo_str)!!
        val divider: View = view.findViewById<View>(R.id.divider)!!
        if (AccountHelper.isNewUiEnabled()) {
            root_layout.setBackgroundColor(
                ColorUtils.getThemeColor(
                    root_layout,
                    R.attr.mep_white_main_background
                )
            )
            logoView.setVisibility(View.VISIBLE)
            divider.setBackgroundResource(R.drawable.mep_drawer_divider)
            logo_str.setVisibility(View.VISIBLE)
            // Taken from the login view model's group state. When no group data has loaded, the
            // text logo stays visible but showLogo is not called.
            val logoText: String? = loginViewModel.groupState.value?.data?.displayName
            if (logoText != null) {
                logo_str.showLogo(false, true, logoText)
            }
        } else {
            toolbar.setBackgroundColor(
                ColorUtils.getThemeColor(
                    toolbar,
                    // color attribute of the toolbar background
                    2130968917
                )
            )
            logoView.setVisibility(View.GONE)
            logo_str.setVisibility(View.GONE)
        }
    }

    override fun getLogTag(): String {
        return "VerifySignupVerificationCodeFragment"
    }

    companion object {
        @JvmStatic
        fun newInstance(
            verificationCodeAction: Int,
            loginData: LoginData?,
            signupData: SignupData?,
            args: Bundle?
        ): VerifySignupCodeFragment {
            val verificationCodeFragment = VerifySignupCodeFragment()
            val bundle = Bundle()
            bundle.putInt("verification_code_action", verificationCodeAction)
            if (args != null) {
                // args are merged after the action code, so an args entry under
                // verification_code_action overrides it. login_data and signup_data are written
                // afterwards and override any same-named entries in args.
                bundle.putAll(args)
            }
            if (loginData != null) {
                bundle.putParcelable("login_data", loginData)
            }
            if (signupData != null) {
                bundle.putParcelable("signup_data", signupData)
            }
            verificationCodeFragment.setArguments(bundle)
            return verificationCodeFragment
        }
    }
}
