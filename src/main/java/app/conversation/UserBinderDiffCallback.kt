package app.conversation

import androidx.recyclerview.widget.DiffUtil
import app.model2.UserBinder

class UserBinderDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
    /**
     * Identity uses full equality, so any changed field counts as a different item.
     */
    override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
        return oldItem == newItem
    }

    // Contents are never treated as unchanged, so items are always rebound
    override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
        return false
    }
}
