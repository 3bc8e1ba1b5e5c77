/*
 * Backs a RecyclerView with one mutable list of Entity rows. The adapter has two view types: the
 * two search headers use view type 1 and every other row uses 0. Fixed rows are plain Entity
 * instances that the adapter recognises by identity, while content rows are matched by their
 * class. Callers edit the list through getItems and removeItems, then call sortItems and
 * refreshHeaders. The adapter calls no notify method itself, so callers must also notify it of
 * changes.
 */
package app.contentlibrary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media2.BinderUtil
import app.model2.Board
import app.model2.Entity
import app.model2.FileItem
import app.model2.Todo
import app.model2.Transaction
import app.res.R

/**
 * The rows of the content library: binders, flow templates, to-dos and files, with the fixed rows
 * the list adds (the new action row, the shared group template row and the two search headers).
 * A tap on a row goes to the listener under the row's kind.
 */
class ContentLibraryAdapter(context: Context?, private val listener: ItemClickListener) :
    RecyclerView.Adapter<ContentLibraryAdapter.RowHolder>() {

    /**
     * Besides the taps, bindNewActionView lets the listener fill in the new action row's icon and
     * title.
     */
    interface ItemClickListener {
        fun onBinderObjectItemClick(binderObj: Board)

        fun onCreateActionClicked()

        fun onTransactionItemClick(binderTransaction: Transaction)

        fun onTodoItemClick(binderTodo: Todo)

        fun openBinderFile(binderFile: FileItem)

        fun bindNewActionView(imageView: ImageView?, titleTv: TextView?)

        fun openContentGallery()
    }

    class RowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The icon may be absent, so every use of it goes through ?. . The title is asserted with
         * !!, so each inflated layout must contain content_library_title or creating the holder
         * throws.
         */
        val icon: ImageView? = itemView.findViewById(R.id.content_library_icon)
        val title: TextView = itemView.findViewById(R.id.content_library_title)!!
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * getItems hands out this very list, so caller edits change the rows directly.
     */
    private val items: MutableList<Entity> = ArrayList()
    /**
     * The fixed rows are compared with ===, so they must be inserted as these exact instances. A
     * different Entity would match no branch in onBindViewHolder and would show no text.
     */
    private val newActionItem = Entity()
    private val groupTemplateItem = Entity()
    private val searchResultsHeader = Entity()
    private val resultsHeader = Entity()
    /**
     * This flag is only stored and reported by hasNewActionItem; it does not add or remove
     * newActionItem from the list.
     */
    private var showNewAction = false

    fun getItems(): MutableList<Entity> = items

    fun getNewActionItem(): Entity = newActionItem

    fun getGroupTemplateItem(): Entity = groupTemplateItem

    fun getSearchResultsHeader(): Entity = searchResultsHeader

    fun getResultsHeader(): Entity = resultsHeader

    fun setShowNewAction(show: Boolean) {
        showNewAction = show
    }

    fun hasNewActionItem(): Boolean = showNewAction

    fun removeItems(removed: List<Entity>) {
        // removeAll removes every occurrence of each entity that matches by equals.
        items.removeAll(removed)
    }

    /** Orders the rows by the title they show, ignoring case. */
    fun sortItems() {
        // Fixed rows and entities of other kinds get an empty title, so they sort ahead of every
        // titled row and keep their relative order, because sortWith is stable.
        items.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { titleOf(it) })
    }

    private fun titleOf(item: Entity): String = when (item) {
        is Board -> BinderUtil.getDisplayTitle(item) ?: ""
        is Transaction -> item.title ?: ""
        is Todo -> item.title ?: ""
        is FileItem -> item.name ?: ""
        else -> ""
    }

    /** Drops a header that no longer has a row under it. */
    fun refreshHeaders() {
        // A header is removed when it is last or is followed by the other header. For example,
        // [resultsHeader, searchResultsHeader, Board] keeps searchResultsHeader, which is followed
        // by the Board, and drops resultsHeader, leaving [searchResultsHeader, Board]. indexOf
        // finds only the first occurrence of each header.
        for (header in listOf(searchResultsHeader, resultsHeader)) {
            val index = items.indexOf(header)
            // The last-position test comes first so that items[index + 1] is never read past the
            // end.
            if (index != -1 && (index == items.size - 1 || isHeader(items[index + 1]))) {
                items.removeAt(index)
            }
        }
    }

    private fun isHeader(item: Entity) = item === searchResultsHeader || item === resultsHeader

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (isHeader(items[position])) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val layout = if (viewType == 1) R.layout.content_library_header else R.layout.content_library_item
        return RowHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        // Holders are recycled, so the previous row's click listener is cleared first; headers
        // then stay unclickable.
        holder.itemView.setOnClickListener(null)
        when {
            // The identity checks for the fixed rows come before the checks by type.
            item === searchResultsHeader -> holder.title.setText(R.string.content_library_more_matches)
            item === resultsHeader -> holder.title.setText(R.string.content_library_results)
            item === newActionItem -> {
                listener.bindNewActionView(holder.icon, holder.title)
                holder.itemView.setOnClickListener { listener.onCreateActionClicked() }
            }
            item === groupTemplateItem -> {
                holder.icon?.setImageResource(R.drawable.content_library_row_icon)
                holder.title.setText(R.string.content_library_group_templates)
                holder.itemView.setOnClickListener { listener.openContentGallery() }
            }
            item is Board -> {
                holder.icon?.setImageResource(R.drawable.content_library_row_icon)
                holder.title.text = titleOf(item)
                holder.itemView.setOnClickListener { listener.onBinderObjectItemClick(item) }
            }
            item is Transaction -> {
                holder.icon?.setImageResource(R.drawable.content_library_row_icon)
                holder.title.text = titleOf(item)
                holder.itemView.setOnClickListener { listener.onTransactionItemClick(item) }
            }
            item is Todo -> {
                holder.icon?.setImageResource(R.drawable.content_library_row_icon)
                holder.title.text = titleOf(item)
                holder.itemView.setOnClickListener { listener.onTodoItemClick(item) }
            }
            item is FileItem -> {
                holder.icon?.setImageResource(R.drawable.content_library_row_icon)
                holder.title.text = titleOf(item)
                holder.itemView.setOnClickListener { listener.openBinderFile(item) }
            }
        }
    }
}
