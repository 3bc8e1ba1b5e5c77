/*
 * Shows a signup prompt titled with a group's display name and, on continue, hands the user to a
 * login screen through the hosting activity. newInstance parcels SignupData into the arguments and
 * onCreate reads it back. onViewCreated first observes the view model's group LiveData, then binds
 * the views, then asks the view model to load the group for the stored domain. When a completed or
 * failed result arrives, the subtitle shows the group's name. The continue handler adds domain and
 * email to the arguments Bundle and picks the login route from the social sign-in flags.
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
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.model2.Group2
import app.page.PageFragment
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepwl.login.LoginNavigator
import pending.AccountHelper
import theme.ColorUtils
import resource.Resource

/**
 * A fragment to guide the existing user to sign in.
 */

class ExistingUserSignupFragment : PageFragment() {
    private var signupData: SignupData? = null
    /**
     * Created on first access through SignupViewModelFactory and scoped to this fragment, so it is
     * first read in onViewCreated, after the fragment is attached.
     */
    private val viewModelLazy: Lazy<SignupViewModel> = lazy {
        ViewModelProvider(
            this,
            SignupViewModelFactory()
        )[SignupViewModel::class.java]
    }
    private val viewModel: SignupViewModel by viewModelLazy

    private lateinit var mSubtitleTv: TextView

    private fun bindViews(view: View) {
        // Every lookup uses !!, so a layout without any of these ids fails here with a
        // NullPointerException.
        val toolbar: Toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener(this::onBackClicked)
        mSubtitleTv = view.findViewById<TextView>(R.id.tv_subtitle)!!
        view.findViewById<Button>(R.id.btn_continue)!!.setOnClickListener(this::onContinueClicked)

        val ivLeftLogo: ImageView = view.findViewById<ImageView>(R.id.iv_left_logo)!!
        val compoundedLogoView: MXCompoundedLeftLogoView =
            view.findViewById<MXCompoundedLeftLogoView>(R.id.compounded_logo_view)!!
        val toolbarLayout: View = view.findViewById<View>(R.id.toolbar_layout)!!
        val rootView = view.findViewById<ViewGroup>(R.id.root)!!
        // The same views are styled two ways. The new UI colours the root and shows both logos.
        // Otherwise only the toolbar is tinted and the logos are hidden.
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
            // The logo loads only when a domain was passed. With no SignupData or a null domain,
            // the view stays visible but nothing is loaded.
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

    private fun onContinueClicked(view: View) {
        // Fragment.arguments is the stored Bundle itself, so domain and email written here sit
        // next to signup_data in this fragment's arguments. When there are no arguments, nothing
        // is written and null is forwarded.
        val intentData: Bundle? = arguments
        signupData?.run {
            intentData?.putString("domain", domain)
            intentData?.putString("email", email)
        }
        // If the activity does not implement LoginNavigator, the click does nothing.
        val loginNavigator: LoginNavigator? = activity as? LoginNavigator

        if (loginNavigator != null) {
            // Example: social sign-in is enabled and the current group allows Google but not
            // Apple, so the single-org screen opens with the resolved page tag. Any other case
            // opens the account login screen with the previous page tag.
            if (DialogUtils.isSocialSignInEnabled() && (viewModel.getCurrentGroup().isGoogleSignInEnabled || viewModel.getCurrentGroup().isAppleSignInEnabled)) {
                loginNavigator.showSingleOrgLoginFragment2(intentData, getResolvedPageTag())
            } else {
                loginNavigator.showAccountLoginFragment2(intentData, getPreviousPageTag())
            }
        }
    }

    private fun showGroupSubtitle(groupObject: Group2?) {
        // A failed load without data passes null as the format argument.
        mSubtitleTv.text = getString(R.string.signup_title_existing, groupObject?.displayName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read the signup data from arguments
        arguments?.let {
            // On API 33 (TIRAMISU) and later, the typed getParcelable overload is used. Older
            // releases use the untyped call with a safe cast, which leaves signupData null when
            // the parcel has another type.
            signupData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("signup_data", SignupData::class.java)
            } else {
                it.getParcelable<Parcelable>("signup_data") as? SignupData
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup_organization_existing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before bindViews assigns mSubtitleTv. This works because LiveData only
        // delivers to an owner that is at least STARTED, and the view lifecycle gets there after
        // onViewCreated.
        viewModel.getGroupLiveData().observe(viewLifecycleOwner) { taskResource: Resource<Group2> ->
            when (taskResource.status) {
                // Both terminal statuses update the subtitle; every other status is ignored.
                Resource.ResourceStatus.COMPLETED, Resource.ResourceStatus.FAILED -> {
                    showGroupSubtitle(taskResource.data)
                }

                else -> {
                }
            }
        }
        bindViews(view)
        // Runs after the observer is registered. When no SignupData was supplied, a null domain is
        // passed through.
        viewModel.loadGroup(signupData?.domain)
    }

    override fun getDefaultPageTag(): String {
        return "ExistingUserSignupPromptFragment"
    }

    companion object {
        @JvmStatic
        fun newInstance(signupData: SignupData): ExistingUserSignupFragment {
            val fragment = ExistingUserSignupFragment()
            val args = Bundle()
            args.putParcelable("signup_data", signupData)
            fragment.arguments = args
            return fragment
        }
    }
}
