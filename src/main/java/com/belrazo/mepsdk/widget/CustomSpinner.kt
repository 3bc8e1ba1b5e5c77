/*
 * Autocomplete text field that hands its dropdown to an outside Delegate: showDropDown asks the
 * delegate to show its popup, and isPopupShowing reports the delegate's state, or false while none
 * is set.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.belrazo.util.Log

class CustomSpinner(context: Context, attrs: AttributeSet?) : MaterialAutoCompleteTextView(context, attrs) {
    var delegate: Delegate? = null

    override fun isPopupShowing(): Boolean {
        return delegate?.isShowing() ?: false
    }

    override fun showDropDown() {
        Log.d("CustomSpinner", "showDropDown: ")
        delegate?.showPopup()
    }

    interface Delegate {
        fun isShowing(): Boolean
        fun showPopup()
    }

}
