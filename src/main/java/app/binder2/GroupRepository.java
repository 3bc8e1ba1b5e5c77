/*
 * Builds and wires six collaborators around one shared RelationCache, plus a UserTeamsInteractor
 * it creates itself. Lookups read those caches directly. List fetches and searches go to the
 * OrgMemberSearch instance unless the current user has local search enabled; then they are
 * answered from the caches with hasMore false and cursor 0. Keyword search keeps an entry when any
 * of nine user fields contains the keyword. clear tears all of them down.
 */
package app.binder2;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserListInteractor;
import app.interactor.UserTeamsInteractor;
import app.model2.BasicResource;
import app.model2.BoardCollaborator;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserRelation;
import app.network.SdkClient;

import app.util.CollectionUtils;

public final class GroupRepository {
    private final UserTeamRepository accessRepo;
    private final ContactCache teamRepo;
    private final CollaboratorCache chatRepo;
    private final RelationManager groupRepo;
    private final OrgMemberSearch inviteRepo;
    private final RelationCache memberRepo;
    private final UserListInteractor sharedStore = new UserTeamsInteractor();

    GroupRepository(SdkClient client, ConversationManager conversationCache) {
        // memberRepo and teamRepo are built first because chatRepo, groupRepo and inviteRepo take
        // memberRepo, and chatRepo also takes teamRepo.
        memberRepo = new RelationCache(client);
        teamRepo = new ContactCache(client);
        chatRepo = new CollaboratorCache(memberRepo, teamRepo);
        groupRepo = new RelationManager(conversationCache, memberRepo);
        inviteRepo = new OrgMemberSearch(client, memberRepo);
        accessRepo = new UserTeamRepository(client);
    }

    /**
     * Returns at the first of nine fields that contains the keyword according to
     * StringUtils.contains; field order affects only how soon it returns.
     */
    private static boolean matchesKeyword(String keyword, User u2) {
        if (StringUtils.contains(u2.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getDisplayName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.contains(u2.getWorkPhoneNumber(), keyword)) {
            return true;
        }
        return false;
    }

    void clear() {
        // The objects built on memberRepo are closed before memberRepo itself is cleared.
        inviteRepo.close();
        groupRepo.release();
        chatRepo.dispose();
        memberRepo.clear();
        sharedStore.cleanup();
    }

    RelationManager getGroupRepo() {
        return groupRepo;
    }

    public BasicResource findChat(String userId) {
        return chatRepo.getCollaborator(userId);
    }

    /** The collaborator entry of the user, as a board member, or null when the user is none. */
    public BoardCollaborator getCollaborator(String userId) {
        BasicResource found = chatRepo.getCollaborator(userId);
        // Builds a new BoardCollaborator from the found entry's object id and id on each call.
        return found == null ? null : new BoardCollaborator(found.getObjectId(), found.getId());
    }

    public BasicResource findTeam(String binderId) {
        return teamRepo.getContactByUserId(binderId);
    }

    public UserRelation findContact(String userId) {
        // Same lookup as findUser.
        return findUser(userId);
    }

    public UserRelation findUser(String userId) {
        return memberRepo.findByUserId(userId);
    }

    public boolean isCollaborator(User user) {
        return isMember(user);
    }

    public boolean isMember(User user) {
        return chatRepo.isCollaborator(user);
    }

    public boolean isBlocked(String circleId) {
        return accessRepo.containsTeam(circleId);
    }

    public void fetchChats(ItemFilter filter, long beforeMillis, boolean sort,
        boolean allowTeam, ListCallback callback) {
        inviteRepo.refreshCache(filter, beforeMillis, sort, allowTeam, callback);
    }

    public void fetchAllChats(long beforeMillis, boolean sort, boolean summarize,
        ListCallback callback) {
        // Served from the local caches instead of the server when set
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isLocalSearchEnabled()) {
            List<UserRelation> contacts = getMembers();
            List<User> result = new ArrayList<>(contacts);
            if (summarize) {
                result.addAll(getTeams());
            }
            if (callback != null) {
                callback.onSuccess(result, false, 0);
            }
        } else {
            inviteRepo.retrieveAll(beforeMillis, sort, summarize, callback);
        }
    }

