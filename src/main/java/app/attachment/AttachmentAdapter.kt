/*
 * Shows attached files in a RecyclerView, one row per file with its name and a delete icon. Rows
 * mirror the attachments list; the add methods and delete clicks refresh every row, and
 * deleteEnabled decides whether a row's icon removes that file or ignores the click.
 */
package app.attachment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.file.FileInfo

class AttachmentAdapter : RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {
    val attachments = mutableListOf<FileInfo>()
    /**
     * Changing this rebinds every row, so icons already on screen pick up the new click behaviour.
     */
    var deleteEnabled: Boolean = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val fileInfo = attachments[position]
        viewHolder.nameView.text = fileInfo.name
        if(deleteEnabled) {
            viewHolder.deleteView.setOnClickListener {
                onDeleteClicked( fileInfo, it)
            }
        } else {
            viewHolder.deleteView.setOnClickListener {
                ignoreClick(it)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.item_attachment, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = attachments.size

    fun addAttachment(fileInfo: FileInfo) {
        attachments.add(fileInfo)
        notifyDataSetChanged()
    }

    fun addAttachments(attachmentInfos: List<FileInfo>?) {
        // A null list throws a NullPointerException rather than being treated as empty.
        attachments.addAll(attachmentInfos!!)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById<TextView>(R.id.attachment_name)!!
        val deleteView: ImageView = itemView.findViewById<ImageView>(R.id.iv_delete)!!
    }

    private fun onDeleteClicked(fileInfo: FileInfo, view: View) {
        // Removes the first entry equal to fileInfo, so when equal files are listed twice only one
        // row disappears.
        attachments.remove(fileInfo)
        notifyDataSetChanged()
    }

    private fun ignoreClick(view: View) {
        // do nothing, just ignore
    }
}
