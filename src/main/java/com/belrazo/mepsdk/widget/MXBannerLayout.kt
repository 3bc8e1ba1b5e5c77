/*
 * Constraint layout whose background is a rounded GradientDrawable built once from XML attributes
 * at construction: either an elevated Material surface colour chosen by surfaceLevel, or a
 * backgroundColor with backgroundAlpha, plus a corner radius and, on Lollipop and later, an
 * elevation.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import kotlin.math.roundToInt
import app.res.R

class MXBannerLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * Converts with the system display metrics rather than the context's, and the default sizes
     * below are derived through it.
     */
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    private fun applyAttributes(ctx: Context, attrs: AttributeSet?, defStyle: Int) {
        val att =
            ctx.obtainStyledAttributes(attrs, R.styleable.MXBannerLayout, defStyle, 0)
        val surfaceStyle = att.getInt(
            R.styleable.MXBannerLayout_surfaceLevel,
            -1
        )
        val drawable = GradientDrawable()
        // A surfaceLevel of -1, the default when the attribute is absent, selects the
        // colour-and-alpha branch; 1 to 5 pick SURFACE_1 to SURFACE_5, and any other value picks
        // SURFACE_0.
        if (surfaceStyle != -1) {
            val elevatedSurface: SurfaceColors
            when (surfaceStyle) {
                1 -> {
                    elevatedSurface = SurfaceColors.SURFACE_1
                }

                2 -> {
                    elevatedSurface = SurfaceColors.SURFACE_2
                }

                3 -> {
                    elevatedSurface = SurfaceColors.SURFACE_3
                }

                4 -> {
                    elevatedSurface = SurfaceColors.SURFACE_4
                }

                5 -> {
                    elevatedSurface = SurfaceColors.SURFACE_5
                }

                else -> {
                    elevatedSurface = SurfaceColors.SURFACE_0
                }
            }
            drawable.setColor(elevatedSurface.getColor(getContext()))
        } else {
            drawable.setColor(
                att.getColor(
                    R.styleable.MXBannerLayout_backgroundColor,
                    MaterialColors.getColor(
                        ctx, R.attr.bannerBackgroundColor, 0
                    )
                )
            )
            // Alpha is applied only in this branch; a backgroundAlpha of 0.5 gives 127.5, which
            // rounds to 128.
            drawable.alpha = (
                att.getFloat(
                    R.styleable.MXBannerLayout_backgroundAlpha, 1f
                ) * 255
            ).roundToInt()
        }
        // The corner radius defaults to 6 dp, for example 12 px at density 2, and the elevation
        // below defaults to 0.
        val cornerRadius = dpToPx(6.0f).roundToInt().let {
            att.getDimensionPixelSize(
                R.styleable.MXBannerLayout_cornerRadius,
                it
            )
        }
        drawable.cornerRadius = cornerRadius.toFloat()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val elevation = dpToPx(0f).roundToInt().let {
                att.getDimensionPixelSize(
                    R.styleable.MXBannerLayout_elevation,
                    it
                )
            }
            this.elevation = elevation.toFloat()
        }
        background = drawable
        att.recycle()
    }

    init {
        applyAttributes(context, attrs, 0)
    }
}
