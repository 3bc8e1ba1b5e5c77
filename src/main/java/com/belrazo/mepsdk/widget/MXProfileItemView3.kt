/*
 * A profile row that inflates its own layout with a leading icon, a title and one trailing slot.
 * The slot shows info text, a right-side icon or a badge. Each trailing setter shows its own view
 * and hides the other two, so only the latest call is visible. The icon and title can come from
 * XML attributes. The title can also be changed later with setTitle.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.R
import com.belrazo.binder.ui.widget.BadgeView

class MXProfileItemView3(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {
    /**
     * Every lateinit view is bound in initViews, which runs from init before any public setter can
     * be called.
     */
    private lateinit var iconView: AppCompatImageView
    private lateinit var titleView: TextView
    private lateinit var infoView: TextView
    private lateinit var rightIconView: AppCompatImageView
    private lateinit var badgeView: BadgeView

    init {
        initViews(context, attrs, 0)
    }

    private fun initViews(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.mxprofile_item_view3, this)
        // The non-null assertions fail at construction if the inflated layout lacks any of these
        // ids.
        iconView = findViewById(R.id.mxprofile_item_icon)!!
        titleView = findViewById(R.id.mxprofile_item_title)!!
        infoView = findViewById(R.id.mxprofile_item_info)!!
        rightIconView = findViewById(R.id.mxprofile_item_right_icon)!!
        badgeView = findViewById(R.id.badge)!!
        // When the view is created in code without attributes, attribute parsing is skipped, but
        // the child views are already bound.
        attrs ?: return

        // parse xml attrs
        val a = context.obtainStyledAttributes(attrs, R.styleable.MXProfileItemView3, defStyleAttr, 0)
        if (a.hasValue(R.styleable.MXProfileItemView3_icon)) {
            iconView.setImageDrawable(a.getDrawable(R.styleable.MXProfileItemView3_icon))
        }
        if (a.hasValue(R.styleable.MXProfileItemView3_title)) {
            // The title is read as a string resource id, not as literal text.
            titleView.setText(a.getResourceId(R.styleable.MXProfileItemView3_title, 0))
        }
        // The TypedArray must be recycled once the attributes have been read.
        a.recycle()
    }

    fun setBadge(count: Int) {
        infoView.visibility = View.GONE
        rightIconView.visibility = View.GONE
        badgeView.visibility = View.VISIBLE
        badgeView.setBadgeCount(count)
    }

    fun setInfoText(info: CharSequence) {
        rightIconView.visibility = View.GONE
        badgeView.visibility = View.GONE
        infoView.visibility = View.VISIBLE
        infoView.text = info
    }

    fun setInfoTextDrawable(resId: Int) {
        infoView.visibility = View.GONE
        badgeView.visibility = View.GONE
        rightIconView.visibility = View.VISIBLE
        rightIconView.setImageResource(resId)
    }

    fun setTitle(resId: Int) {
        titleView.setText(resId)
    }

}
