/*
 * Tracks the members an invite or member picker is working with, in six maps. Non-team board
 * collaborators from the initial list go to defaultUsers, and initial teams whose object id is
 * neither the org nor the current user go to defaultTeams. Everything else goes to the selected
 * maps or to the Google and local contact maps, which are keyed by email and phone number.
 * setInitialMemberList resets and classifies the starting members. addMember and removeMember
 * unwrap one level and route each object by type, so a second add with the same key replaces the
 * first. fetchAllUsers merges the user and contact maps, expands selected teams through
 * TeamManager, and stores the non-bot count that getTotalCount reports.
 */
package app.util;

import android.app.Application;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import app.contact.ContactInfo;
import app.contacts2.ContactItem;
import app.binder2.TeamManager;
import app.interactor.BoardFlowService;
import app.interactor.ResultCallback;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model2.BoardCollaborator;
import app.model2.Team;
import app.model2.User;

public class MembersCountViewModel extends AndroidViewModel {

    private static final String TAG = "MembersCountViewModel";

    /**
     * Used only in the constructor, to read the current user id and the flow id.
     */
    private final BoardFlowService session;
    private final TeamManager teamRepository;
    /**
     * Both ids are captured once at construction; isOtherTeam compares team object ids against
     * them.
     */
    private final String currentUserId;
    private final String orgId;

    /**
     * Existing non-team board collaborators, keyed by user id; removeSelectedTeam also removes
     * entries from it.
     */
    private final Map<String, BoardCollaborator> defaultUsers = new HashMap<>();
    /**
     * Picked users, plus plain users from the initial list, keyed by id. In fetchAllUsers these
     * entries overwrite defaultUsers on a shared id.
     */
    private final Map<String, User> selectedUsers = new HashMap<>();
    private final Map<String, GoogleContact> googleContacts = new HashMap<>();
    private final Map<String, LocalContact> localContacts = new HashMap<>();
    /**
     * Initial teams whose object id is neither orgId nor currentUserId. They count as members, but
     * fetchAllUsers does not expand them.
     */
    private final Map<String, Team> defaultTeams = new HashMap<>();
    /**
     * Picked teams, plus initial teams whose object id is orgId or currentUserId; fetchAllUsers
     * expands these into their users.
     */
    private final Map<String, Team> selectedTeams = new HashMap<>();

    /**
     * Non-bot entries counted by the last successful fetchAllUsers; clearAll resets it to 0.
     */
    private int totalCount;
    /** What the picker searches for; the screens clear it after each pick. */
    private String searchText;

    /**
     * session must already have a current user, because its id is read here.
     */
    public MembersCountViewModel(@NonNull Application application, BoardFlowService session, TeamManager teamRepository) {
        super(application);
        this.session = session;
        this.teamRepository = teamRepository;
        currentUserId = session.getCurrentUser().getUserId();
        orgId = session.getFlowId();
    }

    private void putSelectedTeam(@NonNull Team team) {
        selectedTeams.put(team.getTeamId(), team);
    }

    private void putGoogleContact(@NonNull GoogleContact contact) {
        googleContacts.put(contact.getEmail(), contact);
    }

    private void putLocalContact(@NonNull LocalContact contact) {
        localContacts.put(contact.getPhoneNum(), contact);
    }

    private void putSelectedUser(@NonNull User user) {
        selectedUsers.put(user.getId(), user);
    }

    /**
     * Compares the object id, while the maps key teams by team id.
     */
    private boolean isOtherTeam(@NonNull Team team) {
        String teamId = team.getObjectId();
        return !teamId.equals(orgId) && !teamId.equals(currentUserId);
    }

    /**
     * Each entry counts once, minus one for every User that is a bot, so contacts always count.
     * For example, 5 entries that include one bot give 4.
     */
    private int countTotalUsers(@NonNull Collection<Object> collection) {
        int count = collection.size();
        for (Object item : collection) {
            if (item instanceof User) {
                User user = (User) item;
                if (user.isBot()) {
                    count--;
                }
            }
        }
        return count;
    }

    /**
     * Resets every map and the count; searchText is left as it is.
     */
    private void clearAll() {
        defaultUsers.clear();
        defaultTeams.clear();
        selectedUsers.clear();
        selectedTeams.clear();
        googleContacts.clear();
        localContacts.clear();
        totalCount = 0;
    }

