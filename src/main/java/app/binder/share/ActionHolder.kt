/*
 * Inflates the share-action row and fills its icon, title and subtitle from resource ids, making
 * the whole row respond to a click only when a listener is given.
 */
package app.binder.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.res.R
internal class ActionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_share_action, parent, false)
) {
  /**
   * The non-null assertions make construction fail at once if the layout lacks any of these ids.
   */
  private val icon: ImageView = itemView.findViewById<ImageView>(R.id.iv_icon)!!
  private val title: TextView = itemView.findViewById<TextView>(R.id.tv_title)!!
  private val subtitle: TextView = itemView.findViewById<TextView>(R.id.tv_subtitle)!!

  fun bind(
    @DrawableRes icon: Int,
    @StringRes title: Int,
    @StringRes subtitle: Int,
    onClickListener: View.OnClickListener?
  ) {
    this.icon.setImageResource(icon)
    this.title.setText(title)
    this.subtitle.setText(subtitle)
    // A null listener leaves the row not clickable, which is how SharingAdapter shows an access
    // row the viewer cannot change.
    if (onClickListener != null) {
      itemView.setOnClickListener(onClickListener)
    } else {
      itemView.isClickable = false
    }
  }
}
