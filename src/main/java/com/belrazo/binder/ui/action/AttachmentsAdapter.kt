package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.R

/**
 * The attachments of an action: one row per file the view model holds as pending, in its order.
 * A file with an upload error gets the error row. The remove button shows only while editable.
 */
class AttachmentsAdapter(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    private val editable: Boolean,
    private val listener: ActionFileListener?
) : RecyclerView.Adapter<FileInfoViewHolder>() {

    override fun getItemCount(): Int = viewModel.pendingFiles.size

    override fun getItemViewType(position: Int): Int {
        val item = viewModel.pendingFiles[position]
        return if (viewModel.fileErrors[item.uuid] != null) VIEW_TYPE_ERROR else VIEW_TYPE_FILE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileInfoViewHolder {
        val layout = if (viewType == VIEW_TYPE_ERROR) R.layout.item_action_file_error else R.layout.item_action_file
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        return FileInfoViewHolder(context, viewModel, view, listener)
    }

    override fun onBindViewHolder(holder: FileInfoViewHolder, position: Int) {
        holder.bind(viewModel.pendingFiles[position], editable)
    }

    private companion object {
        const val VIEW_TYPE_FILE = 0
        const val VIEW_TYPE_ERROR = 1
    }
}
