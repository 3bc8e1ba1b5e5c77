/*
 * Loads and tracks the current session's teams, and lets callers look up members and manage client
 * group membership. There are two independent subscriptions. The groups subscription fills myTeams
 * with type-10 teams from full results and applies ADD, UPDATE and DELETE batches for the listener
 * set through setOnUserTeamsChangedListener. The managed teams subscription keeps managedTeams in
 * step and notifies the listener passed to subscribeManagedTeams. unsubscribe and cleanup release
 * both, and the member lookups search only myTeams. Most other methods send one-shot requests
 * whose results go only to the given callback, although retrieveTeams also adds to myTeams.
 */
package app.interactor;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.Entity;
import app.model2.GroupMember;
import app.model2.OrgMember;
import app.model2.Team;
import app.model2.User;
import app.network.SdkClient;
import app.workflow.ResponseCallback;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.text.StringUtils;

/**
 * Implements UserListInteractor with one SdkClient, taken from ServiceLocator when the instance is
 * created; every request and listener registration goes through it.
 */
public class UserTeamsInteractor implements UserListInteractor {
    private UserListInteractor.UserListListener listener;
    /**
     * Subscription ids for the groups list and the managed teams list; each is null or empty while
     * its subscription is not active.
     */
    private String teamsSubscriptionId;
    private String managedTeamsSubscriptionId;
    /**
     * Teams seen through the groups list, keyed by team id; full results add only type-10 teams,
     * while incremental ADD items add any team.
     */
    private final Map<String, Team> myTeams = new HashMap<>();
    /**
     * Managed teams keyed by id, maintained only by the subscribeManagedTeams callbacks.
     */
    private final Map<String, Team> managedTeams = new HashMap<>();
    private SdkClient binderSdk = ServiceLocator.getSdkClient();