    /**
     * Removing an initial team also drops each default user whose team list is exactly that one
     * team. A user with teams ["t1"] is removed along with t1, while one with ["t1","t2"] stays.
     * Any other team is removed from selectedTeams.
     */
    private void removeSelectedTeam(@NonNull Team team) {
        final String teamId = team.getTeamId();
        if (defaultTeams.containsKey(teamId)) {
            defaultTeams.remove(teamId);
            // Iterates over a copy of the values, so removing from defaultUsers inside the loop is
            // allowed.
            for (BoardCollaborator u : new ArrayList<>(defaultUsers.values())) {
                List<String> idList = u.getTeams();
                if (idList != null && idList.size() == 1
                        && teamId.equals(idList.get(0))) {
                    defaultUsers.remove(u.getId());
                }
            }
        } else {
            selectedTeams.remove(teamId);
        }
    }

    private void removeGoogleContact(@NonNull GoogleContact contact) {
        googleContacts.remove(contact.getEmail());
    }

    private void removeLocalContact(@NonNull LocalContact contact) {
        localContacts.remove(contact.getPhoneNum());
    }

    /**
     * Non-team collaborators not picked through addMember are removed from defaultUsers. Every
     * other user is removed from selectedUsers.
     */
    private void removeUser(@NonNull User user) {
        if (user instanceof BoardCollaborator && !((BoardCollaborator) user).isGroupType()
                && !selectedUsers.containsKey(user.getId())) {
            defaultUsers.remove(user.getId());
        } else {
            selectedUsers.remove(user.getId());
        }
    }

    /**
     * Starts from empty on every call. A later entry with the same key overwrites an earlier one,
     * and objects of any other type are ignored.
     */
    public void setInitialMemberList(@NonNull Collection<?> initList, @Nullable Collection<Team> initTeamList) {
        clearAll();

        if (initList != null && initList.size() > 0) {
            Iterator<?> iterator = initList.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (item instanceof ContactInfo) {
                    // Only ContactInfo is unwrapped here; addMember also unwraps ContactItem.
                    item = ((ContactInfo) item).getItem();
                }
                if (item instanceof User) {
                    User user = (User) item;
                    if (user instanceof BoardCollaborator) {
                        BoardCollaborator bc = (BoardCollaborator) user;
                        // A group-type collaborator stands for its team and is classified like a
                        // Team.
                        if (bc.isGroupType()) {
                            Team team = bc.getTeam();
                            final String teamId = team.getTeamId();
                            if (isOtherTeam(team)) {
                                defaultTeams.put(teamId, team);
                            } else {
                                selectedTeams.put(teamId, team);
                            }
                            continue;
                        } else {
                            final String userId = bc.getId();
                            // A collaborator replaces any plain user with the same id already in
                            // selectedUsers, so that id counts only as a default user.
                            selectedUsers.remove(userId);
                            defaultUsers.put(userId, bc);
                            continue;
                        }
                    } else {
                        // Placeholder users are skipped. Other non-collaborator users count as
                        // picks, not as defaults.
                        if (!user.isPlaceholder()) {
                            selectedUsers.put(user.getId(), user);
                        }
                        continue;
                    }
                } else if (item instanceof Team) {
                    Team team = (Team) item;
                    final String teamId = team.getTeamId();
                    if (isOtherTeam(team)) {
                        defaultTeams.put(teamId, team);
                    } else {
                        selectedTeams.put(teamId, team);
                    }
                    continue;
                } else if (item instanceof GoogleContact) {
                    GoogleContact contact = (GoogleContact) item;
                    googleContacts.put(contact.getEmail(), contact);
                } else if (item instanceof LocalContact) {
                    LocalContact contact = (LocalContact) item;
                    localContacts.put(contact.getPhoneNum(), contact);
                }
            }
        }

        // Teams from the separate list are classified the same way, after the main list has been
        // processed.
        if (initTeamList != null) {
            for (Team team : initTeamList) {
                final String teamId = team.getTeamId();
                if (isOtherTeam(team)) {
                    defaultTeams.put(teamId, team);
                } else {
                    selectedTeams.put(teamId, team);
                }
            }
        }

