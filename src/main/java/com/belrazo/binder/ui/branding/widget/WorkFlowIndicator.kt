/*
 * A frame layout that inflates a single image view and, where the platform allows, tints that
 * image's vector background with the theme's primary color before adding the inflated view as a
 * child.
 */
package com.belrazo.binder.ui.branding.widget

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.material.color.MaterialColors
import app.res.R
class WorkFlowIndicator : FrameLayout {
    private var mContext: Context = context

    constructor(context: Context, mAttributeSet: AttributeSet) : super(context, mAttributeSet) {
        initView()
    }

    fun initView() {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.work_flow_indicator, null)
        val ivWorkFlow = view.findViewById<ImageView>(R.id.iv_work_flow)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The layout's background must be a VectorDrawable, or this cast throws.
            val background = ivWorkFlow.background as VectorDrawable
            // Multiplying by black clears the original color and then adds the primary color, so
            // every pixel's color becomes the primary color while its alpha is kept.
            background.colorFilter = LightingColorFilter(
                Color.BLACK,
                MaterialColors.getColor(view, R.attr.colorPrimary)
            )
            ivWorkFlow.background = background
        }
        addView(view)
    }
}
