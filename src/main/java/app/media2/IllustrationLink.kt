/*
 * Turns the illustrationLink TextView under the given root into an underlined, theme-colored link
 * that opens the flow illustration screen when tapped. All setup runs in the constructor, and the
 * view lookup uses !!, so a root without that view throws.
 */
package app.media2

import com.google.android.material.color.MaterialColors
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import app.res.R
import com.belrazo.binder.ui.mitalio.FlowIllustrationActivity

class IllustrationLink(private val context: Context, root: View) {
    init {
        val legalFine = root.findViewById<TextView>(R.id.illustrationLink)!!
        val accentColor = MaterialColors.getColor(legalFine, R.attr.linkTextColor)
        legalFine.setTextColor(accentColor)
        legalFine.setOnClickListener(View.OnClickListener { view -> openIllustration(view) })
        val content = SpannableString(context.getString(R.string.illustrationLinkText))
        // The underline spans the whole string, from 0 to its length.
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        legalFine.text = content
    }

    private fun openIllustration(view: View) {
        val intent = FlowIllustrationActivity.getStartIntent(context)
        context.startActivity(intent)
    }

}
