package app.interactor;

import java.util.Collection;
import java.util.List;

import app.model2.Group;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.UserBinder;

/**
 * Team and member lookups. Results come through callbacks, and team changes go to registered
 * GroupListeners.
 */
public interface GroupInteractor {
    void getTeams(ResultCallback<Collection<Team>> callback);

    void getTeamMembers(Team team, ResultCallback<List<GroupMember>> callback);

    void getTeamBinders(Team team, ResultCallback<List<UserBinder>> callback);

    void getMembersByIds(List<String> ids, ResultCallback<List<GroupMember>> callback);

    void getMemberById(String id, ResultCallback<GroupMember> callback);

    void getMemberByEmail(String email, ResultCallback<GroupMember> callback);

    void searchMembers(Group containerItem, String searchString, int limit, int offset,
                       ResultCallback<List<GroupMember>> callback);

    /**
     * Looks up one member using both ids.
     */
    void getMemberByTeamAndUser(String id, String id1, ResultCallback<GroupMember> callback);

    void addListener(GroupListener listener);

    void reset();

    /**
     * Team changes arrive as collections, each holding one or more teams.
     */
    interface GroupListener {
        void onTeamsAdded(Collection<Team> teams);

        void onTeamsUpdated(Collection<Team> teams);

        void onTeamsRemoved(Collection<Team> teams);
    }
}
