/*
 * A view-only page viewer: the menu is emptied, the action panel is hidden and set view-only, and
 * annotation reset does nothing. Once the view exists, it reads the wrapped BinderFileVO argument,
 * unwraps it, and hands its signature file to onSignDone.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import app.model2.Entity
import parcel.ParcelUtils

class SignaturePageFragment : PageViewFragment() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after super removes every item the superclass added.
        menu.clear()
    }

    protected override fun updateButtons(page: Entity?) {
        actionPanel.hide()
        actionPanel.setViewOnly(true)
    }

    protected override fun resetAnnotationState() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        // Stays null when there are no arguments.
        var parcelable: Parcelable? = null
        if (arguments != null) {
            // the typed getParcelable overload exists from API 33 on
            parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                // Older APIs use the untyped overload. The as? cast keeps a missing value as null.
                arguments.getParcelable<Parcelable>("BinderFileVO") as? Parcelable
            }
        }
        onSignDone(ParcelUtils.unwrap<BinderFileVO>(parcelable).toSignatureFile())
    }

    companion object {
        /**
         * Copies the given arguments into a new Bundle, as SignNextPageFragment.create does.
         */
        fun create(bundle: Bundle?): SignaturePageFragment {
            val data = Bundle()
            data.putAll(bundle)
            val fragment = SignaturePageFragment()
            fragment.arguments = data
            return fragment
        }
    }
}
