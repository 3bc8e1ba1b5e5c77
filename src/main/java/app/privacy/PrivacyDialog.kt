/*
 * Gates the app on agreement to the EULA and privacy policy. canShowPolicies reports that the
 * dialog is due when no agreement is stored and both policy paths are configured. showPolicyDialog
 * shows a non-cancelable dialog whose message embeds both paths as links drawn without underlines.
 * Agreeing stores the flag in PreferenceStore, runs the config provider's onInit if one exists,
 * then calls the listener with a null view. Declining kills the process.
 */
package app.privacy

import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Process
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.media2.PreferenceStore
import app.res.MEPClient
import app.res.R
import app.dialog.AlertDialogBuilder
import com.belrazo.util.Log

fun canShowPolicies(context: Context): Boolean {
    val alreadyAgreed = isAlreadyAgreed(context)
    Log.d("PrivacyDialog", "canShowPolicies: alreadyAgreed={}", alreadyAgreed)
    return !alreadyAgreed && hasPolicyLinks(context)
}

fun isAlreadyAgreed(context: Context): Boolean {
    // The stored value is cast to Boolean, with false as the default when the key is absent.
    return PreferenceStore.get(context, "already_agreed_policy", false) as Boolean
}

fun hasPolicyLinks(context: Context): Boolean {
    // Both string resources must be non-empty; a blank value for either suppresses the dialog.
    return !TextUtils.isEmpty(context.applicationContext.getString(R.string.eula_html_path)) &&
            !TextUtils.isEmpty(context.applicationContext.getString(R.string.ppol_html_path))
}

fun showPolicyDialog(context: Context, listener: View.OnClickListener) {
    val dialogBuilder = AlertDialogBuilder(ContextThemeWrapper(context, R.style.CustomProgressDialog))
    val view = LayoutInflater.from(context).inflate(R.layout.vw_layout_privacy_dialog, null)
    val tvMessage = view.findViewById<TextView>(R.id.privacyTextView)
    if (tvMessage != null) {
        // Clears the paint-level underline flag so the whole view draws without it, leaving only
        // the link spans below to handle.
        tvMessage.setPaintFlags(tvMessage.getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())

        // NO underline for the EULA and Privacy Policy links
        var html = context.getString(
            R.string.policies_agreement_message,
            context.applicationContext.getString(R.string.eula_html_path),
            context.applicationContext.getString(R.string.ppol_html_path)
        )
        val spanned = Html.fromHtml(html)
        val spannable = spanned as Spannable
        spannable.let {
            // Each URLSpan gets an extra span over the same range whose updateDrawState turns
            // underlining off, while the URLSpan itself stays in place to handle clicks.
            val urlSpans = it.getSpans(0, it.length, URLSpan::class.java)
            urlSpans.forEach { span ->
                it.setSpan(
                    object : UnderlineSpan() {
                        override fun updateDrawState(tp: TextPaint) {
                            tp.setUnderlineText(false)
                        }
                    },
                    it.getSpanStart(span),
                    it.getSpanEnd(span),
                    0
                )
            }
            tvMessage.setText(spannable)
            // Without LinkMovementMethod, taps on the link spans would not open them.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }

    dialogBuilder.setView(view)
    // Back and outside taps cannot dismiss the dialog, so the user must choose Agree or Decline.
    dialogBuilder.setCancelable(false)
    dialogBuilder.setTitle(R.string.policies_agreement_title)
    dialogBuilder.setPositiveButton(R.string.Agree) { d, which ->
        onAgreeClicked(context, listener, d, which)
    }
    dialogBuilder.setNegativeButton(R.string.Decline) { d, which ->
        onDeclineClicked(
            d,
            which
        )
    }

    val dialog = dialogBuilder.create()
    dialog.show()
}

private fun onAgreeClicked(
    context: Context,
    listener: View.OnClickListener,
    di: DialogInterface,
    i: Int
) {
    // The flag is stored before the callbacks run, so canShowPolicies returns false from this
    // point on.
    PreferenceStore.put(context, "already_agreed_policy", true)

    // The safe call skips initialization when no config provider is set.
    MEPClient.getConfigProvider()?.onInit()
    listener.onClick(null)
}

private fun onDeclineClicked(di: DialogInterface, i: Int) {
    // Declining ends the app's own process at once, without dismissing the dialog first.
    Process.killProcess(Process.myPid())
}
