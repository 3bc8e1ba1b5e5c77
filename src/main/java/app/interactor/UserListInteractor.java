package app.interactor;

import java.util.Collection;
import java.util.List;

import app.model2.Entity;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;

/**
 * Team and user lookups, with change events through UserListListener.
 */
public interface UserListInteractor {

    public static interface UserListListener {
        public void onTeamsAdded(Collection<Team> team);
        public void onTeamsRemoved(Collection<Team> team);
        public void onTeamsLoaded(Collection<Team> team);
    }

    Collection<Team> getCachedTeams();
    void fetchTeams(ResultCallback<Collection<Team>> callback);
    void loadTeams(ResultCallback<Collection<Team>> callback);
    void refreshTeams(ResultCallback<Collection<Team>> callback);
    Collection<Team> observeTeams(UserListListener listener);
    void addUsersToTeam(List<String> usersID, Team team, ResultCallback<Void> callback);
    void removeUserFromTeam(User user, Team team, ResultCallback<Void> callback);
    /**
     * fetchFromRemote selects a remote fetch over local data.
     */
    void loadMembers(Team team, ResultCallback<List<GroupMember>> callback, boolean fetchFromRemote);

    /**
     * The single-user lookups return a value directly instead of through a callback.
     */
    User getUserById(String id);
    User getUserByEmail(String email);

    void clear();
    void addListener(UserListListener listener);
    void addEntityCallback(String teamId, Entity.Callback callback);
}
