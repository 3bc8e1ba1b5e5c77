/*
 * Shows the SSO login screen. A login tap shows progress and asks SsoViewModel for the SSO option
 * of the domain. SsoCallback then opens a portal link or hands the result to
 * PortalLinkUtils.handleSsoResult, and finally hides the progress. The domain and link URI come
 * from the fragment arguments. onViewCreated reads them once and captures them in the login click
 * listener. The toolbar's navigation button forwards to the host activity's back handling, and the
 * more button opens a browser.
 */
package com.belrazo.mepwl.anonymous

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.R
import app.page.BaseFragment
import app.util.BrowserUtils
import app.util.SsoViewModel
import app.model2.SsoOption
import app.interactor.ResultCallback
import app.util.SsoUtils
import app.meeting.MeetingLinkUtils
import portal.PortalLinkUtils
import pending.PendingTask
import com.belrazo.binder.ui.util.DialogUtils

class SsoLoginFragment : BaseFragment() {

    companion object {
        fun newInstance(): Fragment {
            return SsoLoginFragment()
        }
    }

    /**
     * Receives the fetched SSO option with the fragment, domain, model and URI captured at click
     * time. Every outcome ends with hideProgress, which dismisses the spinner shown by
     * onLoginClicked.
     */
    class SsoCallback(
        private val fragment: SsoLoginFragment,
        private val domain: String?,
        private val viewModel: SsoViewModel,
        private val uri: Uri?
    ) : ResultCallback<SsoOption> {
        override fun onSuccess(response: SsoOption?) {
            // When SsoUtils.getSsoType reports 3, a portal URI is built and opened directly. It is
            // built from the domain, the model's org id, the response's internalIdpId and meeting
            // data taken from the fragment arguments. This branch requires a non-null domain and
            // response.
            if (SsoUtils.getSsoType(response) == 3) {
                val data = MeetingLinkUtils.extractMeetingUri(fragment.arguments)
                val portalUri = PortalLinkUtils.buildPortalUri(
                    domain!!,
                    viewModel.orgId,
                    response!!.internalIdpId,
                    data
                )
                PortalLinkUtils.openPortal(fragment.context!!, portalUri)
            } else {
                // Any other type is handed to handleSsoResult with a PendingTask that wraps the
                // link URI from the arguments.
                val pendingTask = PendingTask(200, uri)
                PortalLinkUtils.handleSsoResult(
                    fragment.requireContext(),
                    domain,
                    viewModel.getGroup()?.createSummary(),
                    pendingTask,
                    response,
                    true
                )
            }
            fragment.hideProgress()
        }

        override fun onError2(errorCode: Int, message: String?) {
            // Failures take the same route as a non-portal success, but pass a null option.
            val pendingTask = PendingTask(200, uri)
            PortalLinkUtils.handleSsoResult(
                fragment.requireContext(),
                domain,
                viewModel.getGroup()?.createSummary(),
                pendingTask,
                null,
                true
            )
            fragment.hideProgress()
        }
    }

    private fun onBackClicked(view: View) {
        getHostActivity()?.onBackPressed()
    }

    private fun onLoginClicked(
        viewModel: SsoViewModel,
        domain: String?,
        uri: Uri?,
        view: View
    ) {
        // Progress stays visible until SsoCallback calls hideProgress on success or error.
        showProgress()
        viewModel.fetchSsoOption(domain, SsoCallback(this, domain, viewModel, uri))
    }

    private fun onMoreClicked(view: View) {
        BrowserUtils.openBrowser(requireContext(), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mepwl_fragment_sso_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener {
            onBackClicked(it)
        }
        val ssoLogin = view.findViewById<Button>(R.id.btn_sso_login)!!
        val more = view.findViewById<ImageView>(R.id.more)!!
        val domain = arguments?.getString("domain")
        // From API 33 the typed getParcelable overload is used. Older releases read an untyped
        // Parcelable and safe-cast it, so a value that is not a Uri becomes null.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments?.getParcelable("arg_uri", Uri::class.java)
        else arguments?.getParcelable<Parcelable>("arg_uri") as? Uri?
        val linkUri: Uri? = uri as Uri?
        val viewModel = ViewModelProvider(this).get(SsoViewModel::class.java)
        ssoLogin.setOnClickListener {
            onLoginClicked(viewModel, domain, linkUri, it)
        }
        more.setOnClickListener {
            onMoreClicked(it)
        }
        // The white more icon is swapped in only on Android Q and later when dark mode is
        // detected. Otherwise the icon from the layout stays.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (DialogUtils.isDarkMode(context!!)) {
                more.setImageResource(R.drawable.mepwl_ic_more_white24)
            }
        }
    }
}
