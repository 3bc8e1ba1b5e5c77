package app.clientgroups

import androidx.recyclerview.selection.ItemKeyProvider

/**
 * Provides the Group ID as the selection key. Lookups map back to adapter positions.
 */
internal class GroupKeyProvider(private val adapter: GroupsAdapter) : ItemKeyProvider<String>(1) {

    /**
     * Keys are group IDs; a position past the end of the list maps to an empty key instead of
     * throwing.
     */
    override fun getKey(position: Int): String {
        return adapter.getKeyAt(position)
    }

    /**
     * Returns -1 for a key that is not in the current team list.
     */
    override fun getPosition(key: String): Int {
        return adapter.positionOf(key)
    }
}
