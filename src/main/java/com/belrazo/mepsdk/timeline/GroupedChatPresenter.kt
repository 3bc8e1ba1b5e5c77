package com.belrazo.mepsdk.timeline

import app.timeline.TimelineFilterData
import timeline.GroupItemData
import timeline.TimelineView

/**
 * A mode that shows the chats in groups. It keeps the provider's chats by binder id (chatsById);
 * during a search, the chats the search found (chatsByBinder) and those whose members matched
 * (matchedChatsById). Every change publishes the groups again.
 */
abstract class GroupedChatPresenter(
    delegate: TimelineView?,
    provider: ChatProvider,
    filter: TimelineFilterData
) : ModeHandler(delegate, provider, filter) {

    protected val chatsById = LinkedHashMap<String, ChatWrapper>()
    protected val chatsByBinder = LinkedHashMap<String, ChatWrapper>()
    protected val matchedChatsById = LinkedHashMap<String, ChatWrapper>()

    abstract fun isGroupable(chat: ChatWrapper): Boolean

    abstract fun publishGroups()

    override fun onLoaded(data: Collection<ChatWrapper>) {
        orgSettings.setFlags(0)
        chatsById.clear()
        data.forEach { chatsById[it.binderId] = it }
        publishGroups()
    }

    override fun onCreated(data: Collection<ChatWrapper>) {
        orgSettings.addFlag(4)
        data.forEach { chatsById[it.binderId] = it }
        publishGroups()
    }

    override fun onUpdated(data: Collection<ChatWrapper>) {
        orgSettings.addFlag(8)
        data.forEach { chatsById[it.binderId] = it }
        publishGroups()
    }

    override fun onDeleted(data: Collection<ChatWrapper>) {
        orgSettings.addFlag(12)
        data.forEach { chatsById.remove(it.binderId) }
        publishGroups()
    }

    override fun onSearch(keyword: String, titleMatched: List<ChatWrapper>, memberMatched: List<ChatWrapper>) {
        super.onSearch(keyword, titleMatched, memberMatched)
        chatsByBinder.clear()
        matchedChatsById.clear()
        titleMatched.forEach { chatsByBinder[it.binderId] = it }
        memberMatched.forEach { matchedChatsById[it.binderId] = it }
        publishGroups()
    }

    override fun onClear() {
        super.onClear()
        chatsByBinder.clear()
        matchedChatsById.clear()
        publishGroups()
    }

    override fun onFilterChanged(filter: TimelineFilterData) {
        publishGroups()
    }

    companion object {
        /** Groups in the order of their names, ignoring case; groups never compare equal. */
        @JvmStatic
        fun <T : GroupItemData> comparator(): Comparator<T> = Comparator { lhs, rhs ->
            val result = lhs.name.compareTo(rhs.name, true)
            if (result == 0) -1 else result
        }
    }
}
