package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model2.FileItem
import app.res.R

/**
 * The attachments of an action: one row per file the view model holds as pending, in its order,
 * then one per uploaded file whose pick has left the pending ones (the editor drops a pick once
 * its upload answers). A file with an upload error gets the error row. The remove button shows
 * only while editable, on the pending rows.
 */
class AttachmentsAdapter(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    private val editable: Boolean,
    private val listener: ActionFileListener?
) : RecyclerView.Adapter<FileInfoViewHolder>() {

    /** The uploaded files whose picks are no longer pending, in upload order. */
    private val uploadedFiles: List<FileItem>
        get() = viewModel.uploadedFiles.filterKeys { uuid -> viewModel.pendingFiles.none { it.uuid == uuid } }.values.toList()

    override fun getItemCount(): Int = viewModel.pendingFiles.size + uploadedFiles.size

    override fun getItemViewType(position: Int): Int {
        val item = viewModel.pendingFiles.getOrNull(position) ?: return VIEW_TYPE_FILE
        return if (viewModel.fileErrors[item.uuid] != null) VIEW_TYPE_ERROR else VIEW_TYPE_FILE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileInfoViewHolder {
        val layout = if (viewType == VIEW_TYPE_ERROR) R.layout.item_action_file_error else R.layout.item_action_file
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        return FileInfoViewHolder(context, viewModel, view, listener)
    }

    override fun onBindViewHolder(holder: FileInfoViewHolder, position: Int) {
        val pending = viewModel.pendingFiles
        if (position < pending.size) {
            holder.bind(pending[position], editable)
        } else {
            holder.bind(uploadedFiles[position - pending.size])
        }
    }

    private companion object {
        const val VIEW_TYPE_FILE = 0
        const val VIEW_TYPE_ERROR = 1
    }
}