        Log.v(TAG, "setInitialMemberList(), default users num={}, default teams num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), defaultTeams.size(), selectedUsers.size(), selectedTeams.size(), googleContacts.size(), localContacts.size());
    }

    /**
     * Unwraps one level and files the object as a pick; objects of any other type are ignored.
     * Adding a collaborator already in defaultUsers also puts it in selectedUsers, so a later
     * removeMember takes it out of selectedUsers and leaves the default entry.
     */
    public void addMember(Object member) {
        if (member instanceof ContactInfo) {
            member = ((ContactInfo) member).getItem();
        } else if (member instanceof ContactItem) {
            member = ((ContactItem) member).getItem();
        }

        if (member instanceof User) {
            if (member instanceof BoardCollaborator) {
                BoardCollaborator bc = (BoardCollaborator) member;
                if (bc.isGroupType()) {
                    putSelectedTeam(bc.getTeam());
                } else {
                    putSelectedUser(bc);
                }
            } else {
                putSelectedUser((User) member);
            }
        } else if (member instanceof Team) {
            putSelectedTeam((Team) member);
        } else if (member instanceof GoogleContact) {
            putGoogleContact((GoogleContact) member);
        } else if (member instanceof LocalContact) {
            putLocalContact((LocalContact) member);
        }
    }

    /**
     * A null or empty list does nothing.
     */
    public void addMembers(List<?> members) {
        if (members != null && members.size() > 0) {
            for (Object member : members) {
                addMember(member);
            }
        }
    }

