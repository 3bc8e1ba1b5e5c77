/*
 * Declares team and client-group access: reading the user's teams and managed teams through
 * callbacks or listeners, adding and removing users in a client group, and listing its members and
 * managers. It also looks up a member by user id or phone number and downloads a team cover.
 * UserListListener receives collections of added, removed and loaded teams.
 */
package app.interactor;

import java.util.Collection;
import java.util.List;

import app.model2.Entity;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;

public interface UserListInteractor {

    public static interface UserListListener {
        public void onTeamsAdded(Collection<Team> team);
        public void onTeamsRemoved(Collection<Team> team);
        public void onTeamsLoaded(Collection<Team> team);
    }

    Collection<Team> retrieveCollabTeams();
    void subscribe(ResultCallback<Collection<Team>> callback);
    void retrieveTeams(ResultCallback<Collection<Team>> callback);
    void retrieveManagedTeams(ResultCallback<Collection<Team>> callback);
    Collection<Team> subscribeManagedTeams(UserListListener listener);
    void assignToClientGroup(List<String> usersID, Team team, ResultCallback<Void> callback);

    /** Adds the users to the client group (assignToClientGroup). */
    default void addMembers(List<String> userIds, Team team, ResultCallback<Void> callback) {
        // Passes the arguments through unchanged, so addMembers and assignToClientGroup behave the
        // same in any implementation that does not override this method.
        assignToClientGroup(userIds, team, callback);
    }
    void unAssignToClientGroup(User user, Team team, ResultCallback<Void> callback);
    void retrieveClientGroupMembersAndManagers(Team team, ResultCallback<List<GroupMember>> callback, boolean fetchFromRemote);

    User getMemberByUserId(String id);
    User getMemberByPhoneNumber(String phoneNumber);

    void cleanup();
    void setOnUserTeamsChangedListener(UserListListener listener);
    void downloadCover(String teamId, Entity.Callback callback);
}
