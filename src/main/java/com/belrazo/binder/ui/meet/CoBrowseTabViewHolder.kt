/*
 * Finds the icon, title, subtitle, close button and card views of one co-browse tab row once at
 * construction, so that binding reuses them. The !! makes a layout that lacks any of these ids
 * fail immediately.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.google.android.material.card.MaterialCardView

class CoBrowseTabViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {

    val icon: ImageView = itemView.findViewById<ImageView>(R.id.cb_tab_icon)!!
    val title: TextView = itemView.findViewById<TextView>(R.id.cb_tab_title)!!
    val subtitle: TextView = itemView.findViewById<TextView>(R.id.cb_tab_subtitle)!!
    val closeButton: ImageView = itemView.findViewById<ImageView>(R.id.cb_tab_close)!!
    val card: MaterialCardView = itemView.findViewById<MaterialCardView>(R.id.cb_tab_card)!!

}
