/*
 * Publishes one flat list of the chats that shows() and the current filter accept, rebuilt from
 * scratch after every provider event, search, clear or filter change. Outside a search the list
 * comes from the provider's chats through session.chats. While session.isLoading is set, it comes
 * from the two match lists kept here, with the keyword. Each chat event first records its kind in
 * orgSettings, which ModeData carries to the view: 0 on a full load, then flag 4, 8 or 12 added.
 * Only onLoaded publishes as base data.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.TimelineFilterData
import timeline.ModeData
import timeline.TimelineView

/**
 * Mode 150: the important chats, those pinned, as one list; during a search, those of them whose
 * title matched and those whose members matched.
 */
open class ChatGroupingPresenter(listener: TimelineView?, provider: ChatProvider) : ModeHandler(listener, provider, TimelineFilterData()) {

    /**
     * Set by onSearch and emptied by onClear; publish reads them only during a search.
     */
    private var titleMatches: List<ChatWrapper> = listOf()
    private var memberMatches: List<ChatWrapper> = listOf()

    /** Whether the mode shows the chat. */
    protected open fun shows(chat: ChatWrapper): Boolean = chat.isPinned()

    private fun publish(baseData: Boolean) {
        // The filter is read at each call, so a setFilter shows on the next publish.
        val accepted = { chat: ChatWrapper -> shows(chat) && ModeHandler.accepts(chat, filter) }
        // isLoading is true from onSearch until onClear, which selects the search lists here.
        val data = if (session.isLoading) {
            ModeData(filter, session.keyword, orgSettings, titleMatches.filter(accepted), false,
                memberMatches.filter(accepted), false, false)
        } else {
            ModeData(filter, "", orgSettings, session.chats.filter(accepted), false, listOf(), false, false)
        }
        listener?.onDataUpdated(data, baseData)
    }

    /**
     * The list is read from the provider through session.chats, not from data.
     */
    override fun onLoaded(data: Collection<ChatWrapper>) {
        orgSettings.setFlags(0)
        publish(true)
    }

    override fun onCreated(data: Collection<ChatWrapper>) {
        orgSettings.addFlag(4)
        publish(false)
    }

    override fun onUpdated(data: Collection<ChatWrapper>) {
        orgSettings.addFlag(8)
        publish(false)
    }

    override fun onDeleted(data: Collection<ChatWrapper>) {
        orgSettings.addFlag(12)
        publish(false)
    }

    override fun onSearch(keyword: String, titleMatched: List<ChatWrapper>, memberMatched: List<ChatWrapper>) {
        // super runs first, so session.isLoading is already true when publish picks its branch.
        super.onSearch(keyword, titleMatched, memberMatched)
        titleMatches = titleMatched
        memberMatches = memberMatched
        publish(false)
    }

    override fun onClear() {
        // super resets isLoading first, so publish returns to the provider's chats.
        super.onClear()
        titleMatches = listOf()
        memberMatches = listOf()
        publish(false)
    }

    override fun onFilterChanged(filter: TimelineFilterData) {
        publish(false)
    }
}
