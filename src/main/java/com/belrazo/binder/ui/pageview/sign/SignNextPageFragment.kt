/*
 * A signature fragment variant whose menu action becomes a single "Next" button. Its back action
 * resets annotation state before passing the press to the host activity. Setup prepares the
 * signature document passed in.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import app.res.R
import com.belrazo.binder.ui.widget.MenuButton
import app.signature.SignatureFragment

class SignNextPageFragment: SignatureFragment() {
    override fun onBackClick(view: View?) {
        // Annotation state is cleared before the host handles back.
        resetAnnotationState()
        hostActivity?.onBackPressed()
    }

    override fun onSetup() {
        prepareSignDocument(signatureFile)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // Clearing before super means the menu holds only what super inflates.
        super.onCreateOptionsMenu(menu, inflater)
        val signMenuItem = signMenuItem
        if (signMenuItem != null) {
            val button = MenuButton(requireContext())
            val title = getString(R.string.Next)
            button.setText(title)
            button.setOnClickListener {
                // Calls the superclass handler directly, so any override in this class is skipped.
                super.onOptionsItemSelected(this.signMenuItem)
            }
            signMenuItem.actionView = button
        }
        updateMenuState(true)
    }

    companion object {
        @JvmStatic
        fun create(bundle: Bundle?): SignNextPageFragment {
            // Arguments are copied into a fresh Bundle, so the caller's bundle is not attached to
            // the fragment.
            val data = Bundle()
            data.putAll(bundle)
            val fragment = SignNextPageFragment()
            fragment.arguments = data
            return fragment
        }
    }
}
