/*
 * Keeps a sorted set of ChatWrapper objects that mirrors the UserBinder objects reported by a
 * source, and passes each change on to its own ChatWrapper listeners. Subclasses supply the source
 * through startObserving and stopObserving. The first addListener starts observation, and removing
 * the last listener stops it and empties the set. Each binder callback wraps the allowed binders,
 * updates sortedChats, and then notifies a snapshot of the listeners with the same kind of event.
 * The sort order comes from the comparator passed to the constructor, such as chatOrder or
 * pinnedFirstOrder.
 */
package com.belrazo.mepsdk.timeline

import androidx.collection.ArraySet
import app.res.FeatureConfig
import app.model2.UserBinder
import app.binder2.ObjectListener
import java.util.ArrayList
import java.util.Comparator
import java.util.TreeSet

abstract class ChatWrapperCollection(comparator: Comparator<ChatWrapper>) {
    private val sortedChats: TreeSet<ChatWrapper>
    private val binderListener = object : ObjectListener<UserBinder> {
        override fun onCreated(userBinders: Collection<UserBinder>) {

            // Binders rejected by isAllowed are neither stored nor reported.
            val chatWrappers = userBinders.mapNotNull {
                if (isAllowed(it)) {
                    ChatWrapper.create(it, true).apply {
                        sortedChats.add(this)
                    }
                } else {
                    null
                }
            }
            // The loop runs over a copy, so a listener can add or remove listeners during the
            // callback without disturbing it.
            listeners.toList().forEach { it.onCreated(chatWrappers) }
        }

        override fun onLoaded(userBinders: Collection<UserBinder>) {


            val chatWrappers = userBinders.mapIndexedNotNull { index, userBinder ->
                if (isAllowed(userBinder)) {
                    // Only the first 128 binders of a batch get true as create's second argument;
                    // for example, index 127 gets true and index 128 gets false.
                    ChatWrapper.create(userBinder, index < 128).apply {
                        sortedChats.add(this)
                    }
                } else {
                    null
                }
            }
            listeners.toList().forEach { it.onLoaded(chatWrappers) }
        }

        override fun onUpdated(userBinders: Collection<UserBinder>) {
            val chatWrappers = userBinders.mapNotNull {
                // Removing the old wrapper before adding the new one makes the set re-sort the
                // chat by its new keys. A binder that is no longer allowed is dropped from the set
                // and left out of the update event.
                removeChatForBinder(it)
                if (isAllowed(it)) {
                    ChatWrapper.create(it, true).apply {
                        sortedChats.add(this)
                    }
                } else {
                    null
                }
            }
            if (chatWrappers.isNotEmpty()) {
                listeners.toList().forEach { it.onUpdated(chatWrappers) }
            }
        }

        override fun onDeleted(userBinders: Collection<UserBinder>) {
            // A binder with no tracked wrapper still yields a fresh one, so listeners get one
            // entry for each deleted binder.
            val chatWrappers = userBinders.map { removeChatForBinder(it) ?: ChatWrapper.create(it, false)}
            listeners.toList().forEach { it.onDeleted(chatWrappers) }
        }
    }
    private val listeners = ArraySet<ObjectListener<ChatWrapper>>()
    /**
     * Leaves no source observation, no listeners and no chats, so the next addListener starts from
     * scratch.
     */
    protected fun unbindAll() {
        stopObserving(binderListener)
        listeners.clear()
        sortedChats.clear()
    }

    /**
     * Each read returns a new list in the set's sort order, so callers can change it without
     * touching sortedChats.
     */
    val chats: ArrayList<ChatWrapper>
        get() = ArrayList(sortedChats)

    fun addListener(listener: ObjectListener<ChatWrapper>) {
        val hadListeners = hasListeners()
        // Adding a listener twice changes nothing and triggers no callback. Later listeners get
        // the current chats at once through onLoaded. The first listener instead starts
        // observation and waits for the source's events.
        if (listeners.add(listener)) {
            if (hadListeners) {
                listener.onLoaded(chats)
            } else {
                startObserving(binderListener)
            }
        }
    }

    fun removeListener(listener: ObjectListener<ChatWrapper>) {
        listeners.remove(listener)
        // This also runs when the listener was never registered, so removing from an empty
        // collection clears it as well.
        if (!hasListeners()) {
            unbindAll()
        }
    }

    private fun hasListeners(): Boolean {
        return listeners.isNotEmpty()
    }

    /**
     * Scans with wraps instead of a TreeSet lookup, because both comparators never return 0 and a
     * comparator-based search could not match an entry.
     */
    private fun removeChatForBinder(userBinder: UserBinder): ChatWrapper? {
        val it = sortedChats.iterator()
        while (it.hasNext()) {
            val chat = it.next()
            if (chat.wraps(userBinder)) {
                it.remove()
                return chat
            }
        }
        return null
    }

    protected abstract fun startObserving(listener: ObjectListener<UserBinder>)
    protected abstract fun stopObserving(listener: ObjectListener<UserBinder>)

    companion object {
        // Ties never compare as equal, so distinct chats with identical keys all stay in a TreeSet
        @JvmField
        val chatOrder: Comparator<ChatWrapper> = object : Comparator<ChatWrapper> {
            // Newest sort time comes first, then higher rsvpStatus, then later updatedTime. For
            // example, with lhs time 100 and rhs time 200, 200.compareTo(100) is 1, so rhs sorts
            // first.
            override fun compare(lhs: ChatWrapper, rhs: ChatWrapper): Int {
                val lTime = lhs.getSortTime()
                val rTime = rhs.getSortTime()
                var retCode = rTime.compareTo(lTime)
                if (retCode == 0) {
                    retCode = rhs.binder.rsvpStatus.compareTo(lhs.binder.rsvpStatus)
                }
                if (retCode == 0) {
                    val lUpdatedTime = lhs.binder.updatedTime
                    val rUpdatedTime = rhs.binder.updatedTime
                    retCode = rUpdatedTime.compareTo(lUpdatedTime)
                }
                return if (retCode == 0) -1 else retCode
            }
        }
        @JvmField
        val pinnedFirstOrder: Comparator<ChatWrapper> = object : Comparator<ChatWrapper> {
            // Pinned chats always come before unpinned ones, whatever their times. Within the same
            // pinned state the order matches chatOrder.
            override fun compare(lhs: ChatWrapper, rhs: ChatWrapper): Int {
                val lPinned = lhs.isPinned()
                val rPinned = rhs.isPinned()
                if (lPinned && !rPinned) return -1
                if (!lPinned && rPinned) return 1
                val lTime = lhs.getSortTime()
                val rTime = rhs.getSortTime()
                var retCode = rTime.compareTo(lTime)
                if (retCode == 0) {
                    retCode = rhs.binder.rsvpStatus.compareTo(lhs.binder.rsvpStatus)
                }
                if (retCode == 0) {
                    val lUpdatedTime = lhs.binder.updatedTime
                    val rUpdatedTime = rhs.binder.updatedTime
                    retCode = rUpdatedTime.compareTo(lUpdatedTime)
                }
                return if (retCode == 0) -1 else retCode
            }
        }

        // Inactive binders are excluded only while FeatureConfig.isFeatureEnabled() returns true;
        // otherwise every binder is allowed.
        private fun isAllowed(userBinder: UserBinder): Boolean {
            if (FeatureConfig.isFeatureEnabled() && userBinder.isInactive) {
                return false
            }
            return true
        }
    }
    init {
        sortedChats = TreeSet(comparator)
    }

}
