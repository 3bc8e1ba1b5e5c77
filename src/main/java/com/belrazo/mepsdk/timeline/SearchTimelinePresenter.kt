/*
 * Presents a search timeline. With no search running, it publishes the session's filtered chats;
 * during a search, it publishes title and member matches. titleMatches and memberMatches collect
 * the pages received since the last onSearch, so a filter change can republish every match.
 * Chat-source events are ignored while session.isLoading; otherwise they add a flag to orgSettings
 * before republishing.
 */
package com.belrazo.mepsdk.timeline

import timeline.TimelineView
import app.timeline.TimelineFilterData
import timeline.ModeData

class SearchTimelinePresenter(listener: TimelineView?, provider: ChatProvider) : ModeHandler(listener, provider, TimelineFilterData()) {

    private val titleMatches: MutableList<ChatWrapper> = ArrayList()
    private val memberMatches: MutableList<ChatWrapper> = ArrayList()
    /**
     * Sends an empty keyword and no member matches; baseData is true only when called from
     * onLoaded.
     */
    private fun publishResults(baseData: Boolean = false) {
        val chats = session.chats.filter { ModeHandler.accepts(it, filter) }
        listener?.onDataUpdated(
            ModeData(
                filter,
                "",
                orgSettings,
                chats,
                true,
                listOf(),
                true,
                false
            ), baseData
        )
    }

    private fun publishMatches(
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>,
        isFirstPage: Boolean
    ) {
        // The last ModeData argument is !isFirstPage, so later pages are marked as additions to
        // the matches already shown.
        listener?.onDataUpdated(
            ModeData(
                filter, session.keyword, orgSettings,
                titleMatched.filter { ModeHandler.accepts(it, filter) },
                session.flags.isTitleMore(),
                memberMatched.filter { ModeHandler.accepts(it, filter) },
                session.flags.isMemberMore(),
                !isFirstPage
            ), false
        )
    }

    override fun onMemberMatches(memberMatched: List<ChatWrapper>, hasMore: Boolean) {
        super.onMemberMatches(memberMatched, hasMore)
        memberMatches.addAll(memberMatched)
        // Only the newly received page is sent, with no title matches, as a follow-on page.
        publishMatches(listOf(), memberMatched, false)
    }

    override fun onTitleMatches(titleMatched: List<ChatWrapper>, hasMore: Boolean) {
        super.onTitleMatches(titleMatched, hasMore)
        titleMatches.addAll(titleMatched)
        publishMatches(titleMatched, listOf(), false)
    }

    override fun onClear() {
        super.onClear()
        titleMatches.clear()
        // Each member match is reset with an empty list before the list is dropped.
        memberMatches.forEach { it.reset(listOf()) }
        memberMatches.clear()
        publishResults()
    }

    override fun onCreated(chatWrappers: Collection<ChatWrapper>) {
        if (session.isLoading) return
        // onCreated adds 4, onUpdated adds 8 and onDeleted adds 12, while onLoaded sets the flags
        // back to 0.
        orgSettings.addFlag(4)
        publishResults()
    }

    override fun onLoaded(chatWrappers: Collection<ChatWrapper>) {
        orgSettings.setFlags(0)
        publishResults(true)
    }

    override fun onUpdated(chatWrappers: Collection<ChatWrapper>) {
        if (session.isLoading) return
        orgSettings.addFlag(8)
        publishResults()
    }

    override fun onFilterChanged(filter: TimelineFilterData) {
        super.onFilterChanged(filter)
        if (session.isLoading) {
            // Republishes all collected matches as a first page under the new filter.
            publishMatches(titleMatches, memberMatches, true)
        } else {
            publishResults()
        }
    }

    override fun onSearch(
        keyword: String,
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>
    ) {
        super.onSearch(keyword, titleMatched, memberMatched)
        // A new search replaces the previous matches instead of adding to them.
        titleMatches.clear()
        memberMatches.clear()
        titleMatches.addAll(titleMatched)
        memberMatches.addAll(memberMatched)
        publishMatches(titleMatches, memberMatches, true)
    }

    override fun onDeleted(chatWrappers: Collection<ChatWrapper>) {
        if (session.isLoading) return
        orgSettings.addFlag(12)
        publishResults()
    }
}
