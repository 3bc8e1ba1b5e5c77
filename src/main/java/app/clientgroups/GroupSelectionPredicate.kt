package app.clientgroups

import androidx.recyclerview.selection.SelectionTracker

/**
 * Delegates the selectability checks to the adapter; multiple groups can be selected.
 */
internal class GroupSelectionPredicate(private val adapter: GroupsAdapter) :
    SelectionTracker.SelectionPredicate<String>() {

    /**
     * nextState is ignored, so the same size and exemption rules apply to both selecting and
     * deselecting.
     */
    override fun canSetStateForKey(key: String, nextState: Boolean): Boolean {
        return adapter.canSelectKey(key)
    }

    /**
     * The position must lie inside the adapter's list; see canSelectPosition.
     */
    override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean {
        return adapter.canSelectPosition(position)
    }

    override fun canSelectMultiple(): Boolean {
        return true
    }
}
