/*
 * Wraps an inflated MaterialButton inside a FrameLayout and passes enabled state, click listener
 * and text straight to that inner button. The tonal flag picks which layout gets inflated.
 */
package com.belrazo.binder.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.res.R
import com.google.android.material.button.MaterialButton

class MenuButton : FrameLayout {
    private lateinit var button: MaterialButton
    private var tonal = false

    constructor(context: Context) : super(context) {
        initView()
    }

    /**
     * tonal has to be set before initView runs, because it decides which layout is inflated.
     */
    constructor(context: Context, isTonal: Boolean) : super(context) {
        tonal = isTonal
        initView()
    }

    private fun initView() {
        val layout = if (tonal) R.layout.list_item_menu2 else R.layout.list_item_menu
        LayoutInflater.from(context).inflate(layout, this)
        button = findViewById<MaterialButton>(R.id.btn_menu)!!
    }

    /**
     * Only the inner button is enabled or disabled, and super is not called.
     */
    override fun setEnabled(enabled: Boolean) {
        button.isEnabled = enabled
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        button.setOnClickListener(l)
    }

    fun setText(value: CharSequence) {
        button.text = value
    }

    fun getText(): CharSequence =
        button.text
}
