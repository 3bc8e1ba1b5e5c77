/*
 * Adds an attachment row for an entity to a LinearLayout. bindAttachments takes only the first
 * reference file of a folder and passes it to addAttachmentView. addAttachmentView inflates a row,
 * appends it, and fills in the title, subtitle, thumbnail and a click that opens the item through
 * the listener. The JvmName lets Java call these functions as ActionAttachmentUtils.
 */
@file:JvmName("ActionAttachmentUtils")

package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.action2.FeedItemHolder
import app.model2.Entity
import app.model2.FileItem
import app.model2.Folder
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log

/**
 * With no reference files, or a null list, nothing is added; files after the first are not shown.
 */
fun bindAttachments(entity: Folder, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: FeedItemHolder.ItemActionListener) {
    val referenceFiles = entity.getReferenceFiles()
    var entity2: Entity? = null
    if (referenceFiles != null && referenceFiles.size > 0) {
        entity2 = referenceFiles[0]
    }
    addAttachmentView(entity2, mContext, mAttachmentListLayout, mActionListener)
}

/**
 * A null entity adds nothing; a non-file entity still adds a blank row and shows the
 * unsupported-file alert.
 */
fun addAttachmentView(fileOrPage: Entity?, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: FeedItemHolder.ItemActionListener) {
    if (fileOrPage == null) {
        return
    }
    // Inflated without a parent and then appended, so every call adds one more row to the layout.
    val attachmentView = LayoutInflater.from(mContext).inflate(R.layout.item_action_attachment, null)
    mAttachmentListLayout.addView(attachmentView)
    val titleView = attachmentView.findViewById<TextView>(R.id.title)!!
    val subtitleView = attachmentView.findViewById<TextView>(R.id.subtitle)!!
    val thumbIv = attachmentView.findViewById<ImageView>(R.id.thumb)
    // Made visible first, then hidden again when there is no subtitle or the entity is not a file.
    subtitleView.visibility = View.VISIBLE
    val isFileItem = fileOrPage is FileItem
    if (isFileItem) {
        val subtitle = FileInfoViewHolder.getSubtitle(mContext, fileOrPage as FileItem)
        if (subtitle.length > 0) {
            subtitleView.text = subtitle
        } else {
            // INVISIBLE rather than GONE, so the subtitle's space in the row is kept.
            subtitleView.visibility = View.INVISIBLE
        }
        titleView.text = FileInfoViewHolder.getTitle(mContext, fileOrPage)
    } else {
        subtitleView.visibility = View.INVISIBLE
        titleView.text = ""
    }
    // Only file items get a thumbnail and a click handler.
    if (isFileItem) {
        FileInfoViewHolder.bindThumbnail(fileOrPage as FileItem, thumbIv)
        attachmentView.setOnClickListener { v: View -> mActionListener.onItemOpened(fileOrPage) }
    } else {
        Log.w(TAG, "fileOrPage is not a BinderFile")
        DialogUtils.showUnsupportedFileAlert(mContext, null)
    }
}

private const val TAG = "ActionAttachmentUtils"
