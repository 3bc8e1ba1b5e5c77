/*
 * Builds the client-grouped timeline. Each accepted chat is filed under every client member it
 * has, and the groups are sorted and published as GroupModeData keyed by client user id. While
 * session.isLoading, chats from chatsByBinder join the pool and the groups are narrowed by
 * keyword.
 */
package com.belrazo.mepsdk.timeline

import timeline.TimelineView
import app.timeline.TimelineFilterData
import timeline.ClientGroup
import timeline.GroupModeData
import java.util.TreeSet

class ClientGroupingPresenter(delegate: TimelineView?, provider: ChatProvider) : GroupedChatPresenter(delegate, provider, TimelineFilterData(false)) {
    /**
     * A chat qualifies when it has at least one client member.
     */
    override fun isGroupable(chat: ChatWrapper) =
        chat.clientMembers.map { it.userId }.isNotEmpty()

    override fun publishGroups() {
        val groupedChats: MutableMap<String, TreeSet<ChatWrapper>> = mutableMapOf()
        val allChats = buildList<ChatWrapper> {
            addAll(chatsById.values)
            if (session.isLoading) {
                // Skips binders already in chatsById, so no chat is counted twice.
                val chatWrappers = chatsByBinder.values.filter { !chatsById.containsKey(it.binderId) }
                addAll(chatWrappers)
            }
        }
        val chats =
            allChats.filter { isGroupable(it) && ModeHandler.accepts(it, filter) }
        for (chat in chats) {
            // A chat with two client members lands in both clients' groups.
            for (member in chat.clientMembers) {
                val userId = member.userId
                ModeHandler.addTo(groupedChats, userId, chat)
            }
        }
        val isLoading = session.isLoading
        val tree = TreeSet<ClientGroup>(GroupedChatPresenter.comparator())
        for ((userId, chats) in groupedChats) {
            // The first chat in the set supplies the client's details; a group whose client it
            // cannot find is dropped.
            val collaborator = chats.first().getClientByUserId(userId) ?: continue
            val name = collaborator.displayName
            val filteredChats = if (session.isLoading) {
                // If the client's name contains the keyword, ignoring case, the whole group is
                // kept; otherwise only chats in matchedChatsById or chatsByBinder remain.
                val matchAll = name.contains(session.keyword, true)
                chats.filter { matchAll || matchedChatsById.containsKey(it.binderId) || chatsByBinder.containsKey(it.binderId) }
            } else {
                chats
            }
            if (filteredChats.isEmpty()) {
                continue
            }
            tree.add(ClientGroup(name, filteredChats.toList(), isLoading, collaborator))
        }
        val groups = mutableMapOf<String, ClientGroup>()
        // mutableMapOf keeps insertion order, so the map follows the tree's sorted order.
        tree.forEach { groups[it.client.userId] = it }
        listener?.onDataUpdated(GroupModeData(filter, session.keyword, orgSettings, groups), false)
    }
}
