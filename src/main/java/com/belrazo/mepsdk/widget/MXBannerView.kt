/*
 * Banner that inflates a message text and two buttons into itself, paints a Material surface
 * background and swallows clicks and long clicks on its own area. Callers fill it with setMessage
 * and the button setters, where empty text hides a button, then toggle it with show and hide.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import app.res.R
class MXBannerView(
    context: Context,
    attrs: AttributeSet?,
) : ConstraintLayout(context, attrs) {
    private lateinit var messageView: TextView
    private lateinit var leftButton: Button
    private lateinit var rightButton: Button

    private fun initViews(attrs: AttributeSet?, defStyle: Int) {
        // Inflating with this as root attaches the layout to the banner, so view is the banner
        // itself; the !! calls throw if any of the three ids is missing from the layout.
        val view = LayoutInflater.from(context).inflate(R.layout.mx_banner_view, this)
        messageView = view.findViewById<TextView>(R.id.tv_mxbanner_message)!!
        leftButton = view.findViewById<Button>(R.id.btn_mxbanner_left)!!
        rightButton = view.findViewById<Button>(R.id.btn_mxbanner_right)!!
        applyBackground(context)
        // Consume touches so they don't reach views below the banner
        setOnClickListener {
            onBannerClick(it)
        }
        setOnLongClickListener {
            onBannerLongClick(it)
        }
    }

    private fun onBannerClick(v: View) {

    }

    /**
     * Returning true marks the long click as handled.
     */
    private fun onBannerLongClick(v: View): Boolean {
        return true;
    }

    /**
     * The elevation overlay uses the view's elevation read once here, during construction;
     * colorSurface is applied as the tint, falling back to 0 if the theme lacks it.
     */
    private fun applyBackground(context: Context) {
        val drawable = MaterialShapeDrawable()
        drawable.setPaintStyle(Paint.Style.FILL)
        drawable.initializeElevationOverlay(context)
        val c = ColorStateList.valueOf(
            MaterialColors.getColor(
                context, R.attr.colorSurface, 0
            )
        )
        drawable.setElevation(ViewCompat.getElevation(this))
        DrawableCompat.setTintList(drawable, c)
        ViewCompat.setBackground(this, drawable)
    }

    fun hide() {
        // Only this view's own visibility is checked, so it is set to GONE even while an
        // ancestor is hidden or the view is detached.
        if (visibility == View.GONE) {
            return
        }
        visibility = View.GONE
    }

    fun setLeftButtonRes(resId: Int, listener: OnClickListener?) {
        val questionStr = context.resources.getString(resId)
        setLeftButton(questionStr, listener)
    }

    /**
     * Null or empty text hides the button; the listener is attached either way, and a null
     * listener removes the previous one.
     */
    fun setLeftButton(text: CharSequence?, listener: OnClickListener?) {
        leftButton.text = text
        leftButton.visibility =
            if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        leftButton.setOnClickListener(listener)
    }

    fun setRightButtonRes(resId: Int, listener: OnClickListener?) {
        val questionStr = context.resources.getString(resId)
        setRightButton(questionStr, listener)
    }

    fun setRightButton(text: CharSequence?, listener: OnClickListener?) {
        rightButton.text = text
        rightButton.visibility =
            if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        rightButton.setOnClickListener(listener)
    }

    fun show() {
        // isShown is true only when this view and every ancestor are visible and the view is
        // attached to a window, so otherwise VISIBLE is set even if it already was.
        if (isShown) {
            return
        }
        visibility = View.VISIBLE
    }

    fun setMessage(message: CharSequence) {
        messageView.text = message
    }

    init {
        initViews(attrs, 0)
    }
}
