/*
 * Drives a fixed three-row share list for one binder: a share row with a button, an access row
 * showing anyone or restricted, and a placeholder. The view type picked by position selects the
 * holder in onCreateViewHolder, and onBindViewHolder fills it from the three state flags.
 */
package app.binder.share

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media2.BinderUtil
import app.model2.Board
import app.res.R
class SharingAdapter(
  private val context: Context,
  private val binderObject: Board,
  private val onShareClickListener: View.OnClickListener,
  private val onEditClickListener: View.OnClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private var isEnabled: Boolean = true
  private var isAnyone: Boolean = false
  private var canEdit: Boolean = false

  /**
   * Shows nothing when sharing is disabled or the chat is unavailable; otherwise positions 0, 1
   * and 2 map to types 100, 200 and 900.
   */
  override fun getItemCount(): Int {
    return if (!isEnabled || BinderUtil.isUnavailableChat(binderObject)) {
      0
    } else {
      3
    }
  }

  override fun getItemViewType(position: Int): Int {
    return when (position) {
      0 -> 100
      2 -> 900
      else -> 200
    }
  }

  // Returns true when any of the states changed.
  fun updateState(isEnabled: Boolean, isAnyone: Boolean, canEdit: Boolean): Boolean {
    if (
      this.isEnabled != isEnabled ||
      this.isAnyone != isAnyone ||
      this.canEdit != canEdit
    ) {
      this.isEnabled = isEnabled
      this.isAnyone = isAnyone
      this.canEdit = canEdit
      return true
    }
    return false
  }

  /**
   * PlaceholderHolder matches neither branch and is left as inflated.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is TextActionHolder) {
      holder.bind(
        title = context.getString(R.string.share_title),
        subtitle = null,
        actionText = context.getString(R.string.share_action),
        onClickListener = onShareClickListener,
      )
    } else if (holder is ActionHolder) {
      // Without edit rights the access row gets a null listener and is made not clickable.
      val listener = if (canEdit) {
        onEditClickListener
      } else null
      if (isAnyone) {
        holder.bind(
          icon = R.drawable.ic_anyone,
          title = R.string.anyone_title,
          subtitle = R.string.anyone_subtitle,
          onClickListener = listener
        )
      } else {
        holder.bind(
          icon = R.drawable.ic_restricted,
          title = R.string.restricted_title,
          subtitle = R.string.restricted_subtitle,
          onClickListener = listener
        )
      }
    }
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int,
  ): RecyclerView.ViewHolder {
    return when (viewType) {
      100 -> TextActionHolder(parent)
      900 -> PlaceholderHolder(parent)
      else -> ActionHolder(parent)
    }
  }
}
