/*
 * Base for filters that collect binder-and-sequence keys from EventBus events and drop matching
 * search items. register and unregister both empty the collected keys first, and they touch the
 * bus only when its registration state needs to change.
 */
package app.binder.files

import org.greenrobot.eventbus.EventBus
import app.interactor.SearchInteractor

abstract class BaseEventFilter {
    fun register() {
        clear()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun unregister() {
        clear()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    fun makeKey(binderId: String, sequence: Long): String {
        // A separator keeps keys distinct, so "b1" with 23 gives "b1#23".
        return binderId + "#" + sequence
    }

    abstract fun filterItems(items: List<SearchInteractor.SearchItem>): List<SearchInteractor.SearchItem>

    abstract fun clear()
}
