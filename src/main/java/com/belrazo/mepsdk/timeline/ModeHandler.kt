package com.belrazo.mepsdk.timeline

import app.binder2.ObjectListener
import app.timeline.TimelineFilterData
import timeline.ChangeFlags
import timeline.TimelineView
import java.util.TreeSet

/**
 * One mode of the timeline: it listens to the chats of the provider, keeps the search of the
 * moment (session) and the changes since the last full load (orgSettings), and publishes what it
 * shows to the view. The filter applies to what it publishes.
 */
abstract class ModeHandler(
    protected val listener: TimelineView?,
    protected val provider: ChatProvider,
    filter: TimelineFilterData
) : ObjectListener<ChatWrapper> {

    /** The search of the moment: its keyword, whether it runs, and whether more pages remain. */
    class Session(private val provider: ChatProvider) {
        var keyword: String = ""
        var isLoading: Boolean = false
        val flags = Flags()
        val chats: List<ChatWrapper>
            get() = provider.getItems()
    }

    class Flags {
        private var titleMore = false
        private var memberMore = false
        fun isTitleMore() = titleMore
        fun isMemberMore() = memberMore
        fun setTitleMore(more: Boolean) { titleMore = more }
        fun setMemberMore(more: Boolean) { memberMore = more }
    }

    private var currentFilter: TimelineFilterData = filter
    protected val session = Session(provider)
    protected val orgSettings = ChangeFlags()

    val filter: TimelineFilterData
        get() = currentFilter

    fun setFilter(filter: TimelineFilterData) {
        currentFilter = filter
        onFilterChanged(filter)
    }

    /** Stops listening to the provider's chats. */
    fun release() {
        provider.removeModeHandler(this)
    }

    open fun onFilterChanged(filter: TimelineFilterData) {
    }

    /** A search started: the chats whose title matched and those whose members matched. */
    open fun onSearch(keyword: String, titleMatched: List<ChatWrapper>, memberMatched: List<ChatWrapper>) {
        session.keyword = keyword
        session.isLoading = true
    }

    open fun onTitleMatches(titleMatched: List<ChatWrapper>, hasMore: Boolean) {
        session.flags.setTitleMore(hasMore)
    }

    open fun onMemberMatches(memberMatched: List<ChatWrapper>, hasMore: Boolean) {
        session.flags.setMemberMore(hasMore)
    }

    /** A further page of the chats came in. */
    fun onPageLoaded() {
        listener?.hideLoading()
    }

    /** The search ended. */
    open fun onClear() {
        session.keyword = ""
        session.isLoading = false
        session.flags.setTitleMore(false)
        session.flags.setMemberMore(false)
    }

    companion object {
        /** Whether the chat passes the filter; an option of a hidden section filters nothing. */
        @JvmStatic
        fun accepts(chat: ChatWrapper, filter: TimelineFilterData): Boolean {
            val binder = chat.binder
            if (filter.isUnreadChecked() && binder.firstUnreadFeedTimestamp <= 0) {
                return false
            }
            if (filter.isClientInternalVisible() && (filter.isClientChecked() || filter.isInternalChecked())) {
                val hasClients = chat.clientMembers.isNotEmpty()
                if (!((filter.isClientChecked() && hasClients) || (filter.isInternalChecked() && !hasClients))) {
                    return false
                }
            }
            if (filter.isDirectGroupVisible() && (filter.isDirectChecked() || filter.isGroupChecked() || filter.isFlowChecked())) {
                val isFlow = binder.workflow != null
                val isDirect = !isFlow && binder.isRelation
                val isGroup = !isFlow && !binder.isRelation
                if (!((filter.isDirectChecked() && isDirect) || (filter.isGroupChecked() && isGroup) || (filter.isFlowChecked() && isFlow))) {
                    return false
                }
            }
            return true
        }

        /** Adds the chat to the key's set, made in chat order where missing. */
        @JvmStatic
        fun addTo(map: MutableMap<String, TreeSet<ChatWrapper>>, key: String, chat: ChatWrapper) {
            map.getOrPut(key) { TreeSet(ChatWrapperCollection.chatOrder) }.add(chat)
        }
    }
}
