/*
 * Implements GroupInteractor by building protocol Request objects, sending them through the
 * SdkClient taken from ServiceLocator, and turning each ApiResponse into GroupMember, UserBinder
 * or Team objects for a ResultCallback. Every reply, successful or not, arrives in the callback's
 * onError method, so each handler first branches on the status and otherwise forwards the error
 * code and message. Member lookups mostly send SEARCH_ORG_MEMBER, scoped by the org id from
 * MyProfileInteractorImpl or, for a team, by the team id. Public teams use a subscription:
 * subscribePublicTeams registers a listener under a fresh subscribeId, the full list fills
 * teamCache, later changes update that cache and notify the GroupListener given to setListener,
 * and release drops the subscription.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.UserBinder;
import app.network.SdkClient;
import app.text.StringUtils;
import app.util.BinderUtils;
import app.util.CollectionUtils;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class BizGroupInteractorImpl implements GroupInteractor {
    private static final String TAG = "BizGroupInteractorImpl";
    /**
     * Taken from ServiceLocator once in the constructor. Every request, listener registration,
     * unregistration and session id lookup goes through it.
     */
    private SdkClient binderSdk;
    /**
     * Id of the live public-team subscription, used both as the listener key and as the request
     * id. It is null before the first subscription and after unsubscribeTeams.
     */
    private String subscribeId;
    /**
     * Receives incremental team changes from handleTeamsUpdate. When it is null, changes still
     * update teamCache but nobody is notified.
     */
    private GroupListener listener;
    private Map<String, Group2> memberCache;
    /**
     * Team objects keyed by team id. Both the full-list handler and the incremental handler read
     * and write this map, so both hand out the same instance for one id. It is cleared on each new
     * subscription.
     */
    private Map<String, Team> teamCache;

    public BizGroupInteractorImpl() {
        this.binderSdk = ServiceLocator.getSdkClient();
        this.memberCache = new HashMap<>();
        this.teamCache = new HashMap<>();
    }

    /**
     * Turns a team member query into GroupMembers whose object id is the team's id, not the org
     * id, reading only each entry's id. A success without data or without group_users still yields
     * an empty list, and a null callback just discards the result.
     */
    private void handleGroupMembersResponse(Team userTeam, ApiResponse response,
                                            ResultCallback<List<GroupMember>> resultCallback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<GroupMember> users = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> membersData = data.getList("group_users");
                if (membersData != null) {
                    for (ResponseData memberData : membersData) {
                        String userId = memberData.getString("id");

                        GroupMember user = new GroupMember();
                        user.setObjectId(userTeam.getTeamId());
                        user.setId(userId);
                        users.add(user);
                    }
                }
            }

            if (resultCallback != null) {
                resultCallback.onSuccess(users);
            }
        } else {
            if (resultCallback != null) {
                resultCallback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    /**
     * Pages through org members matching keyword, mapping offset to start and limit to limit. An
     * org id is required: without one, the callback gets error 404 and nothing is sent.
     */
    @Override
    public void searchGroupMembers(Group2 group, String keyword, int offset,
                                    int limit, ResultCallback<List<GroupMember>> onSuccess) {
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getFlowId())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (onSuccess != null) {
                onSuccess.onError2(404, "No org id");
            }

            return;
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
        if (group != null) {
            // With a group, its id narrows the search and recursively is sent as false.
            request.setItemId(group.getId());
        }

        // A null keyword is sent as an empty string rather than left out.
        request.put("keyword", null != keyword ? keyword : "");
        request.put("start", offset);
        request.put("limit", limit);

        // Search recursively when no group is given
        request.put("recursively", (null == group));

        Log.d(TAG, "searchGroupMembers(), req={}", request);
        // handleSearchMembersResponse receives the reply whatever its status and decides success
        // or error itself.
        this.binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                handleSearchMembersResponse(response, onSuccess);
            }
        });
    }

    /**
     * Works like handleGroupMembersResponse, but stamps each member with the org id read when the
     * reply arrives and drops the signed-in user. A page can therefore hold fewer members than
     * requested: with limit 20 and the current user among the 20 hits, the callback gets 19.
     */
    private void handleSearchMembersResponse(ApiResponse response,
                                             ResultCallback<List<GroupMember>> onSuccess) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<GroupMember> users = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("group_users");
                if (list != null) {
                    for (ResponseData item : list) {
                        String userId = item.getString("id");

                        GroupMember user = new GroupMember();
                        user.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
                        user.setId(userId);

                        // Filter out current user
                        if (user.isMyself2()) {
                            continue;
                        }

                        users.add(user);
                    }
                }
            }

            if (onSuccess != null) {
                onSuccess.onSuccess(users);
            }

        } else {
            if (onSuccess != null) {
                onSuccess.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Lists all members of one team in a single request: start 0, limit Integer.MAX_VALUE, no
     * keyword, with the team id as object id. A null team gets error 406 and no request is sent.
     */
    @Override
    public void fetchTeamMembers2(final Team team, ResultCallback<List<GroupMember>> onSuccess) {
        if (team == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (onSuccess != null) {
                onSuccess.onError2(406, "userTeam is null");
            }

            return;
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(team.getTeamId());
        request.put("start", 0);
        request.put("limit", Integer.MAX_VALUE);

        Log.d(TAG, "fetchTeamMembers(), req={}", request);
        this.binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                handleGroupMembersResponse(team, response, onSuccess);
            }
        });
    }

    /**
     * Fetches the boards shared within a team, addressed to the current session id, and returns
     * them as UserBinders owned by that session. team must be non-null, because its id is read
     * before sending. A success without data gives an empty list.
     */
    @Override
    public void fetchSharedBinders(Team team, final ResultCallback<List<UserBinder>> onSuccess) {
        Request request = new Request("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderSdk.getSessionId());
        request.put("team_id", team.getTeamId());

        Log.d(TAG, "fetchSharedBinders(), request={}", request);
        this.binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                Log.d(TAG, "fetchSharedBinders(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<UserBinder> binders = new ArrayList<>();
                    List<ResponseData> list = data != null ? data.getList("boards") : null;
                    if (list != null) {
                        for (ResponseData item : list) {
                            String id = item.getString("id");

                            UserBinder binder = new UserBinder();
                            binder.setId(id);

                            // SharedBinder belongs to current user
                            binder.setObjectId(binderSdk.getSessionId());

                            // Hidden, system, archived and deleted boards are each dropped, so the
                            // result can be shorter than the boards list in the reply.
                            if (BinderUtils.isHiddenBinder(binder)) {
                                continue;
                            }

                            if (BinderUtils.isSystemBinder(binder)) {
                                continue;
                            }

                            if (binder.isArchive()) {
                                continue;
                            }

                            if (binder.isDeleted()) {
                                continue;
                            }

                            binders.add(binder);
                        }
                    }

                    if (onSuccess != null) {
                        onSuccess.onSuccess(binders);
                    }
                } else {
                    if (onSuccess != null) {
                        onSuccess.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Looks up one org member by email; an empty email throws IllegalArgumentException before
     * anything is sent. Up to 200 matches are requested but only the first is used. A failed reply
     * goes to onError2.
     */
    @Override
    public void checkEmailRegistered3(String email, final ResultCallback<GroupMember> callback) {
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
        request.put("start", 0);
        request.put("limit", 200);
        request.put("email", email);

        Log.i(TAG, "checkEmailRegistered(), req={}", request);
        this.binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                GroupMember user = null;
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> list = data.getList("group_users");
                        // An empty or missing list, or a null first entry, leaves user null, so a
                        // successful search with no match calls onSuccess(null) rather than an
                        // error.
                        if (list != null && list.size() > 0) {
                            ResponseData item = list.get(0);
                            if (item != null) {
                                String userId = item.getString("id");

                                user = new GroupMember();
                                user.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
                                user.setId(userId);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(user);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Follows the same flow as checkEmailRegistered3 with phone_number as the filter. Empty input
     * throws IllegalArgumentException, the first of up to 200 matches wins, and no match yields
     * onSuccess(null).
     */
    @Override
    public void checkPhoneNumberRegistered3(String phoneNumber, final ResultCallback<GroupMember> callback) {
        if (StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
        request.put("start", 0);
        request.put("limit", 200);
        request.put("phone_number", phoneNumber);

        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", request);
        this.binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                GroupMember user = null;
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> list = data.getList("group_users");
                        if (list != null && list.size() > 0) {
                            ResponseData item = list.get(0);
                            if (item != null) {
                                String userId = item.getString("id");

                                user = new GroupMember();
                                user.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
                                user.setId(userId);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(user);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Resolves a token through QUERY_QR_TOKEN, adding domain only when it is non-empty. callback
     * must be non-null, since every branch calls it directly.
     */
    @Override
    public void retrieveGroupMember(String domain, final String userToken, final ResultCallback<GroupMember> callback) {
        Request req = new Request("QUERY_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(domain)) {
            req.put("domain", domain);
        }

        req.put("token", userToken);

        Log.d(TAG, "retrieveGroupMember(), domain={}", domain);
        this.binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                // Outcomes: a failed status passes on its own error; a success without data gives
                // error -1; both group_id and group_user_id present gives a GroupMember built from
                // them; either id missing gives onSuccess(null).
                if (!response.isSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", response);
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                } else {
                    ResponseData data = response.getData();
                    if (null == data) {
                        Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", response);
                        callback.onError2(-1, "no group member found");
                    } else {
                        String groupId = data.getString("group_id");
                        String groupMemberId = data.getString("group_user_id");

                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupMemberId)) {
                            callback.onSuccess(new GroupMember(groupId, groupMemberId));
                        } else {
                            Log.d(TAG, "retrieveGroupMember success, no group member found", response);
                            callback.onSuccess(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a fresh public-team subscription and throws IllegalStateException when no SdkClient
     * was obtained. Any earlier subscription is unregistered and teamCache cleared first, so teams
     * from an old subscription never mix with the new list.
     */
    @Override
    public void subscribePublicTeams(final ResultCallback<Collection<Team>> listListener) {
        if (this.binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        unsubscribeTeams();
        teamCache.clear();
        subscribeId = UUID.randomUUID().toString();
        // The onFailure path takes the full team list and answers listListener. The onError path
        // takes incremental changes for the GroupListener.
        this.binderSdk.registerListener(subscribeId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                handleTeamsUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String errMsg) {
                handleRetrieveTeamsResponse(response, listListener);
            }
        });

        Request request = new Request("RETRIEVE_LIST");
        // The request id equals subscribeId, the same key the listener above was registered under.
        request.setRequestId(subscribeId);
        request.setSubscribe(true);
        request.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
        request.put("property", "org_public_teams");

        Log.v(TAG, "subscribePublicTeam(), request={}", request);
        this.binderSdk.cancelRequest(request);
    }

    /**
     * Only drops the team subscription; teamCache and the GroupListener are kept.
     */
    @Override
    public void release() {
        unsubscribeTeams();
    }

    /**
     * Unregisters the listener and nulls subscribeId, so a second call, or a call with no
     * subscription, does nothing.
     */
    private void unsubscribeTeams() {
        if (!StringUtils.isEmpty(subscribeId)) {
            this.binderSdk.unregisterListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Applies one batch of org_public_teams changes to teamCache and reports each non-empty group
     * to the GroupListener in the order added, updated, removed. A null response or a non-SUCCESS
     * status is dropped without reaching the listener. Operations other than ADD, UPDATE and
     * DELETE are ignored. Example: ADD a, UPDATE b (not cached), DELETE a gives added [a], no
     * update call, removed [a], and a is no longer cached.
     */
    private void handleTeamsUpdate(ApiResponse response) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", response);

        if (response == null) {
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> teamsData = data.getList("org_public_teams");
                if (teamsData != null) {
                    // The three lists are created only when first needed, so an operation kind
                    // with no entries stays null and its callback is skipped.
                    List<Team> added = null;
                    List<Team> updated = null;
                    List<Team> deleted = null;
                    for (ResponseData teamData : teamsData) {
                        String id = teamData.getString("id");
                        String operation = teamData.getString("operation");
                        if ("ADD".equals(operation)) {
                            // A team already cached, for example from the full list, is reused and
                            // still reported as added.
                            Team team = teamCache.get(id);
                            if (team == null) {
                                team = new Team(MyProfileInteractorImpl.getInstance().getFlowId(), id);
                                teamCache.put(id, team);
                            }

                            if (null == added) {
                                added = new ArrayList<>();
                            }
                            added.add(team);

                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE reports only teams already in the cache; it never creates
                            // one.
                            Team team = teamCache.get(id);
                            if (team != null) {
                                if (null == updated) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(team);
                            }

                        } else if ("DELETE".equals(operation)) {
                            // remove both evicts the team and returns it, so only ids known to the
                            // cache are reported as removed.
                            Team team = teamCache.remove(id);
                            if (null != team) {
                                if (null == deleted) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(team);
                            }
                        }
                    }

                    // The cache has already been changed at this point, even when no listener is
                    // set.
                    if (listener != null) {
                        if (added != null && !added.isEmpty()) {
                            listener.onTeamsAdded(added);
                        }

                        if (updated != null && !updated.isEmpty()) {
                            listener.onTeamsUpdated(updated);
                        }

                        if (deleted != null && !deleted.isEmpty()) {
                            listener.onTeamsRemoved(deleted);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the full team list: each id not yet cached gets a new Team carrying the org id, and
     * existing entries are kept, so ids already added incrementally are not duplicated. Teams that
     * are cached but absent from this list stay in the result.
     */
    private void handleRetrieveTeamsResponse(ApiResponse response,
                                              ResultCallback<Collection<Team>> listener) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> teamsData = data.getList("org_public_teams");
                if (teamsData != null) {
                    for (ResponseData teamData : teamsData) {
                        String id = teamData.getString("id");
                        Team team = teamCache.get(id);
                        if (team == null) {
                            team = new Team();
                            team.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
                            team.setId(id);

                            teamCache.put(id, team);
                        }
                    }
                }
            }

            if (listener != null) {
                // values() is a live view of the HashMap, not a copy, so later ADD or DELETE
                // updates show up in the collection the caller holds.
                listener.onSuccess(teamCache.values());
            }
        } else {
            if (listener != null) {
                listener.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Updates one org member's names. name and last_name are put into the request only when
     * non-empty, while first_name is always put, even when null. callback must be non-null:
     * success calls onSuccess(null), anything else calls onError2.
     */
    public void updateGroupMember(String userId, String displayName, String firstName,
                                   String lastName, final ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_GROUP_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
        request.put("user_id", userId);

        if (!TextUtils.isEmpty(displayName)) {
            request.put("name", displayName);
        }

        request.put("first_name", firstName);

        if (!TextUtils.isEmpty(lastName)) {
            request.put("last_name", lastName);
        }

        Log.d(TAG, "updateGroupMember(), req={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                Log.d(TAG, "updateGroupMember(), response={}", response);

                if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received", response);
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Resolves user ids to GroupMembers in the org. Without a callback nothing is sent, and an
     * empty id list answers an empty list at once without a request.
     */
    @Override
    public void searchGroupMembersByUserIds(List<String> userIds, final ResultCallback<List<GroupMember>> callback) {
        if (callback == null) {
            return;
        }

        if (CollectionUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.emptyList());
            return;
        }
        // Unlike the other search handlers, the org id is read once, when the call is made, and
        // stamped on every member. The current user is not filtered out.
        final String orgId = MyProfileInteractorImpl.getInstance().getFlowId();
        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.put("user_ids", userIds);

        Log.d(TAG, "searchGroupMembers: req={}", req);
        this.binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                Log.i(TAG, "searchGroupMembers: resp={}", response);
                if (!response.isSuccess()) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                ResponseData data = response.getData();
                // A success without data, or with an empty group_users list, also yields an empty
                // list rather than an error.
                if (null == data) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", response);
                    callback.onSuccess(Collections.emptyList());
                    return;
                }

                List<ResponseData> list = data.getList("group_users");
                if (CollectionUtils.isEmpty(list)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", response);
                    callback.onSuccess(Collections.emptyList());
                    return;
                }

                List<GroupMember> groupMemberList = new ArrayList<>(list.size());
                for (ResponseData item : list) {
                    String userId = item.getString("id");

                    GroupMember groupMember = new GroupMember(orgId, userId);
                    groupMemberList.add(groupMember);
                }

                callback.onSuccess(groupMemberList);
            }
        });
    }

    /** The members of the team. */
    public void searchGroupMembers(Team team, ResultCallback<List<GroupMember>> callback) {
        // Behaves exactly like fetchTeamMembers2, including its 406 error for a null team.
        fetchTeamMembers2(team, callback);
    }
}
