/*
 * Builds the selection tracker for the groups list, combining the adapter-backed key provider,
 * details lookup and predicate with string keys, so selected team ids can be saved and restored
 * with instance state.
 */
package app.clientgroups

import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView

/**
 * Builds the tracker that holds the currently selected client groups of the given list.
 */
fun createGroupTracker(recyclerView: RecyclerView): SelectionTracker<String> {
    // The list's adapter must already be a GroupsAdapter or this cast throws.
    val adapter = recyclerView.adapter as GroupsAdapter
    val keyProvider: GroupKeyProvider = GroupKeyProvider(adapter)
    return SelectionTracker.Builder(
        "client_groups",
        recyclerView,
        keyProvider,
        GroupItemDetailsLookup(recyclerView),
        StorageStrategy.createStringStorage()
    )
        .withSelectionPredicate(GroupSelectionPredicate((recyclerView.adapter as GroupsAdapter)))
        .build()
}
