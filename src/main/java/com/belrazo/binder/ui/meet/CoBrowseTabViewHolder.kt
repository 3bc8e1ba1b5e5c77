package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdRes
import com.google.android.material.card.MaterialCardView

/**
 * Looks up every tab row view once, so binding only has to set their contents.
 */
class CoBrowseTabViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {

    val icon: ImageView = itemView.findViewById(IdRes.cb_tab_icon)
    val title: TextView = itemView.findViewById(IdRes.cb_tab_title)
    val subtitle: TextView = itemView.findViewById(IdRes.cb_tab_subtitle)
    val closeButton: ImageView = itemView.findViewById(IdRes.cb_tab_close)
    val card: MaterialCardView = itemView.findViewById(IdRes.cb_tab_card)

}
