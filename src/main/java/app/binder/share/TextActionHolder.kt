/*
 * Binds a text row with optional title, subtitle and action button, hiding each view whose value
 * is null.
 */
package app.binder.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.media2.BinderUtil
import app.model2.Board
import app.res.R
internal class TextActionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_share_text_action, parent, false)
) {
  private val titleView: TextView = itemView.findViewById<TextView>(R.id.tv_title)!!
  private val subtitleView: TextView = itemView.findViewById<TextView>(R.id.tv_subtitle)!!
  val actionView: TextView = itemView.findViewById<TextView>(R.id.tv_action)!!

  /**
   * Title and action text are plain strings while subtitle is a string resource id; every argument
   * defaults to null, so a call with none hides all three views.
   */
  fun bind(
    title: String? = null,
    @StringRes subtitle: Int? = null,
    actionText: String? = null,
    onClickListener: View.OnClickListener? = null,
    binderObject: Board? = null
  ) {
    if (title == null) {
      titleView.visibility = View.GONE
    } else {
      titleView.visibility = View.VISIBLE
      titleView.text = title
    }
    if (subtitle == null) {
      subtitleView.visibility = View.GONE
    } else {
      subtitleView.visibility = View.VISIBLE
      subtitleView.setText(subtitle)
    }
    // The action is also hidden for an unavailable chat, but only when binderObject is passed;
    // SharingAdapter passes none, so it relies on its own empty item count for that case.
    if (actionText == null || (binderObject != null && BinderUtil.isUnavailableChat(binderObject))) {
      actionView.visibility = View.GONE
    } else {
      actionView.visibility = View.VISIBLE
      actionView.text = actionText
      actionView.setOnClickListener(onClickListener)
    }
  }
}
