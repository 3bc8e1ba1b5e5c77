/*
 * Builds the team-grouped timeline. Chats are filed under the teams they list directly and under
 * every team of their client members, and each group is then named, sorted and published as
 * GroupModeData keyed by team. As in client grouping, while session.isLoading the chatsByBinder
 * entries join the pool and the groups are narrowed by keyword.
 */
package com.belrazo.mepsdk.timeline

import timeline.TimelineView
import androidx.collection.ArraySet
import app.timeline.TimelineFilterData
import timeline.GroupModeData
import timeline.TeamGroup
import java.util.TreeSet

class TeamGroupingPresenter(delegate: TimelineView?, provider: ChatProvider) : GroupedChatPresenter(delegate, provider, TimelineFilterData(false)) {
    override fun isGroupable(chat: ChatWrapper) =
        // Don't group the chat that has no team assigned
        (chat.teamIds.isNotEmpty()
                || !chat.client2Teams.isEmpty())

    override fun publishGroups() {
        val teamClients = mutableMapOf<String, ArraySet<String>>()
        val clientBinders = mutableMapOf<String, ArraySet<String>>()
        val teamBinders = mutableMapOf<String, ArraySet<String>>()
        val allChats = buildList<ChatWrapper> {
            addAll(chatsById.values)
            if (session.isLoading) {
                val chatWrappers = chatsByBinder.values.filter { !chatsById.containsKey(it.binderId) }
                addAll(chatWrappers)
            }
        }
        // Sorting by chatOrder means the first and newest chat seen for a client decides which
        // teams that client belongs to.
        val chats = allChats.filter { isGroupable(it) && ModeHandler.accepts(it, filter) }.sortedWith(ChatWrapperCollection.chatOrder)
        val client2Teams = mutableMapOf<String, Set<String>>()
        for (chat in chats) {
            val localClient2Teams = mutableSetOf<String>()
            for ((clientId, teamIds) in chat.client2Teams) {
                // Later chats never overwrite a client's team set, but their binder ids are still
                // recorded for that client.
                if (!client2Teams.contains(clientId)) {
                    client2Teams[clientId] = teamIds
                    localClient2Teams.addAll(teamIds)
                }
                clientBinders.getOrPut(clientId) { ArraySet() }.add(chat.binderId)
            }
            for (teamId in chat.teamIds) {
                // A team id listed on the chat is used only when hasTeam confirms it.
                if (!chat.hasTeam(teamId)) {
                    continue
                }
                teamBinders.getOrPut(teamId) { ArraySet() }.add(chat.binderId)
            }
        }
        for ((clientId, teamIds) in client2Teams) {
            for (teamId in teamIds) {
                teamClients.getOrPut(teamId) { ArraySet() }.add(clientId)
            }
        }
        // Each team takes in all chats of its clients. For example, if client c maps to team t and
        // appears in chats A and B, both join t even if neither lists t in teamIds.
        for ((teamId, clientIds) in teamClients) {
            // An existing set is extended in place; a new set is stored only when it ends up
            // non-empty.
            val binderIds = teamBinders[teamId] ?: ArraySet()
            for (clientId in clientIds) {
                val ids = clientBinders[clientId] ?: continue
                binderIds.addAll(ids)
            }
            if (binderIds.isNotEmpty()) {
                teamBinders[teamId] = binderIds
            }
        }
        val groupedChats = mutableMapOf<String, TreeSet<ChatWrapper>>()
        for ((teamId, binderIds) in teamBinders) {
            for (binderId in binderIds) {
                // Binder ids that have no chat in either map are skipped.
                val chat = chatsById[binderId] ?: chatsByBinder[binderId] ?: continue
                ModeHandler.addTo(groupedChats, teamId, chat)
            }
        }
        val isLoading = session.isLoading
        val allGroups = TreeSet<TeamGroup>(GroupedChatPresenter.comparator())
        for ((teamId, chats) in groupedChats) {
            // The name comes from the first chat in the set's order that knows the team; a team
            // that no chat can name is dropped.
            val name = chats.firstOrNull { it.getTeamName(teamId) != null }?.getTeamName(teamId) ?: continue
            val groupedChats = if (session.isLoading) {
                val matchAll = name.contains(session.keyword, true)
                chats.filter {
                    matchAll || matchedChatsById.containsKey(it.binderId) || chatsByBinder.containsKey(it.binderId)
                }
            } else {
                chats
            }
            if (groupedChats.isEmpty()) {
                continue
            }
            allGroups.add(TeamGroup(name, groupedChats.toList(), isLoading, teamId))
        }
        val groups = mutableMapOf<String, TeamGroup>()
        // mutableMapOf keeps insertion order, so the map follows the sorted TreeSet.
        allGroups.forEach { groups[it.key] = it }
        listener?.onDataUpdated(GroupModeData(filter, session.keyword, orgSettings, groups), false)
    }
}
