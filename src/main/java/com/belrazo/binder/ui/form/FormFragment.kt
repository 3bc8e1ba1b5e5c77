/*
 * Shows a web form in a WebView and lets the page close the hosting activity. onViewCreated reads
 * the activity-scoped FormViewModel and sets up the WebView through setupWebView. It then writes
 * the user id and token cookies for the host from MEPClient.getCurrentUserId(), and only after
 * that loads the URL the view model builds for its viewType. The WebViewClient shows a dialog for
 * cleartext load errors and answers HTTP auth challenges from the configured proxy, while
 * WebAppInterface receives messages from page scripts. The caller must set the view model's form
 * and viewType before this view is created.
 */
package com.belrazo.binder.ui.form

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.dialog.AlertDialogBuilder
import app.interactor.MyProfileInteractorImpl
import com.belrazo.util.Log
import app.page.BaseFragment
import network.ProxyManager
import app.res.R
import app.res.MEPClient
private const val TAG = "FormFragment"

class FormFragment : BaseFragment() {
    /**
     * Scoped to the activity, so the values set on it before this fragment's view exists are the
     * ones read here.
     */
    private lateinit var viewModel: FormViewModel
    private lateinit var webView: WebView

    companion object {
        fun newInstance(): Fragment = FormFragment()

        private fun onDialogOkClicked(dialog: DialogInterface, which: Int) {
        }
    }

    /**
     * Shows a dialog that cannot be cancelled only when the description contains
     * CLEARTEXT_NOT_PERMITTED; empty descriptions and all other errors are only logged.
     */
    private fun checkClearTextError(description: String) {
        Log.d(TAG, "checkClearTextError: description=$description")
        if (!TextUtils.isEmpty(description)) {
            //CLEARTEXT_NOT_PERMITTED by webview
            if (description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
                AlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.WEBVIEW_CLEARTEXT_ERROR_TITLE))
                    .setMessage(getString(R.string.WEBVIEW_CLEARTEXT_ERROR_MESSAGE))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok)) { dialog, which ->
                        onDialogOkClicked(dialog, which)
                    }
                    .show()
            }
        }
    }

    private fun setupWebView() {
        Log.d(TAG, "setupWebView: ")

        // JavaScript must be on for page scripts to reach the interface registered below.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.domStorageEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some insecure subresources; the setting
            // exists only from Lollipop on.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Page scripts reach WebAppInterface.postMessage through the object registered under this
        // name.
        webView.addJavascriptInterface(WebAppInterface(), "moxo")

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // inform or handle this error case
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
                    if (!TextUtils.isEmpty(error.description)) {
                        checkClearTextError(error.description.toString())
                    }
                }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView,
                handler: HttpAuthHandler,
                host: String,
                realm: String
            ) {
                // Credentials are passed only when the challenging host equals the configured
                // proxy host. Otherwise the default handling applies.
                if (ProxyManager.getInstance().proxyInfo != null &&
                    TextUtils.equals(ProxyManager.getInstance().proxyInfo?.proxy, host)
                ) {
                    handler.proceed(
                        ProxyManager.getInstance().proxyInfo?.name,
                        ProxyManager.getInstance().proxyInfo?.pass
                    )
                } else {
                    // The default implementation cancels the request, so the page gets no
                    // credentials.
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load every navigation itself rather than
                // handing it to another app.
                return false
            }
        }
    }

    /**
     * webView is bound in onViewCreated; calling this earlier throws because the lateinit property
     * is not yet set.
     */
    fun reload() {
        webView.reload()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView is inherited from BaseFragment and holds the inflated layout.
        rootView = inflater.inflate(R.layout.FORM_FRAGMENT, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(FormViewModel::class.java)
        // The non-null assertion fails at once if the layout has no view with this id.
        webView = view.findViewById<WebView>(R.id.webView)!!

        // Runs before any load, so the settings, client and script interface apply to the first
        // page.
        setupWebView()

        val cookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, third-party cookies are allowed per WebView; older versions only have
            // the global accept switch.
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        } else {
            @Suppress("DEPRECATION")
            cookieManager.setAcceptCookie(true)
        }

        // The current user id serves as the cookie domain here and as the host of the form URL in
        // FormViewModel, so both use the same value.
        val domain = MEPClient.getCurrentUserId()

        Log.d(TAG, "onViewCreated: domain=$domain")

        val userId = MyProfileInteractorImpl.getInstance().currentUser.userId
        // Each cookie is written only when both its value and the domain are non-empty.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain)) {
            // Example: userId u1 with domain h gives c_user=u1; Domain=h; Path=/, which covers
            // every path on that host.
            val cookie = StringBuffer().apply {
                append("c_user=").append(userId)
                append("; ")
                append("Domain=").append(domain)
                append("; ")
                append("Path=/")
            }.toString()
            // The domain is passed as the URL the cookie belongs to.
            cookieManager.setCookie(
                domain,
                cookie
            )
        }

        val token = MyProfileInteractorImpl.getInstance().currentUser.currentUserToken
        // The session token goes into a separate cookie with the same domain and path.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            val cookie = StringBuffer().apply {
                append("token=").append(token)
                append("; ")
                append("Domain=").append(domain)
                append("; ")
                append("Path=/")
            }.toString()
            cookieManager.setCookie(
                domain,
                cookie
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Flush persists the cookies set above; it exists only from Lollipop on.
            cookieManager.flush()
        }

        // viewType is lateinit, so reading it throws if the caller never set it. The two previews
        // and responses load the view URL, while filling loads the fill URL.
        when (viewModel.viewType) {
            FormViewType.FORM_PREVIEW,
            FormViewType.TEMPLATE_PREVIEW,
            FormViewType.RESPONSE -> {
                Log.d(TAG, "onViewCreated: opening ${viewModel.getViewUrl()}...")
                webView.loadUrl(viewModel.getViewUrl())
            }
            FormViewType.FORM_FILLING -> {
                Log.d(TAG, "onViewCreated: viewType=FORM_FILLING, opening ${viewModel.getFillFormUrl()}...")
                webView.loadUrl(viewModel.getFillFormUrl())
            }
            else -> {
                /* no-op */
            }
        }
    }

    inner class WebAppInterface {
        /* html send message to app */
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d(TAG, "postMessage: data=$data")
            // Only the exact string closeWindow acts, and it finishes the host activity; any other
            // message is only logged.
            if (data == "closeWindow") {
                requireActivity().finish()
            }
        }
    }
}