    public void fetchTeams(ItemFilter filter, ListCallback callback) {
        inviteRepo.listCached(filter, callback);
    }

    public List<UserRelation> getMembers() {
        // Copies so callers can change the returned list without touching the cache.
        return new ArrayList<>(memberRepo.getRelations());
    }

    public List<BasicResource> getTeams() {
        return new ArrayList<>(chatRepo.getCollaborators());
    }

    public void getGroupById(String groupId, ResultCallback<GroupMember> callback) {

        fetchGroupsByIds(Collections.singletonList(groupId), new ResultCallback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> groups) {
                // An empty or null result gives onSuccess(null) rather than an error; callback is
                // not null-checked.
                if (CollectionUtils.isEmpty(groups)) {
                    callback.onSuccess(null);
                } else {
                    callback.onSuccess(groups.get(0));
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                callback.onError2(errorCode, errorMessage);
            }
        });
    }

    public void searchChats(String keyword, ItemFilter filter, long cursor,
        boolean trace, boolean pending, boolean onlineFirst,
        boolean includeTeam, ListCallback callback) {
        // Served from the local caches instead of the server when set
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isLocalSearchEnabled()) {
            List<UserRelation> matches = searchMembers(keyword);
            List<User> result = new ArrayList<>(matches);
            if (includeTeam) {
                result.addAll(searchTeams(keyword));
            }
            if (filter != null) {
                ArrayList<User> list = new ArrayList<>(result.size());
                for (User item : result) {
                    if (filter.accept(item)) {
                        list.add(item);
                    }
                }
                result = list;
            }
            if (callback != null) {
                callback.onSuccess(result, false, 0);
            }
        } else {
            inviteRepo.search(keyword, filter, cursor, trace, pending,
                onlineFirst, includeTeam, callback);
        }
    }

    public void fetchGroupsByIds(List<String> groupIds, ResultCallback<List<GroupMember>> callback) {
        inviteRepo.searchByIds(groupIds, callback);
    }

    /**
     * Linear scan over the collaborator cache that keeps the cached order.
     */
    public List<BasicResource> searchTeams(String keyword) {
        List<BasicResource> oldList = chatRepo.getCollaborators();
        List<BasicResource> newList = new ArrayList<>(oldList.size());
        for (BasicResource item : oldList) {
            if (matchesKeyword(keyword, item)) {
                newList.add(item);
            }
        }
        return newList;
    }

    /**
     * Scans a copy from getMembers, keeping the order, so the cache's own list is never iterated
     * here.
     */
    public List<UserRelation> searchMembers(String keyword) {
        List<UserRelation> oldList = getMembers();
        List<UserRelation> newList = new ArrayList<>(oldList.size());
        for (UserRelation item : oldList) {
            if (matchesKeyword(keyword, item)) {
                newList.add(item);
            }
        }
        return newList;
    }

    public void addMemberListener(ObjectListener<UserRelation> listener) {
        memberRepo.addListener(listener);
    }

    public void addTeamListener(ObjectListener<BasicResource> listener) {
        chatRepo.removeListener(listener);
    }

    public void addChatListener(ObjectListener<UserRelation> listener) {
        memberRepo.removeListener(listener);
    }

    /**
     * The local-search paths always report hasMore false and cursor 0.
     */
    public interface ListCallback {
        void onSuccess(List<User> budies, boolean hasMore, long cursor);

        void onError(int errorCode, String errorMessage);
    }

    public interface ItemFilter {
        boolean accept(User u);
    }

    /** The user's relations (getMembers). */
    public List<UserRelation> getRelations() {
        return getMembers();
    }

    public void removeMemberListener(ObjectListener<UserRelation> listener) {
        memberRepo.removeListener(listener);
    }
}
