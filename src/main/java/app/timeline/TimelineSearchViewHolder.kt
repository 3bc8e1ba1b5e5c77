/*
 * Holds the search row of the timeline list: looks up its layout, search view, filter icon and
 * filter button once at construction and exposes them through getters. Each lookup uses !!, so the
 * row's layout must contain all four ids or construction throws.
 */
package app.timeline

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.res.FeatureFlags
import app.res.R
import app.util.SearchLayoutHelper
import com.google.android.material.button.MaterialButton

class TimelineSearchViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
    fun getLayout() : View { return layout }

    fun getSearchView() : SearchView { return searchView }

    fun getFilterIcon() : ImageView { return filterIcon }

    fun getFilterButton() : MaterialButton { return filterButton }
    private val layout : View = itemView.findViewById<View>(R.id.timeline_search_layout)!!
    private val searchView : SearchView = itemView.findViewById<SearchView>(R.id.timeline_search_view)!!
    private val filterIcon : ImageView = itemView.findViewById<ImageView>(R.id.timeline_search_filter_icon)!!
    private val filterButton : MaterialButton = itemView.findViewById<MaterialButton>(R.id.timeline_search_filter_button)!!

    /**
     * The property initializers above run before this block, so layout is already set; the
     * highlight is applied only while FeatureFlags.isEnabled() is true.
     */
    init {
        if (FeatureFlags.isEnabled()) { SearchLayoutHelper().highlight(layout) }
    }
}
