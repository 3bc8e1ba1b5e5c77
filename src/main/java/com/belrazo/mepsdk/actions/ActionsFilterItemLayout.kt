package com.belrazo.mepsdk.actions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.action.ActionFilterEntity
import app.res.R

/**
 * One row of the action filter page: the option's title, a check box (or a radio button for the
 * choose-one options) and an optional divider under it. The row, not the box, takes the taps; the
 * page toggles or sets it.
 */
class ActionsFilterItemLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val titleView: TextView
    private val checkBox: CheckBox
    private val radioButton: RadioButton
    private val divider: View
    private var entity: ActionFilterEntity? = null

    /** The filter code the option stands for. */
    val type: Int
        get() = entity?.type ?: 0

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.item_actions_filter, this, true)
        titleView = findViewById<TextView>(R.id.actions_filter_item_title)!!
        checkBox = findViewById<CheckBox>(R.id.actions_filter_item_check)!!
        radioButton = findViewById<RadioButton>(R.id.actions_filter_item_radio)!!
        divider = findViewById<View>(R.id.actions_filter_item_divider)!!
    }

    fun bind(entity: ActionFilterEntity, showDivider: Boolean = false) {
        this.entity = entity
        titleView.text = entity.title
        checkBox.visibility = if (entity.isCheckBox) View.VISIBLE else View.GONE
        radioButton.visibility = if (entity.isCheckBox) View.GONE else View.VISIBLE
        divider.visibility = if (showDivider) View.VISIBLE else View.GONE
        setChecked(entity.isChecked)
    }

    fun isChecked(): Boolean = entity?.isChecked ?: false

    fun setChecked(checked: Boolean) {
        entity?.isChecked = checked
        checkBox.isChecked = checked
        radioButton.isChecked = checked
    }

    fun toggle() {
        setChecked(!isChecked())
    }
}
