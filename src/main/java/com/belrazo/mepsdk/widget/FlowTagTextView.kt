/*
 * Text view styled as a tag on a background drawable set at construction; each show method sets
 * one tag text and tints both the text and the background to the matching colour.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.LightingColorFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.res.R
class FlowTagTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val primaryColor = ContextCompat.getColor(context, R.color.flow_tag_primary)
    private val accentColor = ContextCompat.getColor(context, R.color.flow_tag_accent)
    /**
     * LightingColorFilter multiplies the background's RGB channels by the first argument and adds
     * the second, leaving alpha unchanged; both filters are built once and reused by every show
     * call.
     */
    private val primaryColorFilter = LightingColorFilter(0x1A000000, primaryColor)
    private val accentColorFilter = LightingColorFilter(0x1A000000, accentColor)

    init {
        setDefaultBackground()
    }

    private fun setDefaultBackground() {
        setBackgroundResource(R.drawable.flow_tag_background)
    }

    fun showPrimaryTag() {
        setText(R.string.flow_tag_primary)
        setTextColor(primaryColor)
        background.colorFilter = primaryColorFilter
    }

    fun showPrimaryAltTag() {
        setText(R.string.flow_tag_primary_alt)
        setTextColor(primaryColor)
        background.colorFilter = primaryColorFilter
    }

    fun showAccentTag() {
        setText(R.string.flow_tag_accent)
        setTextColor(accentColor)
        background.colorFilter = accentColorFilter
    }
}
