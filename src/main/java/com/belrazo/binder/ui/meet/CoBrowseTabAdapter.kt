/*
 * Lists co-browse tabs as cards showing each tab's title, subtitle, optional icon and an active
 * border. Taps on a card or on its close button are forwarded to the listener. The tabs list is
 * read on each bind, so a replaced list only shows once the caller notifies the adapter.
 */
package com.belrazo.binder.ui.meet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mxcb.CoBrowseTab
import java.util.ArrayList

class CoBrowseTabAdapter(private val listener: TabCallbacks) :
    RecyclerView.Adapter<CoBrowseTabViewHolder>() {

    var tabs: List<CoBrowseTab> = ArrayList()

    override fun getItemCount(): Int {
        return tabs.size
    }

    override fun onBindViewHolder(holder: CoBrowseTabViewHolder, position: Int) {
        val tab = tabs[position]
        holder.title.text = tab.title
        holder.subtitle.text = tab.subtitle
        // When there is no icon URL, the clear drops the image left from the tab that a recycled
        // view showed before.
        tab.iconUrl?.let {
            Glide.with(holder.icon).load(it).into(holder.icon)
        } ?: Glide.with(holder.icon).clear(holder.icon)
        if (tab.isActive) {
            // The active tab gets a 4 dp border. Others are set to 0 explicitly, because the card
            // may be recycled from an active tab.
            holder.card.strokeWidth = UiUtils.dpToPx(holder.card.context, 4f)
        } else {
            holder.card.strokeWidth = 0
        }
        // A lone tab cannot be closed unless this participant is the presenter. The presenter
        // always sees the close button.
        if (itemCount == 1 && !LiveMeetManager.getInstance().isPresenter()) {
            holder.closeButton.visibility = View.GONE
        } else {
            holder.closeButton.visibility = View.VISIBLE
            holder.closeButton.setOnClickListener {
                listener.onTabRemoved(tab)
            }
        }
        holder.itemView.setOnClickListener {
            listener.onTabAdded(tab)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): CoBrowseTabViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_cobrowse_tab, viewGroup, false)
        return CoBrowseTabViewHolder(view)
    }

}
