package app.binder.files

import org.greenrobot.eventbus.Subscribe
import app.interactor.SearchInteractor
import app.model.Envelope
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import com.belrazo.util.Log

class ESignEventFilter : BaseEventFilter() {
    private val deletedKeys: MutableList<String> = ArrayList<String>()
    private val declinedKeys: MutableList<String> = ArrayList<String>()
    private val completedKeys: MutableList<String> = ArrayList<String>()

    override fun filterItems(items: List<SearchInteractor.SearchItem>): List<SearchInteractor.SearchItem> {
        val list: MutableList<SearchInteractor.SearchItem> = ArrayList<SearchInteractor.SearchItem>()

        for (item in items) {
            if (item.entity is Todo || item.entity is Transaction) {
                list.add(item)
                continue
            }
            val sd = item.entity as SignDocument
            val key = makeKey(item.boardId, sd.sequence)
            // The three lists are only ever checked together here, so which event added the key
            // does not change the result.
            if (completedKeys.contains(key) || declinedKeys.contains(key) || deletedKeys.contains(key)) {
                continue
            }
            list.add(item)
        }
        return list
    }

    override fun clear() {
        deletedKeys.clear()
        completedKeys.clear()
        declinedKeys.clear()
    }

    @Subscribe
    fun onSubscribeEvent(envelope: Envelope) {
        when (envelope.code) {
            // Each of the three events expects payload to be a String and extra to be a single
            // Long. Any other type throws at the cast.
            509 -> {
                Log.d(TAG, "ESign deleted: " + envelope.payload + " " + envelope.extra)
                deletedKeys.add(makeKey(envelope.payload as String, envelope.extra as Long))
            }

            510 -> {
                Log.d(TAG, "ESign declined: " + envelope.payload + " " + envelope.extra)
                declinedKeys.add(makeKey(envelope.payload as String, envelope.extra as Long))
            }

            511 -> {
                Log.d(TAG, "ESign completed: " + envelope.payload + " " + envelope.extra)
                completedKeys.add(makeKey(envelope.payload as String, envelope.extra as Long))
            }
            else -> {}
        }
    }

    companion object {
        private val TAG: String = ESignEventFilter::class.java.getSimpleName()
    }
}
