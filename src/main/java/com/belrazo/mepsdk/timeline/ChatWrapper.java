package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model2.BoardCollaborator;
import app.model2.UserBinder;

/**
 * One chat of the timeline: the user's binder, with the time it sorts by, whether it is pinned,
 * its clients and teams, and the members a search matched in it. A client is a member who is
 * neither an internal user nor a team.
 */
public class ChatWrapper {

    private final UserBinder binder;
    private final boolean current;
    private List<BoardCollaborator> matchedMembers = Collections.emptyList();

    private ChatWrapper(UserBinder binder, boolean current) {
        this.binder = binder;
        this.current = current;
    }

    /**
     * current is false for a binder that is no longer in the list (deleted) or lies beyond the
     * first page of a load.
     */
    public static ChatWrapper create(UserBinder binder, boolean current) {
        return new ChatWrapper(binder, current);
    }

    public UserBinder getBinder() {
        return binder;
    }

    public UserBinder getUserBinder() {
        return binder;
    }

    public boolean isCurrent() {
        return current;
    }

    public String getBinderId() {
        return binder.getId();
    }

    /** Whether this wraps the same binder. */
    public boolean wraps(UserBinder other) {
        return other != null && TextUtils.equals(binder.getId(), other.getId());
    }

    /** The time of the last feed, or the last update for a binder without feeds. */
    public long getSortTime() {
        long time = binder.getLastFeedTimestamp();
        return time > 0 ? time : binder.getUpdatedTime();
    }

    /** Pinned chats are the user's favourites. */
    public boolean isPinned() {
        return binder.isFavorite();
    }

    @Override
    public String toString() {
        return "ChatWrapper{" + binder.getId() + "}";
    }

    public List<BoardCollaborator> getClientMembers() {
        List<BoardCollaborator> clients = new ArrayList<>();
        for (BoardCollaborator member : binder.getMembers()) {
            if (!member.isGroupType() && !member.isInternalUser()) {
                clients.add(member);
            }
        }
        return clients;
    }

    public BoardCollaborator getClientByUserId(String userId) {
        for (BoardCollaborator client : getClientMembers()) {
            if (TextUtils.equals(client.getUserId(), userId)) {
                return client;
            }
        }
        return null;
    }

    /** The ids of the teams that are members of the chat. */
    public List<String> getTeamIds() {
        List<String> ids = new ArrayList<>();
        for (BoardCollaborator member : binder.getMembers()) {
            if (member.isGroupType() && !TextUtils.isEmpty(member.getUserGroupId())) {
                ids.add(member.getUserGroupId());
            }
        }
        return ids;
    }

    /** Whether the team is still a member of the chat. */
    public boolean hasTeam(String teamId) {
        BoardCollaborator team = findTeam(teamId);
        return team != null && !team.isBoardUserDeleted();
    }

    public String getTeamName(String teamId) {
        BoardCollaborator team = findTeam(teamId);
        return team == null ? null : team.getTeamName();
    }

    /** The teams each client of the chat is assigned to, by the client's user id. */
    public Map<String, Set<String>> getClient2Teams() {
        Map<String, Set<String>> result = new HashMap<>();
        for (BoardCollaborator client : getClientMembers()) {
            List<String> teams = client.getTeams();
            if (teams != null && !teams.isEmpty()) {
                result.put(client.getUserId(), new HashSet<>(teams));
            }
        }
        return result;
    }

    /** The members a search matched in this chat. */
    public List<BoardCollaborator> getMatchedMembers() {
        return matchedMembers;
    }

    public void reset(List<BoardCollaborator> members) {
        matchedMembers = members;
    }

    private BoardCollaborator findTeam(String teamId) {
        for (BoardCollaborator member : binder.getMembers()) {
            if (member.isGroupType() && TextUtils.equals(member.getUserGroupId(), teamId)) {
                return member;
            }
        }
        return null;
    }
}
