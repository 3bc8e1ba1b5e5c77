/*
 * Drops search items for files that carry an original signature or that an event 508 reported as
 * deleted. Keys build up while the filter is registered and are emptied on register, unregister or
 * clear.
 */
package app.binder.files

import org.greenrobot.eventbus.Subscribe
import app.interactor.SearchInteractor
import app.model.Envelope
import app.model2.FileItem
import com.belrazo.util.Log

class DeletedFileFilter : BaseEventFilter() {
    private val deletedKeys: MutableList<String> = ArrayList<String>()

    override fun filterItems(items: List<SearchInteractor.SearchItem>): List<SearchInteractor.SearchItem> {
        val list: MutableList<SearchInteractor.SearchItem> = ArrayList<SearchInteractor.SearchItem>()

        for (item in items) {
            // Every item is cast to FileItem, so an item holding any other entity type throws
            // ClassCastException here.
            val file = item.entity as FileItem
            val key = makeKey(item.boardId, file.sequence)
            // A file is kept only if both checks pass. Its key is built from the item's boardId
            // and the file's sequence, so it can match the binder id and sequence carried by a
            // deleted event.
            if (!file.hasOriginalSignature() && !deletedKeys.contains(key)) {
                list.add(item)
            }
        }
        return list
    }

    override fun clear() {
        deletedKeys.clear()
    }

    @Subscribe
    fun onSubscribeEvent(envelope: Envelope) {
        when (envelope.code) {
            508 -> {
                // Event 508 carries the binder id in payload and a list of sequences in extra. For
                // example "b1" with [3, 4] adds "b1#3" and "b1#4". An element that is not a Long
                // throws ClassCastException at the cast.
                val list = envelope.extra as List<*>
                for (seq in list) {
                    Log.d(TAG, "file deleted: " + envelope.payload + " " + seq)
                    deletedKeys.add(makeKey(envelope.payload as String, seq as Long))
                }
            }
            else -> {}
        }
    }

    companion object {
        private val TAG: String = DeletedFileFilter::class.java.getSimpleName()
    }
}
