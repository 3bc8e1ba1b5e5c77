/*
 * Image view whose background is a GradientDrawable built from XML attributes at construction: a
 * colour with an alpha, and a corner radius.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt
import app.res.R

class MXCompatImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context,
    attrs) {
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics)
    }

    private fun applyAttributes(ctx: Context, attrs: AttributeSet?, defStyle: Int) {
        val att = ctx.obtainStyledAttributes(attrs, R.styleable.MXCompatImageView, defStyle, 0)
        val drawable = GradientDrawable()
        // The colour falls back to the theme's imageBackgroundColor, then to 0; backgroundAlpha is
        // a 0 to 1 fraction scaled to 0 to 255, so 0.4 gives 102, and the corner radius defaults
        // to 0, giving square corners.
        drawable.setColor(att.getColor(R.styleable.MXCompatImageView_backgroundColor,
            MaterialColors.getColor(ctx, R.attr.imageBackgroundColor, 0)));
        drawable.alpha = (att.getFloat(R.styleable.MXCompatImageView_backgroundAlpha, 1f) * 255).roundToInt();
        val cornerRadius = dpToPx(0f).roundToInt().let { att.getDimensionPixelSize(R.styleable.MXCompatImageView_cornerRadius, it) }
        drawable.cornerRadius = cornerRadius.toFloat()
        background = drawable
        att.recycle()
    }

    init {
        applyAttributes(context, attrs, 0)
    }
}
