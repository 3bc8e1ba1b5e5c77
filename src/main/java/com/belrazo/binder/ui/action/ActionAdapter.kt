/*
 * RecyclerView adapter that lists the view model's pending files and picks one of two row layouts
 * for each. Each read of visibleFiles rebuilds the list from viewModel.pendingFiles and
 * viewModel.fileErrors, so getItemCount, getItemViewType and onBindViewHolder all see the data as
 * it is at the moment of the call. getItemViewType returns 20 for a file with a recorded error and
 * 10 otherwise, and onCreateViewHolder turns those values into the error or normal layout. Every
 * row is bound by FileInfoViewHolder, which gets the showRemove flag and the optional remove
 * listener.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.belrazo.util.Log
import app.file.FileInfo

/**
 * Adapter to holds the pending selected files
 */
internal class ActionAdapter(private val context: Context, private val viewModel: ActionViewModel<*>, private val showRemove: Boolean = true, private val listener: ActionFileListener? = null, private val showFailedFiles: Boolean = true) : RecyclerView.Adapter<FileInfoViewHolder>() {

    init {
        Log.d("NewActionFragment", "showFailedFiles = ${showFailedFiles}")
    }

    /**
     * get the pending files, leaving out the failed ones unless [showFailedFiles] is set
     */
    private val visibleFiles: List<FileInfo>
        get() {
            val files = ArrayList<FileInfo>()
            viewModel.pendingFiles.forEach {
                // A file is kept when failed files are shown or fileErrors has no entry for its
                // uuid; e.g. with showFailedFiles false and three pending files where the second
                // has an error, the list holds two files and position 1 is the third file.
                if (showFailedFiles || viewModel.fileErrors.get(it.uuid) == null) {
                    files.add(it)
                }
            }
            return files
        }

    override fun getItemCount(): Int {
        return visibleFiles.size
    }

    /**
     * We need use this method to get the right view holder
     */
    override fun getItemViewType(position: Int): Int {
        val item = visibleFiles[position]
        // When showFailedFiles is false the failed files are already filtered out, so the error
        // type can only come up when the flag is true.
        if (showFailedFiles && viewModel.fileErrors.get(item.uuid) != null) {
            return 20
            // file error holder
        }
        return 10 // file info holder
    }

    override fun onBindViewHolder(holder: FileInfoViewHolder, position: Int) {
        val item = visibleFiles[position]
        holder.bind(item, showRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileInfoViewHolder {
        val itemView: View?
        // distinguish the view type
        when (viewType) {
            // The cases 10 and 20 must match the values returned by getItemViewType.
            10 -> itemView = LayoutInflater.from(context).inflate(R.layout.item_action_file, parent, false)
            20 -> {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_action_file_error, parent, false)
            }
            else -> itemView = null
        }
        // The listener is passed through so the holder can report taps on the remove button.
        return FileInfoViewHolder(context, viewModel, itemView!!, listener)
    }
}
