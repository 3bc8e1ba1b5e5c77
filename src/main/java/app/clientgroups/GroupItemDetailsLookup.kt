/*
 * Maps a touch event to the selection details of the group row under it, so the selection library
 * can find the touched item's key and position.
 */
package app.clientgroups

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

/**
 * Provides the Group ID from the view holder.
 */
internal class GroupItemDetailsLookup(
    private val recyclerView: RecyclerView
) : ItemDetailsLookup<String>() {

    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        if (view != null) {
            val viewHolder = recyclerView.getChildViewHolder(view) as GroupsAdapter.GroupViewHolder
            return viewHolder.createItemDetails()
        }
        // Null means no row lies under the touch.
        return null
    }
}
