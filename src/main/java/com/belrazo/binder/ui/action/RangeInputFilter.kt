package com.belrazo.binder.ui.action

import android.text.InputFilter
import android.text.Spanned

class RangeInputFilter : InputFilter {
    private val minValue: Int = 1
    private val maxValue: Int = 99
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        try {
            // Parses the text that the edit would produce. Null accepts the edit (an empty result is
            // accepted so the field can be cleared); an empty string
            // rejects it when the value is non-numeric or outside 1..99.
            val result = dest.toString().replaceRange(dstart, dend, source?.subSequence(start, end) ?: "")
            if (result.isEmpty()) {
                return null
            }
            val input: Int = result.toInt()
            if (input <= maxValue && input >= minValue) {
                return null
            }
        } catch (nfe: NumberFormatException) {
            nfe.printStackTrace()
        }

        return ""
    }
}
