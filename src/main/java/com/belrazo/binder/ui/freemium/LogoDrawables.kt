package com.belrazo.binder.ui.freemium

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat
import app.model2.Group2
import app.res.R
import app.util.TextDrawable

/**
 * The generated org logo that stands in when the org has no square logo, or it cannot be fetched:
 * the first letter of the org's name in white on a solid rounded tile.
 */
object LogoDrawables {

    fun createLogoBackground(context: Context, view: View): Drawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A quarter of the shorter side; a view not laid out yet gets square corners.
            cornerRadius = minOf(view.width, view.height) / 4f
            setColor(ContextCompat.getColor(context, R.color.client_project_logo_background))
        }

    fun createLogoDrawable(context: Context, group: Group2): Drawable {
        val letter = group.displayName?.trim()?.take(1)?.uppercase() ?: ""
        return TextDrawable(context.resources, Color.WHITE, 20, 40f, letter)
    }
}
