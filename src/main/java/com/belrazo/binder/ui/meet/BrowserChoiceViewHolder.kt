/*
 * Looks up the icon, label and selection mark of a choice row once per inflated row. The !! makes
 * a layout that lacks any of these ids fail on construction.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.google.android.material.imageview.ShapeableImageView

class BrowserChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ShapeableImageView = itemView.findViewById(R.id.choice_icon)!!
    val title: TextView = itemView.findViewById(R.id.choice_title)!!
    val selectedMark: View = itemView.findViewById(R.id.choice_selected_mark)!!
}
