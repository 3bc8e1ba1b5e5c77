/*
 * Shows a list whose first two rows are fixed choices, a theme colour swatch and a built-in image,
 * followed by one row per URI, and keeps one row marked as selected. Tapping an unselected row
 * reports the old and new positions to the listener and then redraws every row.
 */
package com.belrazo.binder.ui.meet

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import theme.ColorUtils

class BrowserChoiceAdapter(private val listener: OnItemMoveListener) :
    RecyclerView.Adapter<BrowserChoiceViewHolder>() {

    /**
     * Rows from position 2 onward show the URI at index position - 2, so position 4 shows uris[2].
     * Assigning this list does not refresh the list by itself.
     */
    var uris: List<Uri> = emptyList()

    /**
     * Adapter position of the marked row, counting the two fixed rows; it starts on the colour
     * row.
     */
    var selectedPosition = 0

    override fun getItemCount(): Int {
        // The two fixed rows always come before the URIs, so an empty list still gives 2 rows.
        return uris.size + 2
    }

    override fun onBindViewHolder(holder: BrowserChoiceViewHolder, position: Int) {
        val iconView = holder.icon
        // The tag records the position this view was last drawn for. A holder bound again to the
        // same position skips reloading its image.
        if (iconView.tag != position) {
            when (position) {
                0 -> {
                    iconView.setImageDrawable(
                        ColorDrawable(
                            ColorUtils.getThemeColor(
                                iconView, R.attr.choice_background_color
                            )
                        )
                    )
                }
                1 -> {
                    iconView.setImageResource(R.drawable.choice_image)
                }
                else -> {
                    iconView.setImageURI(uris[position - 2])
                }
            }
            iconView.tag = position
        }
        val titleView = holder.title
        // Only the two fixed rows have a label. URI rows hide it.
        if (titleView.tag != position) {
            when (position) {
                0 -> {
                    titleView.visibility = View.VISIBLE
                    titleView.setText(R.string.color_option_label)
                    titleView.setTextColor(ColorUtils.getThemeColor(titleView, R.attr.choice_label_color))
                }
                1 -> {
                    titleView.visibility = View.VISIBLE
                    titleView.setText(R.string.image_option_label)
                    titleView.setTextColor(Color.WHITE)
                }
                else -> {
                    titleView.visibility = View.GONE
                }
            }
            titleView.tag = position
        }
        val selectedMark = holder.selectedMark
        // This is not tag-cached because the selection changes independently of the position.
        if (selectedPosition == position) {
            selectedMark.visibility = View.VISIBLE
        } else {
            selectedMark.visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener {
            // selectedPosition changes before the listener runs. notifyDataSetChanged then rebinds
            // every row, which clears the old mark.
            if (selectedPosition != position) {
                val fromPosition = selectedPosition
                selectedPosition = position
                listener.onItemMove(fromPosition, position)
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowserChoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_browser_choice, parent, false)
        return BrowserChoiceViewHolder(view)
    }
}
