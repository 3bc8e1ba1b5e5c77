package com.belrazo.binder.ui.action

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.file.FileInfo
import app.media2.FileUtil
import app.model2.Board
import app.model2.Entity
import app.model2.FileItem
import app.res.R
import com.belrazo.binder.ui.common.Navigator

/**
 * One attachment row of an action: the picked file's name and size, or the upload error that the
 * view model holds for it, and a remove button that goes to the listener.
 */
class FileInfoViewHolder(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    itemView: View,
    private val listener: ActionFileListener?
) : RecyclerView.ViewHolder(itemView) {

    private val nameView: TextView = itemView.findViewById(R.id.action_file_name)!!
    private val infoView: TextView = itemView.findViewById(R.id.action_file_info)!!
    private val removeView: ImageView = itemView.findViewById(R.id.action_file_remove)!!

    fun bind(item: FileInfo, showRemove: Boolean) {
        nameView.text = item.name
        val error = viewModel.fileErrors[item.uuid]
        infoView.text = if (error != null) error.message else FileUtil.formatFileSize(item.size)
        removeView.visibility = if (showRemove) View.VISIBLE else View.GONE
        removeView.setOnClickListener { listener?.onFileRemove(item) }
    }

    /** An uploaded file: its title and page count, with no remove button. */
    fun bind(file: FileItem) {
        nameView.text = getTitle(context, file)
        infoView.text = getSubtitle(context, file)
        removeView.visibility = View.GONE
    }

    companion object {
        /** The page count of the file; empty when it has no pages. */
        fun getSubtitle(context: Context, file: FileItem): String {
            val pages = file.pageCount
            return if (pages > 0) context.resources.getQuantityString(R.plurals.action_file_pages, pages, pages) else ""
        }

        /** The file's display name, else its name. */
        fun getTitle(context: Context, fileOrPage: Entity): String {
            val file = fileOrPage as? FileItem ?: return ""
            return file.displayName ?: file.name ?: ""
        }

        /** Opens the file in the page viewer of its binder; a null file opens nothing. */
        fun openFile(context: Context, file: FileItem?) {
            file ?: return
            Navigator.navigateToPageViewRefresh(context, Board(file.objectId), file, false)
        }

        /** A plain file placeholder; the thumbnail is not fetched. */
        fun bindThumbnail(file: FileItem, thumb: ImageView?) {
            thumb?.setImageResource(R.drawable.action_file_thumb)
        }
    }
}