    /**
     * Collects type-20 teams from a managed_teams list into a new list for the callback and leaves
     * managedTeams untouched; for example, items whose teams have types 20, 10 and 20 yield two
     * teams. A null response is only logged, and the callback is not called.
     */
    private void handleManagedTeamsResponse(ApiResponse response, ResultCallback<Collection<Team>> callback) {
        Log.i("UserTeamsInteractor", "handleManagedTeamsResponse: response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<Team> teams = new ArrayList<>();
            if (data != null) {
                List<ResponseData> items = data.getList("managed_teams");
                if (items != null) {
                    for (ResponseData item : items) {
                        String teamId = item.getString("id");
                        // Each Team is built from the session id and the item id, and its type is
                        // read from that object, not from the response item.
                        Team team = new Team(binderSdk.getSessionId(), teamId);
                        if (team.getTeamType() == 20) {
                            teams.add(team);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(teams);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Adds type-10 teams from a groups list to myTeams and gives the callback myTeams.values(), a
     * live view of the map. It therefore holds every team gathered so far, not just this
     * response's. Teams missing from this response are not removed here: subscribe clears the map
     * beforehand, but retrieveTeams does not.
     */
    private void handleMyTeamsResponse(ApiResponse response, ResultCallback<Collection<Team>> callback) {
        Log.i("UserTeamsInteractor", "handleMyTeamsResponse: response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> items = data.getList("groups");
                if (items != null) {
                    for (ResponseData item : items) {
                        String teamId = item.getString("id");
                        Team team = new Team(binderSdk.getSessionId(), teamId);
                        if (team.getTeamType() == 10) {
                            myTeams.put(teamId, team);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(myTeams.values());
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Maps a GROUP_REMOVE_MEMBER result to onSuccess(null), or to onError2 with the server's code
     * and message.
     */
    private static void handleUnassignResponse(ResultCallback<Void> callback, ApiResponse response) {
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    // Cancels both the teams and the managed teams subscriptions
    private void unsubscribe() {
        if (!TextUtils.isEmpty(teamsSubscriptionId)) {
            binderSdk.unregisterListener(teamsSubscriptionId);
            teamsSubscriptionId = null;
        }
        if (!TextUtils.isEmpty(managedTeamsSubscriptionId)) {
            binderSdk.unregisterListener(managedTeamsSubscriptionId);
            managedTeamsSubscriptionId = null;
        }
    }

    /**
     * Appends one team per collab_teams item to the list the caller already holds, with no team
     * type filter; an unsuccessful or empty response leaves the list as it is and reports nothing.
     */
    private void handleCollabTeamsResponse(List<Team> teams, ApiResponse response) {
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, response={}", response);
        if (!response.isSuccess()) {
            return;
        }
        ResponseData data = response.getData();
        if (data == null) {
            return;
        }
        List<ResponseData> items = data.getList("collab_teams");
        if (items == null) {
            return;
        }
        for (ResponseData item : items) {
            String teamId = item.getString("id");
            teams.add(new Team(binderSdk.getSessionId(), teamId));
        }
    }

    /**
     * Builds GroupMember entries tied to the team id, taking group_users first and then, unless
     * excludeManagers is set, group_manager_users. Duplicates are not removed, so a user listed in
     * both appears twice. For example, 3 users and 2 managers give 5 members, or 3 with managers
     * excluded.
     */
    private void handleClientGroupMembersResponse(Team team, ApiResponse response,
            ResultCallback<List<GroupMember>> callback, boolean excludeManagers) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<GroupMember> members = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> users = data.getList("group_users");
                if (users != null) {
                    for (ResponseData item : users) {
                        String userId = item.getString("id");
                        GroupMember member = new GroupMember();
                        member.setObjectId(team.getTeamId());
                        member.setId(userId);
                        members.add(member);
                    }
                }
                if (!excludeManagers) {
                    List<ResponseData> managers = data.getList("group_manager_users");
                    if (managers != null) {
                        for (ResponseData item : managers) {
                            String userId = item.getString("id");
                            GroupMember member = new GroupMember();
                            member.setObjectId(team.getTeamId());
                            member.setId(userId);
                            members.add(member);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(members);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Same result mapping as handleUnassignResponse, but without logging the response.
     */
    private static void handleAssignResponse(ResultCallback<Void> callback, ApiResponse response) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Applies a groups change batch to myTeams. ADD reuses or creates a team, UPDATE reports only
     * cached teams, and DELETE removes and reports. Each non-empty list goes to the listener once,
     * at the end, and updated teams are reported through onTeamsLoaded.
     */
    private void handleMyTeamsUpdate(ApiResponse response) {
        Log.i("UserTeamsInteractor", "handleMyTeamsUpdate: response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> items = data.getList("groups");
                if (items != null) {
                    List<Team> addedTeams = null;
                    List<Team> updatedTeams = null;
                    List<Team> deletedTeams = null;
                    for (ResponseData item : items) {
                        String teamId = item.getString("id");
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            Team team = myTeams.get(teamId);
                            if (team == null) {
                                team = new Team(binderSdk.getSessionId(), teamId);
                                myTeams.put(teamId, team);
                            }
                            if (addedTeams == null) {
                                addedTeams = new ArrayList<>();
                            }
                            addedTeams.add(team);
                            continue;
                        }
                        if ("UPDATE".equals(operation)) {
                            Team team = myTeams.get(teamId);
                            if (team != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList<>();
                                }
                                updatedTeams.add(team);
                            }
                            continue;
                        }
                        if ("DELETE".equals(operation)) {
                            Team team = myTeams.remove(teamId);
                            if (team != null) {
                                if (deletedTeams == null) {
                                    deletedTeams = new ArrayList<>();
                                }
                                deletedTeams.add(team);
                            }
                        }
                    }
                    if (listener != null) {
                        if (addedTeams != null && !addedTeams.isEmpty()) {
                            listener.onTeamsAdded(addedTeams);
                        }
                        if (updatedTeams != null && !updatedTeams.isEmpty()) {
                            listener.onTeamsLoaded(updatedTeams);
                        }
                        if (deletedTeams != null && !deletedTeams.isEmpty()) {
                            listener.onTeamsRemoved(deletedTeams);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void cleanup() {
        // Only the subscriptions are released; the listener and both team maps are kept.
        unsubscribe();
    }

    @Override
    public void subscribe(ResultCallback<Collection<Team>> callback) {
        // binderSdk is taken from ServiceLocator when the instance is built, so this check fails
        // fast if that returned null.
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        unsubscribe();
        // Clearing before subscribing makes the next full result the only source of myTeams,
        // instead of merging it with teams from an earlier subscription or retrieveTeams call.
        myTeams.clear();
        // The same id is registered with the listener here and set as the request id below.
        teamsSubscriptionId = UUID.randomUUID().toString();
        binderSdk.registerListener(teamsSubscriptionId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                UserTeamsInteractor.this.handleMyTeamsUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                UserTeamsInteractor.this.handleMyTeamsResponse(response, callback);
            }
        });
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(teamsSubscriptionId);
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getSessionId());
        request.put("property", "groups");
        Log.v("UserTeamsInteractor", "subscribe(), request={}", request);
        binderSdk.cancelRequest(request);
    }

    @Override
    public User getMemberByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        synchronized (myTeams) {
            Collection<Team> teams = myTeams.values();
            if (teams != null) {
                for (Team team : teams) {
                    List<OrgMember> members = team.getMembers();
                    if (members != null) {
                        for (User member : members) {
                            if (TextUtils.equals(member.getUserId(), userId)) {
                                return member;
                            }
                        }
                    }
                }
                return null;
            }
            return null;
        }
    }

    @Override
    public User getMemberByPhoneNumber(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }
        if (myTeams != null) {
            synchronized (myTeams) {
                Collection<Team> teams = myTeams.values();
                if (teams != null) {
                    for (Team team : teams) {
                        List<OrgMember> members = team.getMembers();
                        if (members != null) {
                            for (User member : members) {
                                if (PhoneNumberUtils.compare(phoneNumber, member.getPhoneNumber())
                                        || PhoneNumberUtils.compare(phoneNumber, member.getWorkPhoneNumber())
                                        || PhoneNumberUtils.compare(phoneNumber, member.getDisplayPhoneNumber())) {
                                    return member;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The form that the mentions list calls: retrieveTeams. */
    public void retrieveTeams2(ResultCallback<Collection<Team>> callback) {
        retrieveTeams(callback);
    }

    /**
     * One-shot groups request; its handler adds type-10 teams to myTeams, but the change listener
     * is not notified.
     */
    @Override
    public void retrieveTeams(ResultCallback<Collection<Team>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getSessionId());
        request.put("property", "groups");
        Log.v("UserTeamsInteractor", "retrieveTeams(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                UserTeamsInteractor.this.handleMyTeamsResponse(response, callback);
            }
        });
    }

    /**
     * Sends the whole userIds list in a single GROUP_ADD_MEMBER request on the team's id, so
     * success or failure is reported once for the batch.
     */
    @Override
    public void assignToClientGroup(List<String> userIds, Team team, ResultCallback<Void> callback) {
        Request request = new Request("GROUP_ADD_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(team.getTeamId());
        request.put("user_ids", userIds);
        Log.d("UserTeamsInteractor", "assignToClientGroup(), req={}", request);
        binderSdk.sendRequest(request, (response, requestId) -> handleAssignResponse(callback, response));
    }

    @Override
    public void setOnUserTeamsChangedListener(UserListInteractor.UserListListener listener) {
        // Replaces any earlier listener; passing null stops groups change notifications, since the
        // update handler checks for null.
        this.listener = listener;
    }

    @Override
    public void downloadCover(String teamObjectId, Entity.Callback downloadListener) {
        // Requests only the group_avatar property of the given object.
        Request request = new Request("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(teamObjectId);
        request.put("properties", Collections.singletonList("group_avatar"));
        // Without a listener there is nothing to hand a downloaded file to, so download_resource
        // is left unset.
        if (downloadListener != null) {
            request.put("download_resource", true);
        }
        Log.d("UserTeamsInteractor", "downloadCover, req={}", request);
        binderSdk.sendRequest(request, new ResponseCallback("group_avatar", downloadListener) {
            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d("UserTeamsInteractor", "downloadCover, resp={}", response);
                super.onError(response, requestId);
            }
        });
    }

    @Override
    public Collection<Team> subscribeManagedTeams(UserListInteractor.UserListListener teamsListener) {
        if (!TextUtils.isEmpty(managedTeamsSubscriptionId)) {
            binderSdk.unregisterListener(managedTeamsSubscriptionId);
        }
        managedTeams.clear();
        managedTeamsSubscriptionId = UUID.randomUUID().toString();
        binderSdk.registerListener(managedTeamsSubscriptionId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                // Handles managed_teams change batches; teamsListener is called without a null
                // check, so it must be non-null whenever a batch contains changes.
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, response={}", response);
                if (response != null && response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data == null) {
                        return;
                    }
                    List<ResponseData> items = data.getList("managed_teams");
                    if (items == null) {
                        return;
                    }
                    List<Team> addedTeams = new ArrayList<>();
                    List<Team> updatedTeams = new ArrayList<>();
                    List<Team> deletedTeams = new ArrayList<>();
                    for (ResponseData item : items) {
                        String teamId = item.getString("id");
                        String operation = item.getString("operation");
                        // Unknown operations are skipped, and a DELETE for an id that is not in
                        // the map is dropped silently.
                        if (!"ADD".equals(operation) && !"UPDATE".equals(operation)) {
                            if ("DELETE".equals(operation)) {
                                Team team = managedTeams.remove(teamId);
                                if (team != null) {
                                    deletedTeams.add(team);
                                }
                            }
                            continue;
                        }
                        // ADD and UPDATE are both treated as an add when the team is not known yet
                        Team team = managedTeams.get(teamId);
                        if (team == null) {
                            Team newTeam = new Team(binderSdk.getSessionId(), teamId);
                            managedTeams.put(teamId, newTeam);
                            addedTeams.add(newTeam);
                            continue;
                        }
                        // A known team counts as updated for either ADD or UPDATE. Example: one
                        // batch with ADD x (new), UPDATE x, and DELETE y (known) gives added [x],
                        // updated [x] and removed [y].
                        updatedTeams.add(team);
                    }
                    // Listener calls go out in the order removed, added, loaded, which differs
                    // from the added, loaded, removed order of handleMyTeamsUpdate.
                    if (!deletedTeams.isEmpty()) {
                        teamsListener.onTeamsRemoved(deletedTeams);
                    }
                    if (!addedTeams.isEmpty()) {
                        teamsListener.onTeamsAdded(addedTeams);
                    }
                    if (!updatedTeams.isEmpty()) {
                        teamsListener.onTeamsLoaded(updatedTeams);
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                // Fills managedTeams from a full result with no team type filter and without
                // notifying teamsListener, unlike handleManagedTeamsResponse, which keeps only
                // type-20 teams.
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, execute response={}", response);
                if (!response.isSuccess()) {
                    return;
                }
                ResponseData data = response.getData();
                if (data == null) {
                    return;
                }
                List<ResponseData> items = data.getList("managed_teams");
                if (items == null) {
                    return;
                }
                for (ResponseData item : items) {
                    String teamId = item.getString("id");
                    Team team = new Team(binderSdk.getSessionId(), teamId);
                    managedTeams.put(teamId, team);
                }
            }
        });
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(managedTeamsSubscriptionId);
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getSessionId());
        request.put("property", "managed_teams");
        Log.d("UserTeamsInteractor", "subscribeManagedTeams, request={}", request);
        binderSdk.cancelRequest(request);
        return new ArrayList<>(managedTeams.values());
    }

    @Override
    public Collection<Team> retrieveCollabTeams() {
        // Filled in when the response arrives
        ArrayList<Team> teams = new ArrayList<>();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getSessionId());
        request.put("property", "collab_teams");
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, request={}", request);
        // The same ArrayList object is both returned and handed to the handler, so the caller's
        // reference is the one that gains teams.
        binderSdk.sendRequest(request, (response, requestId) -> handleCollabTeamsResponse(teams, response));
        return teams;
    }

    @Override
    public void retrieveClientGroupMembersAndManagers(Team team, ResultCallback<List<GroupMember>> callback,
            boolean excludeManagers) {
        // A null team is reported as error 406 before any request is sent.
        if (team == null) {
            Log.w("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), userTeam is null!");
            if (callback != null) {
                callback.onError2(406, "userTeam is null");
            }
            return;
        }
        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(team.getTeamId());
        request.put("include_all_user", Boolean.TRUE);
        request.put("start", 0);
        // Starting at 0 with Integer.MAX_VALUE as the limit asks for every member in a single
        // page.
        request.put("limit", Integer.MAX_VALUE);
        Log.d("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), req={}", request);
        binderSdk.sendRequest(request,
                (response, requestId) -> handleClientGroupMembersResponse(team, response, callback, excludeManagers));
    }

    @Override
    public void retrieveManagedTeams(ResultCallback<Collection<Team>> callback) {
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getSessionId());
        request.put("property", "managed_teams");
        Log.v("UserTeamsInteractor", "retrieveManagedTeams(), request={}", request);
        binderSdk.sendRequest(request, (response, requestId) -> handleManagedTeamsResponse(response, callback));
    }

    @Override
    public void unAssignToClientGroup(User member, Team team, ResultCallback<Void> callback) {
        // A null member is reported as error 406 without sending anything; each request removes a
        // single user id, whereas assignToClientGroup takes a list.
        if (member == null) {
            Log.w("UserTeamsInteractor", "unAssignToClientGroup(), member is null!");
            if (callback != null) {
                callback.onError2(406, "member is null");
            }
            return;
        }
        Request request = new Request("GROUP_REMOVE_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(team.getTeamId());
        request.put("user_id", member.getUserId());
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), req={}", request);
        binderSdk.sendRequest(request, (response, requestId) -> handleUnassignResponse(callback, response));
    }
}
