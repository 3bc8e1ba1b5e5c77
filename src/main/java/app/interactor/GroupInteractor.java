/*
 * Declares team and group-member operations: subscribing to public teams, loading a team's members
 * and shared binders, looking up members by ids, phone number or email, paged member search, and
 * fetching one member. Results arrive through ResultCallback. Team changes go to the GroupListener
 * passed to setListener.
 */
package app.interactor;

import java.util.Collection;
import java.util.List;

import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.UserBinder;

public interface GroupInteractor {
    void subscribePublicTeams(ResultCallback<Collection<Team>> callback);

    void fetchTeamMembers2(Team team, ResultCallback<List<GroupMember>> callback);

    void fetchSharedBinders(Team team, ResultCallback<List<UserBinder>> callback);

    void searchGroupMembersByUserIds(List<String> ids, ResultCallback<List<GroupMember>> callback);

    void checkPhoneNumberRegistered3(String id, ResultCallback<GroupMember> callback);

    void checkEmailRegistered3(String email, ResultCallback<GroupMember> callback);

    void searchGroupMembers(Group2 containerItem, String searchString, int limit, int offset,
                       ResultCallback<List<GroupMember>> callback);

    void retrieveGroupMember(String id, String id1, ResultCallback<GroupMember> callback);

    void setListener(GroupListener listener);

    void release();

    /**
     * Receives team changes in batches, as separate collections of added, updated and removed
     * teams.
     */
    interface GroupListener {
        void onTeamsAdded(Collection<Team> teams);

        void onTeamsUpdated(Collection<Team> teams);

        void onTeamsRemoved(Collection<Team> teams);
    }
}
