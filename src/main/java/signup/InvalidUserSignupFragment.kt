/*
 * Shows a signup prompt whose one action opens ContactUsActivity for the signup's domain.
 * newInstance parcels SignupData into the arguments and onCreate reads it back before any view
 * exists. onViewCreated only binds the views, styling them by the new-UI flag. No view model or
 * data loading is involved, so the screen is complete once bindViews returns.
 */
package signup

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.page.PageFragment
import app.res.R
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepwl.contactus.ContactUsActivity
import pending.AccountHelper
import theme.ColorUtils

/**
 * A fragment to guide the invalid user to contact us.
 */

class InvalidUserSignupFragment : PageFragment() {
    /**
     * Read in onCreate; it stays null when the arguments are missing or hold no SignupData.
     */
    private var signupData: SignupData? = null

    private fun bindViews(view: View) {
        // Every lookup uses !!, so a layout without any of these ids fails here with a
        // NullPointerException.
        val toolbar: Toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener(this::onBackClicked)
        view.findViewById<Button>(R.id.btn_continue)!!.setOnClickListener(this::onContactUsClicked)

        val ivLeftLogo: ImageView = view.findViewById<ImageView>(R.id.iv_left_logo)!!
        val compoundedLogoView: MXCompoundedLeftLogoView =
            view.findViewById<MXCompoundedLeftLogoView>(R.id.compounded_logo_view)!!
        val toolbarLayout: View = view.findViewById<View>(R.id.toolbar_layout)!!
        val rootView = view.findViewById<ViewGroup>(R.id.root)!!
        // With the new UI, the root gets the toolbar background colour and both logos show.
        // Otherwise the toolbar is tinted with the primary action colour and the logos are hidden.
        if (AccountHelper.isNewUiEnabled()) {
            rootView.setBackgroundColor(
                ColorUtils.getThemeColor(
                    rootView,
                    R.attr.mxBackgroundToolbar
                )
            )
            ivLeftLogo.visibility = View.VISIBLE
            toolbarLayout.setBackgroundResource(R.drawable.bg_toolbar)
            compoundedLogoView.visibility = View.VISIBLE
            // The logo is loaded only when a domain exists; otherwise the view is shown empty.
            signupData?.domain?.let { compoundedLogoView.loadLogo(false, true, it) }
        } else {
            toolbar.setBackgroundColor(
                ColorUtils.getThemeColor(
                    toolbar,
                    R.attr.mxPrimaryAction
                )
            )
            ivLeftLogo.visibility = View.GONE
            compoundedLogoView.visibility = View.GONE
        }
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onContactUsClicked(view: View) {
        // Without SignupData the click does nothing. With data, its domain, which may be null,
        // goes to createIntent. requireContext throws if the fragment is no longer attached.
        signupData?.run { this@InvalidUserSignupFragment.startActivity(ContactUsActivity.createIntent(requireContext(), domain)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read the signup data from arguments
        arguments?.let {
            // On API 33 (TIRAMISU) and later, the typed getParcelable overload is used. Older
            // releases use the untyped call with a safe cast, which yields null for a parcel of
            // another type.
            signupData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("signup_data", SignupData::class.java)
            } else {
                it.getParcelable<Parcelable>("signup_data") as? SignupData
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup_organization_invalid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews needs signupData from onCreate, which always runs before this callback.
        bindViews(view)
    }

    override fun getDefaultPageTag(): String {
        return "InvalidUserSignupPromptFragment"
    }

    companion object {
        @JvmStatic
        fun newInstance(signupData: SignupData): InvalidUserSignupFragment {
            val fragment = InvalidUserSignupFragment()
            val args = Bundle()
            args.putParcelable("signup_data", signupData)
            fragment.arguments = args
            return fragment
        }
    }
}
