package com.belrazo.binder.ui.meet

import org.greenrobot.eventbus.Subscribe
import app.media2.DisplayNames
import app.page.BaseFragment
import app.res.R
import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.AlertDialogFragment
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.meetsdk.CoBrowseProvider
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.util.Log
import theme.ColorUtils

class StartCoBrowseFragment : BaseFragment() {

    private lateinit var urlEditText: TextInputEditText
    private lateinit var urlGroup: TextInputLayout
    private lateinit var startButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * This is read in onCreate, before onViewCreated uses it to pick titles and to decide whether
     * the button starts a session or loads the address.
     */
    private var openUrl = false
    /**
     * This is true while a request is pending. It stops typing from re-enabling the button
     * mid-request.
     */
    private var proceeding = false
    /**
     * Holds the marker "error_tip_cb_share" when an unavailability failure had no known reason
     * yet; otherwise it is empty.
     */
    private var cacheErrorTip = ""

    companion object {
        private val TAG = StartCoBrowseFragment::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_start_cobrowse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so events only arrive while the views
        // they touch exist.
        MeetEventBus.register(this)

        view.findViewById<Toolbar>(R.id.start_cobrowse_toolbar)!!.apply {
            setTitle(if (openUrl) R.string.open_website else R.string.start_co_browsing)
            setNavigationOnClickListener {
                activity?.let {
                    it.setResult(Activity.RESULT_CANCELED)
                    it.finish()
                }
            }
        }

        urlGroup = view.findViewById<TextInputLayout>(R.id.start_cobrowse_url_group)!!
        urlEditText = view.findViewById<TextInputEditText>(R.id.start_cobrowse_url)!!
        startButton = view.findViewById<Button>(R.id.start_cobrowse_start)!!
        progressBar = view.findViewById<ProgressBar>(R.id.start_cobrowse_progress)!!

        urlEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!proceeding) {
                    // The button is enabled only for non-blank text, so "  " leaves it disabled.
                    // Any edit also clears a URL error that is showing.
                    startButton.isEnabled = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                }
                urlGroup.isErrorEnabled = false
            }

        })

        val callback = object : MeetCallback<Void> {
            override fun onCompleted(response: Void?) {
                activity?.let {
                    it.setResult(Activity.RESULT_OK)
                    it.finish()
                }
            }

            override fun onFailed(error: MeetError) {
                // Code 2051 marks the address invalid inline, 2052 explains why co-browsing is
                // unavailable, and any other code shows the generic dialog. In every case the
                // button is restored afterwards.
                when (error.code) {
                    2051 -> {
                        showUrlError()
                    }
                    2052 -> {
                        showUnavailableDialog()
                    }
                    else -> {
                        // show unknown error dialog.
                        showGeneralErrorDialog()
                    }
                }
                updateProceedingUi(false)
            }
        }

        startButton.apply {
            setText(if (openUrl) R.string.open_button else R.string.start_button)
            setOnClickListener {
                val url = getUrl()
                val uri = if (url.startsWith("http://") || url.startsWith("https://")) {
                    url
                } else {
                    "https://$url"
                }
                // Validation runs on the prefixed address. Input failing Patterns.WEB_URL never
                // reaches the provider and only shows the inline error.
                if (Patterns.WEB_URL.matcher(uri).matches()) {
                    updateProceedingUi(true)
                    if (openUrl) {
                        val provider = LiveMeetManager.getInstance().getCoBrowseProvider()
                        // With no provider there is no callback to restore the button, so it is
                        // restored here.
                        if (provider != null) {
                            provider.loadUrl(uri, callback)
                        } else {
                            showGeneralErrorDialog()
                            updateProceedingUi(false)
                        }
                    } else {
                        // A new session carries the user's display name, the theme's co-browse
                        // colour and the address.
                        val name = DisplayNames.userFullName(LiveMeetManager.getInstance().myRoster)
                        val color = ColorUtils.getThemeColor(requireContext(), R.attr.cobrowse_user_color, 0)
                        val option = CoBrowseProvider.buildOption(name, color, uri)
                        LiveMeetManager.getInstance().startCoBrowse(option, callback)
                    }
                } else {
                    showUrlError()
                }
            }
        }
        urlEditText.requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key fall back to starting a new session.
        openUrl = arguments?.getBoolean("open_url", false) ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MeetEventBus.unregister(this)
    }

    private fun getUrl(): String {
        // Trims characters up to and including space, matching the watcher's check. Null text
        // becomes an empty string.
        return urlEditText.text?.toString()?.trim { it <= ' ' } ?: ""
    }

    private fun updateProceedingUi(proceeding: Boolean) {
        this.proceeding = proceeding
        if (proceeding) {
            // Clearing the label and disabling the button while the progress bar shows keeps a
            // second tap from sending another request.
            startButton.text = ""
            startButton.isEnabled = false
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
            startButton.setText(if (openUrl) R.string.open_button else R.string.start_button)
            // Recomputes the enabled state from the current text, because the watcher skipped this
            // while proceeding was true.
            startButton.isEnabled = !TextUtils.isEmpty(getUrl())
        }
    }

    private fun showGeneralErrorDialog() {
        Log.d(TAG, "showGeneralErrorDialog")
        // Nothing is shown once the fragment has no activity.
        val activity = activity ?: return
        DialogUtils.showAlertDialog(
            activity, R.string.error_dialog_title, R.string.error_dialog_message,
            R.string.error_dialog_button, null, 0, null, false
        )
    }

    @Subscribe
    fun onSubscribeEvent(evt: MeetEventBus.RecordingEvent) {
        val eventType = evt.code
        Log.d(TAG, "StartCoBrowseFragment onSubscribeEvent = {}", eventType)
        when (eventType) {
            // Event 529 closes the screen with RESULT_CANCELED only in open-URL mode. Event 531
            // replays a deferred unavailability message.
            529 -> {
                if (openUrl) {
                    activity?.let {
                        it.setResult(Activity.RESULT_CANCELED)
                        it.finish()
                    }
                }
            }
            531 -> {
                showCacheErrorTip()
            }
        }
    }

    private fun showUrlError() {
        urlGroup.error = getString(R.string.invalid_url)
        urlGroup.isErrorEnabled = true
    }

    private fun showUnavailableDialog() {
        Log.d(TAG, "showUnavailableDialog")
        val meetManager = LiveMeetManager.getInstance()
        // The first matching state wins, in the order shown. If none matches, the marker is stored
        // and no dialog is shown; a later 531 event retries through showCacheErrorTip.
        val message = when {
            meetManager.isTalvaVia() -> {
                getString(R.string.cobrowse_unavailable_file_sharing)
            }
            meetManager.isScreenSharing() -> {
                getString(R.string.cobrowse_unavailable_screen_sharing)
            }
            meetManager.isCoBrowsing() -> {
                getString(R.string.cobrowse_in_progress)
            }
            else -> {
                cacheErrorTip = "error_tip_cb_share"
                return
            }
        }
        // Clearing the marker once a dialog is shown stops a later 531 event from showing it
        // again.
        cacheErrorTip = ""
        val builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.warning_dialog_button, this)
        showDialog(builder.create(), "start_co_browsing_warning_dlg")
    }

    private fun showCacheErrorTip() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", cacheErrorTip)
        // This only acts when an earlier failure left the marker. If the state still matches
        // nothing, the marker is simply stored again.
        if (TextUtils.equals(cacheErrorTip, "error_tip_cb_share")) {
            showUnavailableDialog()
        }
    }

}