    /**
     * Unwraps and routes the same way as addMember; a group-type collaborator removes its team
     * through removeSelectedTeam.
     */
    public void removeMember(Object member) {
        if (member instanceof ContactInfo) {
            member = ((ContactInfo) member).getItem();
        } else if (member instanceof ContactItem) {
            member = ((ContactItem) member).getItem();
        }

        if (member instanceof User) {
            if (member instanceof BoardCollaborator) {
                BoardCollaborator bc = (BoardCollaborator) member;
                if (bc.isGroupType()) {
                    removeSelectedTeam(bc.getTeam());
                } else {
                    removeUser(bc);
                }
            } else {
                removeUser((User) member);
            }
        } else if (member instanceof Team) {
            removeSelectedTeam((Team) member);
        } else if (member instanceof GoogleContact) {
            removeGoogleContact((GoogleContact) member);
        } else if (member instanceof LocalContact) {
            removeLocalContact((LocalContact) member);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        clearAll();
    }

    /**
     * Builds a fresh map keyed by user id, email or phone number. Each later putAll wins on a
     * shared key, so a selected user replaces the default entry with the same id. With no selected
     * teams the callback runs before this method returns; otherwise it runs when fetchTeamsMembers
     * answers.
     */
    public void fetchAllUsers(final ResultCallback<Map<String, Object>> callback) {
        Log.v(TAG, "fetchAllUsers()");
        Map<String, Object> allUsers = new HashMap<>(defaultUsers);
        allUsers.putAll(selectedUsers);
        allUsers.putAll(googleContacts);
        allUsers.putAll(localContacts);

        Log.v(TAG, "Default users num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), selectedUsers.size(), selectedTeams.size(), googleContacts.size(), localContacts.size());

        // Only selectedTeams are expanded; members of defaultTeams are not added to the map.
        if (!selectedTeams.isEmpty()) {
            teamRepository.fetchTeamsMembers(selectedTeams.values(), new ResultCallback<Map<String, User>>() {
                @Override
                public void onSuccess(Map<String, User> result) {
                    // Team members are keyed by user id, so a user who was already picked, or who
                    // is in a second team, is counted once. Placeholders are left out.
                    for (User u : result.values()) {
                        if (!u.isPlaceholder()) {
                            allUsers.put(u.getId(), u);
                        }
                    }

                    // totalCount is updated before the callback, so getTotalCount called inside
                    // the callback already reflects this fetch.
                    totalCount = countTotalUsers(allUsers.values());

                    Log.d(TAG, "Total users num={}", totalCount);

                    if (callback != null) {
                        callback.onSuccess(allUsers);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    // On failure the callback hears the error and totalCount keeps its previous
                    // value.
                    Log.e(TAG, "fetchTeamsMembers errorCode={},message={}", errCode, errMsg);
                    if (callback != null) {
                        callback.onError2(errCode, errMsg);
                    }
                }
            });
        } else {
            totalCount = countTotalUsers(allUsers.values());

            Log.d(TAG, "Total users num={}", totalCount);

            if (callback != null) {
                callback.onSuccess(allUsers);
            }
        }
    }

    /**
     * Wraps every entry of the six maps, one item each, so the size equals getMemberCount. Default
     * users become BinderMemberVO, selected users UserObjectVO, teams UserTeamVO, and contacts are
     * wrapped as they are. Groups come in this fixed order, but order within a group follows the
     * map.
     */
    public Collection<Parcelable> getParcelableMembers() {
        Collection<Parcelable> members = new ArrayList<>();
        for (BoardCollaborator item : defaultUsers.values()) {
            BinderMemberVO parcelable = BinderMemberVO.from(item);
            members.add(Parcels.wrap(parcelable));
        }
        for (User item : selectedUsers.values()) {
            UserObjectVO parcelable = UserObjectVO.from(item);
            members.add(Parcels.wrap(parcelable));
        }
        for (Team item : defaultTeams.values()) {
            UserTeamVO parcelable = UserTeamVO.from(item);
            members.add(Parcels.wrap(parcelable));
        }
        for (Team item : selectedTeams.values()) {
            UserTeamVO parcelable = UserTeamVO.from(item);
            members.add(Parcels.wrap(parcelable));
        }
        for (GoogleContact item : googleContacts.values()) {
            members.add(Parcels.wrap(item));
        }
        for (LocalContact item : localContacts.values()) {
            members.add(Parcels.wrap(item));
        }
        return members;
    }

    /** setInitialMemberList, as the invite screens start the model. */
    public void init(@NonNull Collection<?> initList, @Nullable Collection<Team> initTeamList) {
        setInitialMemberList(initList, initTeamList);
    }

    public void setSearchText(String text) {
        searchText = text;
    }

    /** The users, teams and contacts picked so far, beside the members already in. */
    public int getSelectedCount() {
        return selectedUsers.size() + selectedTeams.size() + googleContacts.size() + localContacts.size();
    }

    /** The members already in and those picked. */
    public int getMemberCount() {
        return defaultUsers.size() + defaultTeams.size() + getSelectedCount();
    }

    public int getTotalCount() {
        return totalCount;
    }


    /** setInitialMemberList, as the invite page starts the model. */
    public void setContacts(@NonNull Collection<?> initList, @Nullable Collection<Team> initTeamList) {
        setInitialMemberList(initList, initTeamList);
    }

    /**
     * Alias of addMembers.
     */
    public void addContacts(List<?> contacts) {
        addMembers(contacts);
    }

    /**
     * Alias of removeMember.
     */
    public void removeContact(Object contact) {
        removeMember(contact);
    }

    /** addMember, as the user picker adds the picked user. */
    public void addUser(Object user) {
        addMember(user);
    }

    /** addMember, as the user picker keeps a picked user selected. */
    public void selectUser(Object user) {
        addMember(user);
    }

    /** fetchAllUsers, as the user picker counts the users; its callback hears the same map. */
    public void checkMembersCount(final ResultCallback<Map<String, ?>> callback) {
        // A null callback is passed on as null, so fetchAllUsers still updates totalCount but
        // calls nothing.
        fetchAllUsers(callback == null ? null : new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }

    /** The users counted by the last checkMembersCount (getTotalCount). */
    public int getMembersCount() {
        return getTotalCount();
    }

    /** fetchAllUsers, as the invite page refreshes the counts. */
    public void refresh(final ResultCallback<Map<String, Object>> callback) {
        fetchAllUsers(callback);
    }

    /** The users, teams and contacts picked and not yet invited (getSelectedCount). */
    public int getRemaining() {
        return getSelectedCount();
    }


    /** The members (and teams) counted from the start. */
    public void setMembers(@NonNull Collection<?> members, @Nullable Collection<Team> teams) {
        setInitialMemberList(members, teams);
    }
}
