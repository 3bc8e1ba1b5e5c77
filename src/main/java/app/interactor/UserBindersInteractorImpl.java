/*
 * Wraps the SDK client's board operations for the signed-in user. Most public methods build a
 * named Request with a fresh UUID request id, fill it from the arguments, hand it to
 * SdkClient.sendRequest, and turn the ApiResponse into either ResultCallback.onSuccess or onError2
 * with the server's code and message. Boards come back as UserBinder objects: a known id reuses
 * the instance in binderCache, otherwise a new one is built from the response id and the SDK
 * session id. subscribeTimeline fills binderCache and keeps it current from streamed ADD, UPDATE
 * and DELETE feeds, which go on to the ChatLifecycleListener. Creates routed through
 * handleCreateBinderResponse apply default notification settings before reporting, and release or
 * unsubscribeTimeline drops the stream and the cache.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.request.ChatSearchRequest;
import app.model2.Board;
import app.model2.OrgBoardEntity;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.text.StringUtils;
import app.util.BinderUtils;
import app.workflow.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields, so two instances keep separate caches and separate
 * subscriptions.
 */
@SuppressWarnings({"unchecked", "ConstantConditions"})
public class UserBindersInteractorImpl implements ChatLifecycle, interactor.UserBindersInteractor {
    private static final String TAG = "UserBindersInteractorImpl";

    // Receives the added, updated and removed batches from handleBindersUpdate. It is set by
    // setListener and cleared by unsubscribeTimeline, but only when a subscription was open.
    private ChatLifecycleListener listener;
    // Taken once in the constructor; every request and every listener registration in this class
    // goes through it.
    private SdkClient binderSdk;
    // Keyed by user-board id (the response "id" field). handleTimelineBinders and ADD feeds fill
    // it, DELETE feeds prune it, the create handlers read it to reuse a known instance, and
    // unsubscribeTimeline empties it.
    private Map<String, UserBinder> binderCache = new HashMap<>();
    // Emptied by unsubscribeWorkflowUpdates, which release calls.
    private Map<String, OrgBoardEntity> workflowCache = new HashMap<>();
    // Non-empty while the timeline stream is open. The same value is the request id and the
    // listener key, so unsubscribeTimeline can unregister the stream with it.
    private String timelineSubscriptionId;
    // Unregistered and set back to null by unsubscribeWorkflowUpdates, but only when it holds a
    // value.
    private String workflowSubscriptionId;

    public UserBindersInteractorImpl() {
        // The client is stored in a field at construction, so a later change in ServiceLocator is
        // not seen by this instance.
        binderSdk = ServiceLocator.getSdkClient();
    }

    @Override
    public void createBinder(final String name, final ResultCallback<UserBinder> callback) {
        // A plain binder is neither restricted nor temporary, so the request asks for member
        // avatars as the cover.
        createBinder2(name, false, false, callback);
    }

    @Override
    public void release() {
        // The timeline stream and cache go first, then the workflow cache. Both calls may be
        // repeated, since each unregisters only while its id is set.
        unsubscribeTimeline();
        unsubscribeWorkflowUpdates();
    }

    // Creates a board named name, with null becoming an empty string. A restricted board gets
    // is_restricted; every other board gets is_use_member_avatar_as_cover instead, so the two
    // never appear together. The response goes to handleCreateBinderResponse with empty=false:
    // default notification settings are applied before callback hears about the binder, and no
    // workflow is created.
    public void createBinder2(final String name, final boolean restricted, final boolean temp, final ResultCallback<UserBinder> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("CREATE_BOARD");
        request.setRequestId(requestId);
        request.put("name", name != null ? name : "");
        if (restricted) request.put("is_restricted", Boolean.TRUE);
        else request.put("is_use_member_avatar_as_cover", Boolean.TRUE);
        // createTempBinder is the caller that passes temp=true, together with an empty name.
        if (temp) request.put("is_temp", Boolean.TRUE);
        Log.d(TAG, "createBinder(), request={}", request);
        // ErrorCallback.onError receives the response for success and failure alike; the status
        // inside it decides which callback method runs.
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String requestId) {
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    @Override
    public void queryUserBinders(String boardId, final ResultCallback<UserBinder> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("QUERY_USERBOARDS");
        request.setRequestId(requestId);
        request.setSessionId(binderSdk.getSessionId());
        request.put("only_query_from_local", Boolean.FALSE); // always query from cloud
        // The server takes a list of board ids, but this method always sends a single one.
        request.put("board_ids", Collections.singletonList(boardId));

        Log.d(TAG, "queryUserBinders, req={}", request);

        binderSdk.sendRequest(request, (resp, id) -> handleQueryUserBindersResponse(callback, resp, id));
    }

    @Override
    public void deleteBinder(final UserBinder userBinder, final ResultCallback<Void> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("DELETE_BOARD");
        request.setRequestId(requestId);
        request.put("object_id", userBinder.getBoardId());

        Log.d(TAG, "deleteBinder(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "deleteBinder(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);
                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void deleteBinderById(final String binderId, final ResultCallback<Void> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("DELETE_BOARD");
        request.setRequestId(requestId);
        request.put("object_id", binderId);

        Log.d(TAG, "deleteBinder(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "deleteBinder(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);
                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void markBinderAsRead(final UserBinder userBinder, final ResultCallback<Void> callback) {
        final Request request;
        if (userBinder.isOrgPublicBoard()) {
            // org public boards are marked as read through their accessed time
            request = buildAccessedTimeRequest(userBinder);

        } else {
            final String requestId = UUID.randomUUID().toString();
            request = new Request("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            request.setRequestId(requestId);
            // The session id here is the binder's object id, which the factories in this class set
            // to the SDK session id.
            request.setSessionId(userBinder.getObjectId());
            // userboard_id is the user-board id from getId, not the board id.
            request.put("userboard_id", userBinder.getId());
        }

        Log.d(TAG, "markBinderAsRead(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);
                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Mark boards as archived in batch
     */
    @Override
    public void markBindersAsArchived(final List<String> binderIds, boolean archived,
                                      boolean isHideFromPrivate, final ResultCallback<List<String>> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("ARCHIVE_BOARD");
        request.setRequestId(requestId);
        request.setSessionId(binderSdk.getSessionId());
        // With archived=false the same request unarchives the listed boards.
        request.put("is_archive", archived);
        request.put("boards", binderIds);
        // The isHideFromPrivate argument is sent under the archive_for_all_board_members key.
        request.put("archive_for_all_board_members", isHideFromPrivate);

        Log.d(TAG, "markBindersAsArchived(), request={}", request);
        // The requested ids reach handleArchiveResponse, but it uses them only to size its result
        // list.
        binderSdk.sendRequest(request, (response, id) ->
                handleArchiveResponse(callback, binderIds, response, id));
    }

    @Override
    public void markBinderAsFavorite(final UserBinder userBinder, boolean isFavorite, final ResultCallback<Void> callback) {
        Log.d(TAG, "markBinderAsFavorite, binder={}, isFavorite={}", userBinder, isFavorite);

        final Request request;
        if (userBinder.isOrgPublicBoard()) {
            request = buildFavoriteRequest(userBinder, isFavorite);

        } else {
            final String requestId = UUID.randomUUID().toString();
            final String requestType = isFavorite ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD";
            request = new Request(requestType);
            request.setRequestId(requestId);
            request.setSessionId(userBinder.getObjectId());
            request.setItemId(userBinder.getId());
        }

        Log.d(TAG, "markBinderAsFavorite(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.i(TAG, "markBinderAsFavorite(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void duplicateBinder(UserBinder userBinder, String newName, final ResultCallback<UserBinder> callback) {
        if (userBinder == null) {
            Log.w(TAG, "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        final Request req = new Request("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionId(binderSdk.getSessionId());
        req.put("name", newName);
        // The source board is addressed by its board id.
        req.put("id", userBinder.getBoardId());

        Log.d(TAG, "duplicateBinder(), req={}", req);
        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String sessionId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    UserBinder newUserBinder = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String binderId = respData.getString("id");
                        newUserBinder = new UserBinder();
                        newUserBinder.setId(binderId);
                        newUserBinder.setObjectId(binderSdk.getSessionId());
                    }
                    if (callback != null) callback.onSuccess(newUserBinder);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setNotificationLevel(final UserBinder userBinder, int level, final ResultCallback<Void> callback) {
        if (userBinder == null) {
            if (callback != null) callback.onError2(404, "no user board.");
            return;
        }

        final Request request = new Request("UPDATE_NOTIFICATION_LEVEL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(binderSdk.getSessionId());
        request.setItemId(userBinder.getId());
        request.put("push_notification_level", level);

        Log.d(TAG, "setNotificationLevel: req={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createBlankWorkflow(String name, String description, ResultCallback<UserBinder> callback) {
        Log.d(TAG, "createBlankWorkflow: ");
        final Request request = new Request("CREATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("name", name);
        request.put("type", 100);
        if (!TextUtils.isEmpty(description)) request.put("description", description);

        Log.d(TAG, "createBlankWorkflow(), request={}", request);

        binderSdk.sendRequest(request, ((resp, requestId) -> handleCreateBlankResponse(callback, resp, requestId)));
    }

    @Override
    public void activateBinder(final UserBinder binder, final boolean active, final ResultCallback<Void> callback) {
        Log.d(TAG, "activateBinder: ");
        final Request request = new Request("SET_BOARD_ACTIVE_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(binderSdk.getSessionId());
        request.put("board_id", binder.getBoardId());
        request.put("is_active", active);

        Log.d(TAG, "activateBinder, req={}", request);

        binderSdk.sendRequest(request, (resp, requestId) -> handleActivateResponse(callback, resp, requestId));
    }

    // Accepts the board by id with the given invite code. Unlike acceptBinder, it applies no
    // default notification settings. The two-argument overload chains this call with
    // queryUserBinders.
    public void joinBinder(final String binderId, final String inviteCode, final ResultCallback<Void> callback) {
        final Request request = new Request("ACCEPT_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("id", binderId);
        request.put("invite_code", inviteCode);

        Log.d(TAG, "joinBinder, binderId={}", binderId);

        binderSdk.sendRequest(request, (resp, requestId) -> handleJoinResponse(callback, resp, requestId));
    }

    /**
     * Looks up the existing conversations with the given invitees.
     *
     * @param inviteesVO the invitees (contacts) VO
     * @param callback   receives the matching binders
     */
    @Override
    public void retrieveConversations(ChatSearchRequest inviteesVO,
                                      final ResultCallback<List<UserBinder>> callback) {
        // When the search request is null, the method returns after logging and callback is not
        // called.
        if (inviteesVO == null) {
            Log.w(TAG, "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        final Request request = new Request("GET_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(binderSdk.getSessionId());

        // Each invitee list is sent only when it is non-empty, so an empty ChatSearchRequest sends
        // just the request id and the session id.
        List<String> emailList = inviteesVO.getEmails();
        if (emailList != null && !emailList.isEmpty()) {
            request.put("emails", emailList);
        }

        List<String> userIdList = inviteesVO.getUserIds();
        if (userIdList != null && !userIdList.isEmpty()) {
            request.put("user_ids", userIdList);
        }

        List<String> uniqueIdList = inviteesVO.getUniqueIds();
        if (uniqueIdList != null && !uniqueIdList.isEmpty()) {
            request.put("unique_ids", uniqueIdList);
        }

        // Cross-org ids become a list of objects, one per org. For example, {"o1": ["a","b"]} is
        // sent as [{"org_id": "o1", "unique_ids": ["a","b"]}]. The order follows the map's key
        // order.
        Map<String, List<String>> idsPerOrgId = inviteesVO.getCrossOrgUniqueIds();
        if (idsPerOrgId != null && !idsPerOrgId.isEmpty()) {
            List<HashMap<String, Object>> orgUniqueIdList = new ArrayList<>();

            for (String orgId : idsPerOrgId.keySet()) {
                HashMap<String, Object> orgUniqueIds = new HashMap<>();
                orgUniqueIds.put("org_id", orgId);
                orgUniqueIds.put("unique_ids", idsPerOrgId.get(orgId));

                orgUniqueIdList.add(orgUniqueIds);
            }

            request.put("cross_org_unique_ids", orgUniqueIdList);
        }

        Log.d(TAG, "retrieveConversations(), req={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String sessionId) {
                // Each returned board becomes a bare UserBinder holding only its id and the SDK
                // session id, and binderCache is not consulted. When no boards come back, callback
                // gets an empty list, not null.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<UserBinder> userBinders = new ArrayList<>();
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        List<ResponseData> respList = respData.getList("boards");
                        if (respList != null) {
                            for (ResponseData userBoardObj : respList) {
                                String userBoardId = userBoardObj.getString("id");
                                UserBinder userBoard = new UserBinder();
                                userBoard.setId(userBoardId);
                                userBoard.setObjectId(binderSdk.getSessionId());

                                userBinders.add(userBoard);
                            }
                        }
                    }

                    if (callback != null) callback.onSuccess(userBinders);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void startConversation(final ChatSearchRequest inviteesVO, boolean notifyInvitees,
                                  final ResultCallback<UserBinder> callback) {
        // Unlike retrieveConversations, a null request throws here instead of returning quietly.
        if (inviteesVO == null) throw new IllegalArgumentException("invitees must not be null");

        final Request request = new Request("CREATE_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());

        // The payload follows the same rules as retrieveConversations: empty lists are left out,
        // and cross-org ids are grouped per org.
        List<String> emailList = inviteesVO.getEmails();
        if (emailList != null && !emailList.isEmpty()) {
            request.put("emails", emailList);
        }

        List<String> userIdList = inviteesVO.getUserIds();
        if (userIdList != null && !userIdList.isEmpty()) {
            request.put("user_ids", userIdList);
        }

        List<String> uniqueIdList = inviteesVO.getUniqueIds();
        if (uniqueIdList != null && !uniqueIdList.isEmpty()) {
            request.put("unique_ids", uniqueIdList);
        }

        Map<String, List<String>> idsPerOrgId = inviteesVO.getCrossOrgUniqueIds();
        if (idsPerOrgId != null && !idsPerOrgId.isEmpty()) {
            List<HashMap<String, Object>> orgUniqueIdList = new ArrayList<>();

            for (String orgId : idsPerOrgId.keySet()) {
                HashMap<String, Object> orgUniqueIds = new HashMap<>();
                orgUniqueIds.put("org_id", orgId);
                orgUniqueIds.put("unique_ids", idsPerOrgId.get(orgId));

                orgUniqueIdList.add(orgUniqueIds);
            }

            request.put("cross_org_unique_ids", orgUniqueIdList);
        }

        // invite_directly follows notifyInvitees, while the invite feed suppression flag is always
        // on.
        request.put("invite_directly", notifyInvitees);
        request.put("supress_invite_feed", Boolean.TRUE);

        Log.d(TAG, "startConversation(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String sessionId) {
                // Goes through the shared create handler with empty=false. The conversation binder
                // may therefore come from binderCache, and it gets default notification settings
                // before callback runs.
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    @Override
    public void inviteMembers(final UserBinder userBinder, final ChatSearchRequest inviteesVO, int accessType,
                              String inviteMessage, boolean emailOff, boolean notifyInvitees,
                              final ResultCallback<Void> callback) {
        if (userBinder == null || inviteesVO == null) {
            Log.w(TAG, "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        final Request request = new Request("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(userBinder.getBoardId());

        // isUserActive is asked about the board id, the same value used as the session id above.
        if (binderSdk.isUserActive(userBinder.getBoardId())) {
            request.put("force_invite", true);
        }

        request.put("access_type", accessType);

        List<String> emailList = inviteesVO.getEmails();
        if (emailList != null && !emailList.isEmpty()) {
            request.put("emails", emailList);
        }

        List<String> userIdList = inviteesVO.getUserIds();
        if (userIdList != null && !userIdList.isEmpty()) {
            request.put("user_ids", userIdList);
        }

        List<String> uniqueIdList = inviteesVO.getUniqueIds();
        if (uniqueIdList != null && !uniqueIdList.isEmpty()) {
            request.put("unique_ids", uniqueIdList);
        }

        List<String> teamIdList = inviteesVO.getTeamIds();
        if (teamIdList != null && !teamIdList.isEmpty()) {
            request.put("team_ids", teamIdList);
        }

        Map<String, List<String>> idsPerOrgId = inviteesVO.getCrossOrgUniqueIds();
        if (idsPerOrgId != null && !idsPerOrgId.isEmpty()) {
            List<HashMap<String, Object>> orgUniqueIdList = new ArrayList<>();

            for (String orgId : idsPerOrgId.keySet()) {
                HashMap<String, Object> orgUniqueIds = new HashMap<>();
                orgUniqueIds.put("org_id", orgId);
                orgUniqueIds.put("unique_ids", idsPerOrgId.get(orgId));

                orgUniqueIdList.add(orgUniqueIds);
            }

            request.put("cross_org_unique_ids", orgUniqueIdList);
        }

        if (!StringUtils.isEmpty(inviteMessage)) {
            request.put("message", inviteMessage);
        }

        // email_off and invite_directly are always sent, whether true or false.
        request.put("email_off", emailOff);
        request.put("invite_directly", notifyInvitees);

        Log.d(TAG, "inviteMembers(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "inviteMembers(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void queryMeet(String meetKey, ResultCallback<UserBinder> callback) {
        queryMeet(meetKey, "", null, callback);
    }

    @Override
    public void queryMeet(String meetKey, String boardKey, String password, final ResultCallback<UserBinder> callback) {
        if (TextUtils.isEmpty(meetKey)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        final Request request = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(binderSdk.getSessionId());
        request.put("meet_key", meetKey);
        if (!TextUtils.isEmpty(boardKey)) {
            request.put("board_id", boardKey);
        }
        if (!TextUtils.isEmpty(password)) {
            request.put("password", password);
        }

        Log.d(TAG, "queryMeet(), meetKey={}", meetKey);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String sessionId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    UserBinder userBoard = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String userBoardId = respData.getString("id");
                        userBoard = new UserBinder();
                        userBoard.setId(userBoardId);
                        userBoard.setObjectId(binderSdk.getSessionId());
                    }
                    if (callback != null) callback.onSuccess(userBoard);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void queryMeetByKey(String meetKey, String sessionKey, String password,
                               ResultCallback<UserBinder> callback) {
        // no board id
        queryMeetFull(meetKey, null, sessionKey, password, false, callback);
    }

    @Override
    public void queryMeetFull(String meetKey, String boardKey,
                              String sessionKey, String password,
                              boolean fetchLatest,
                              final ResultCallback<UserBinder> callback) {
        if (TextUtils.isEmpty(meetKey)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        final Request request = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(sessionKey);
        request.put("meet_key", meetKey);
        if (!TextUtils.isEmpty(boardKey)) {
            request.put("board_id", boardKey);
        }
        if (!TextUtils.isEmpty(password)) {
            request.put("password", password);
        }
        request.put("fetch_latest", fetchLatest);

        Log.d(TAG, "queryMeet(), meetKey={}", meetKey);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String sessionId) {
                // An empty meetKey has already returned above without calling callback, so this
                // only runs for requests that were sent.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    UserBinder userBoard = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String userBoardId = respData.getString("id");
                        userBoard = new UserBinder();
                        userBoard.setId(userBoardId);
                        userBoard.setObjectId(sessionKey);
                    }
                    if (callback != null) callback.onSuccess(userBoard);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void retrieveContentLibraryBinders(final String orgId, final String parentBoardId, final boolean folderOnly,
                                              final boolean ownerOnly,
                                              final ResultCallback<List<Board>> callback) {
        // Throws before any request is built when no SDK client is held.
        if (binderSdk == null) throw new IllegalStateException("mBinderSdk must not be null");

        final Request request = new Request("READ_CONTENT_LIBRARY_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(binderSdk.getSessionId());
        if (!TextUtils.isEmpty(orgId)) {
            request.put("org_id", orgId);
        }
        request.put("file", folderOnly);
        request.put("action", ownerOnly);
        if (!TextUtils.isEmpty(parentBoardId)) {
            request.put("parent_board_id", parentBoardId);
        } else {
            request.put("include_default", Boolean.TRUE);
        }
        Log.d(TAG, "retrieveContentLibraryBinders(), request={}", request);

        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d(TAG, "retrieveContentLibraryBinders(), resp={}", response);
                handleContentLibraryResponse(response, callback);
            }
        });
    }

    @Override
    public void createACDSRBinder(String name, String description, long routingChannel, boolean isAcd, boolean isSr,
                                  String boardId, String templateBoardId, Map<String, String> variables,
                                  List<Variables> roleVariables, final ResultCallback<UserBinder> callback) {
        final Request request = new Request("ACD_SR_CREATE_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("name", name == null ? "" : name);
        request.put("description", description != null ? description : "");
        request.put("routing_channel", routingChannel);
        request.put("is_acd", isAcd);
        request.put("is_sr", isSr);
        if (!TextUtils.isEmpty(boardId)) {
            request.put("board_id", boardId);
        }
        if (!TextUtils.isEmpty(templateBoardId)) {
            request.put("template_board_id", templateBoardId);
            request.put("no_owner", Boolean.TRUE);
            JSONArray variableArray = new JSONArray();
            if (variables != null && !variables.isEmpty()) {
                // One try block covers the whole loop, so a JSONException stops the remaining map
                // entries. Role variables below are tried one at a time, and a failing one is
                // simply skipped.
                try {
                    for (Map.Entry<String, String> entry : variables.entrySet()) {
                        JSONObject variableObj = new JSONObject();
                        variableObj.put("variable_name", entry.getKey());
                        variableObj.put("variable_value", entry.getValue());
                        variableArray.put(variableObj);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "createACDSRBinder: {}", e.getMessage());
                }
            }
            if (roleVariables != null && !roleVariables.isEmpty()) {
                for (Variables variable : roleVariables) {
                    JSONObject variableObj = new JSONObject();
                    try {
                        variableObj.put("variable_name", variable.getName());
                        variableObj.put("variable_type", variable.getType());
                        variableObj.put("variable_value", variable.getString_value());
                        variableArray.put(variableObj);
                    } catch (JSONException e) {
                        Log.w(TAG, "createACDSRBinder:variablesAutomationRoleEmail {}", e.getMessage());
                    }
                }
            }
            // For example, two map entries and one role variable give a three-element array; no
            // entries at all means no variables field.
            if (variableArray.length() > 0) {
                request.put("variables", variableArray);
            }
        }

        Log.d(TAG, "createACDSRBinder(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "createACDSRBinder(), response={}", resp);
                // A binder already known in binderCache is reused for the returned id. Unlike the
                // shared create handler, no notification settings are applied here.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    String binderId = resp.getData().getString("id");
                    UserBinder userBinder = binderCache.get(binderId);
                    if (userBinder == null) {
                        userBinder = new UserBinder();
                        userBinder.setId(binderId);
                        userBinder.setObjectId(binderSdk.getSessionId());
                    }
                    if (callback != null) callback.onSuccess(userBinder);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void subscribe(boolean isExceptMeet, final ResultCallback<Collection<UserBinder>> callback) {
        subscribeTimeline(isExceptMeet, false, callback);
    }

    @Override
    public void setEnabledTime(UserBinder userBoard, long enabledTime, final ResultCallback<Void> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("UPDATE_ACTION_ITEM");
        request.setRequestId(requestId);
        request.setSessionId(binderSdk.getSessionId());
        request.put("item_id", userBoard.getId());
        request.put("enabled_time", enabledTime);

        Log.d(TAG, "setEnabledTime(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "setEnabledTime(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void acceptBinder(final UserBinder userBoard, final ResultCallback<Void> callback) {
        Log.d(TAG, "acceptBinder()");

        final String requestType = "ACCEPT_BOARD";
        sendBinderRequest(userBoard, requestType, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String sessionId) {
                Log.d(TAG, "acceptBinder(), response={}", response);
                // After success, default notification settings are applied when BinderUtils asks
                // for them for the binder as passed in. Their outcome is only logged; callback
                // always gets success, so a failed settings call never fails the accept.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // apply default notification settings
                    boolean needsApply = BinderUtils.needsDefaultNotificationSettings(userBoard);
                    if (needsApply) {
                        applyDefaultNotificationSettings(userBoard, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.d(TAG, "applyDefaultNotificationSettings: success");
                                if (callback != null) callback.onSuccess(null);
                            }

                            @Override
                            public void onError2(int errorCode, String errorMsg) {
                                Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}",
                                        errorCode, errorMsg);
                                if (callback != null) callback.onSuccess(null);
                            }
                        });
                    } else {
                        if (callback != null) callback.onSuccess(null);
                    }

                } else {
                    if (callback != null) callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createTempBoard(ResultCallback<UserBinder> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("CREATE_TEMP_BOARD");
        request.setRequestId(requestId);
        Log.d(TAG, "createTempBoard(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "createTempBoard, " + resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData respData = resp.getData();
                    // Unlike the other handlers, the response data is read here without a null
                    // test.
                    String binderId = respData.getString("id");
                    UserBinder userBinder = binderCache.get(binderId);
                    if (userBinder == null) {
                        userBinder = new UserBinder();
                        userBinder.setId(binderId);
                        userBinder.setObjectId(binderSdk.getSessionId());
                    }
                    if (callback != null) callback.onSuccess(userBinder);

                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createTempBinder(ResultCallback<UserBinder> callback) {
        createBinder2("", false, true, callback);
    }

    @Override
    public void deleteTempBoard(final ResultCallback<Void> callback) {
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("DELETE_TEMP_BOARD");
        request.setRequestId(requestId);
        Log.d(TAG, "deleteTempBoard(), request={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String sessionId) {
                Log.d(TAG, "deleteTempBoard, " + resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);
                } else {
                    if (callback != null) callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setListener(ChatLifecycleListener listener) {
        this.listener = listener;
    }

    // Builds a request of the given type addressed to one binder, with its object id as the
    // session and its board id as id. An empty type throws IllegalArgumentException before
    // anything is sent.
    private <T> void sendBinderRequest(final UserBinder userBoard, String requestType, final SdkClient.ErrorCallback callback) {
        if (StringUtils.isEmpty(requestType)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request(requestType);
        request.setRequestId(requestId);
        request.setSessionId(userBoard.getObjectId());
        request.put("id", userBoard.getBoardId());

        Log.d(TAG, "sendRequest(), request={}", request);
        binderSdk.sendRequest(request, callback);
    }

    // Creates a workflow with an empty name and description on the binder's board through
    // BoardCreator. Both outcomes report success with the same binder, so a workflow failure is
    // only logged and the board creation still counts as successful.
    private void createWorkflow(final UserBinder userBinder, final ResultCallback<UserBinder> callback) {
        BoardCreator interactor = new BoardCreator(new Board(userBinder.getBoardId()));
        interactor.createWorkflow("", "", new ResultCallback<Workflow>() {
            @Override
            public void onSuccess(Workflow result) {
                Log.d(TAG, "createWorkflow: success");
                if (callback != null) callback.onSuccess(userBinder);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "createWorkflow: errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) callback.onSuccess(userBinder);
            }
        });
    }

    // For org public boards, favorite state goes through UPDATE_ORG_PUBLIC_BOARD. The item id is
    // the user-board id and the session is the SDK session.
    private Request buildFavoriteRequest(UserBinder binder, boolean isFavorite) {
        final Request request = new Request("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(binderSdk.getSessionId());
        request.setItemId(binder.getId());
        request.put("is_favorite", isFavorite);
        return request;
    }

    // accessed_time = 0 means mark as read
    private Request buildAccessedTimeRequest(UserBinder binder) {
        final Request request = new Request("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionId(binderSdk.getSessionId());
        request.setItemId(binder.getId());
        request.put("accessed_time", 0L);
        return request;
    }

    // The level is read from MyProfileInteractorImpl.getInstance().getFlowCount() on each call. A null binder
    // ends in onError2(404) from setNotificationLevel, without a request.
    @Override
    public void applyDefaultNotificationSettings(UserBinder binder, ResultCallback<Void> callback) {
        int defaultNotificationLevel = MyProfileInteractorImpl.getInstance().getFlowCount();
        Log.d(TAG, "applyDefaultNotificationSettings: default notification settings -> {}",
                defaultNotificationLevel);
        setNotificationLevel(binder, defaultNotificationLevel, callback);
    }

    // Opens the single timeline stream. Only one subscription exists at a time. While
    // timelineSubscriptionId is set, a second call sends nothing and answers at once from the
    // cache. The subscription id is also the request id, which ties the stream to the listener
    // registered under it. The first full list arrives through onFailure and goes to
    // handleTimelineBinders; incremental changes arrive through onError.
    public void subscribeTimeline(boolean isExceptMeet, boolean includeOrgPublicBoard,
                                  final ResultCallback<Collection<UserBinder>> callback) {
        // Throws before the subscription id is touched when no SDK client is held.
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // A null id and an empty id both count as not subscribed, matching the check in
        // unsubscribeTimeline.
        if (StringUtils.isEmpty(timelineSubscriptionId)) {
            timelineSubscriptionId = UUID.randomUUID().toString();

            // The registered callback captures this call's callback. Every list that arrives
            // through onFailure goes to it, not to later callers of subscribeTimeline.
            binderSdk.registerListener(timelineSubscriptionId, new SdkClient.FailureCallback() {

                @Override
                public void onError(ApiResponse resp, String sessionId) {
                    handleBindersUpdate(resp);
                }

                @Override
                public void onFailure(ApiResponse resp, String sessionId) {
                    handleTimelineBinders(resp, callback);
                }
            });

            final Request request = new Request("RETRIEVE_TIMELINE_V1");
            request.setRequestId(timelineSubscriptionId);
            request.setSessionId(binderSdk.getSessionId());
            request.setSubscribe(true);
            if (isExceptMeet) {
                // except the Meet Board
                request.put("except_meet", true);
            }

            if (includeOrgPublicBoard) {
                request.put("show_org_public_board", Boolean.TRUE);
            }

            // handleTimelineBinders reads is_meet and last_feed_timestamp back from each row.
            // is_org_public_board is requested only when includeOrgPublicBoard is set.
            List<String> properties = new ArrayList<>();
            properties.add("is_meet");
            properties.add("last_feed_timestamp");
            if (includeOrgPublicBoard) {
                properties.add("is_org_public_board");
            }
            request.put("properties", properties);

            Log.d(TAG, "subscribe(), request={}", request);
            binderSdk.cancelRequest(request);

        } else {
            // A repeated call gets the current cache contents whatever flags it passes, because
            // the first call's isExceptMeet and includeOrgPublicBoard stay in force.
            Log.w(TAG, "subscribe(), it is already subscribed, please call unsubscribe() first!");
            if (callback != null) callback.onSuccess(binderCache.values());
        }
    }

    // This is the create path for blank workflows: empty=true makes the shared handler create the
    // workflow after the notification settings are applied.
    private void handleCreateBlankResponse(ResultCallback callback, ApiResponse response, String requestId) {
        handleCreateBinderResponse(response, true, callback);
    }

    // On success, a missing result list gives callback an empty list rather than an error.
    private void handleContentLibraryResponse(ApiResponse response, ResultCallback<List<Board>> callback) {
        List<Board> library = new ArrayList<>();

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData respData = response.getData();

            List<ResponseData> boards = respData.getList("result");
            if (boards != null) {
                for (ResponseData obj : boards) {
                    String relationId = obj.getString("board_id");
                    String library_binderId = obj.getString("inner_board_id");

                    // Only the object id is set on each Board, taken from the row's
                    // inner_board_id.
                    Board board = new Board();
                    board.setObjectId(library_binderId);
                    library.add(board);
                }
            }

            if (callback != null) callback.onSuccess(library);
        } else {
            if (callback != null) callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    // Applies one streamed batch to binderCache and then tells the listener. Rows are sorted by
    // operation into three lists created on first use; other operation values and failed responses
    // are ignored. For example, ADD x, UPDATE y (not cached) and DELETE z produce
    // onBindersAdded([x]) and onBindersRemoved([z]) only.
    private void handleBindersUpdate(ApiResponse resp) {
        Log.i(TAG, "handleBindersUpdate, " + resp);

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData respData = resp.getData();
            List<ResponseData> list = respData.getList("boards");
            if (list != null) {
                List<UserBinder> addFeeds = null;
                List<UserBinder> updateFeeds = null;
                List<UserBinder> removeFeeds = null;

                for (ResponseData feedObj : list) {
                    String reqId = feedObj.getString("id");
                    String operation = feedObj.getString("operation");

                    if ("ADD".equals(operation)) {
                        // A repeated ADD for a cached id reuses that instance and still lists it
                        // as added.
                        UserBinder binder = binderCache.get(reqId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(reqId);
                            binder.setObjectId(binderSdk.getSessionId());
                            binderCache.put(reqId, binder);
                        }

                        if (addFeeds == null) addFeeds = new ArrayList<>();
                        addFeeds.add(binder);

                    } else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an id that is not in the cache is dropped.
                        UserBinder binder = binderCache.get(reqId);

                        if (binder != null) {
                            if (updateFeeds == null) updateFeeds = new ArrayList<>();
                            updateFeeds.add(binder);
                            // The list holds the same cached instance, and listeners are called
                            // only after the loop, so they read it afresh.
                            binder.clearCache();
                        }

                    } else if ("DELETE".equals(operation)) {
                        if (removeFeeds == null) removeFeeds = new ArrayList<>();
                        // remove returns the cached instance, so the listener gets the same object
                        // it saw in earlier batches. An unknown id gets a bare binder, so the
                        // listener still hears about the removal.
                        UserBinder binder = binderCache.remove(reqId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(reqId);
                            binder.setObjectId(binderSdk.getSessionId());
                        }
                        removeFeeds.add(binder);
                    }
                }

                // Calls go out in a fixed order, added then updated then removed, and only for
                // non-empty lists. With no listener, the cache still changes.
                if (listener != null) {
                    if (addFeeds != null && !addFeeds.isEmpty()) listener.onBindersAdded(addFeeds);
                    if (updateFeeds != null && !updateFeeds.isEmpty()) listener.onBindersUpdated(updateFeeds);
                    if (removeFeeds != null && !removeFeeds.isEmpty()) listener.onBindersRemoved(removeFeeds);
                }
            }
        }
    }

    // The cache is cleared even when no subscription is open. The listener is dropped only when
    // one was open, so a listener set before subscribing survives an early call.
    public void unsubscribeTimeline() {
        binderCache.clear();

        if (!StringUtils.isEmpty(timelineSubscriptionId)) {
            binderSdk.unregisterListener(timelineSubscriptionId);
            timelineSubscriptionId = null;
            listener = null;
        }
    }

    // Builds a fresh UserBinder for each row and puts it in binderCache, replacing any entry with
    // the same id. The binder gets the user-board id from id, the board id from real_board_id and
    // the meet session key from board_id. Rows are only added here, never pruned. callback
    // receives the map's live values view, so later feed changes show through it.
    private void handleTimelineBinders(ApiResponse response, ResultCallback<Collection<UserBinder>> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData respData = response.getData();

            List<ResponseData> list = respData.getList("boards");
            if (list != null) {
                for (ResponseData obj : list) {
                    String userBoardId = obj.getString("id");
                    String meetId = obj.getString("board_id");
                    String reqBoardId = obj.getString("real_board_id");

                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(userBoardId);
                    userBinder.setObjectId(binderSdk.getSessionId());
                    userBinder.setBoardId(reqBoardId);
                    userBinder.setMeetSessionKey(meetId);
                    // Both properties are optional in a row; when absent, the binder keeps its
                    // default value.
                    if (obj.has("is_meet")) {
                        userBinder.setMeet(obj.getBoolean("is_meet"));
                    }
                    if (obj.has("last_feed_timestamp")) {
                        userBinder.setLastFeedTimestamp(obj.getLong("last_feed_timestamp"));
                    }

                    binderCache.put(userBoardId, userBinder);
                }
            }
            if (callback != null) callback.onSuccess(binderCache.values());

        } else {
            if (callback != null) callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    // Shared by createBinder2, startConversation and createBlankWorkflow. On success it finds or
    // builds the binder for the returned id, applies default notification settings, then either
    // creates the workflow (empty=true) or reports the binder. For example, createBlankWorkflow
    // passes true and callback hears from createWorkflow, while createBinder passes false and
    // callback hears right after the settings call.
    private void handleCreateBinderResponse(ApiResponse response, boolean empty, final ResultCallback<UserBinder> callback) {
        Log.d(TAG, "handleCreateBinderResponse, response={}, newEmptyWorkflow={}", response, empty);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData respData = response.getData();
            String binderId = respData.getString("id");
            // The lookup lets a binder the timeline stream already delivered come back as the same
            // instance.
            UserBinder userBinder = binderCache.get(binderId);
            if (userBinder == null) {
                userBinder = new UserBinder();
                userBinder.setId(binderId);
                userBinder.setObjectId(binderSdk.getSessionId());
            }
            final UserBinder finalBinder = userBinder;
            final boolean newEmpty = empty;

            // a new empty workflow binder also gets its workflow created once the settings are applied
            Runnable workflowCreate = () -> UserBindersInteractorImpl.this.createWorkflow(finalBinder, callback);

            // Both outcomes of the settings call take the same path, so a settings failure is only
            // logged and never reaches callback.
            applyDefaultNotificationSettings(userBinder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "applyDefaultNotificationSettings: success");
                    if (newEmpty) {
                        workflowCreate.run();
                    } else {
                        if (callback != null) callback.onSuccess(finalBinder);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}",
                            errorCode, errorMsg);
                    if (newEmpty) {
                        workflowCreate.run();
                    } else {
                        if (callback != null) callback.onSuccess(finalBinder);
                    }
                }
            });

        } else {
            if (callback != null) callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    // With no callback, the response is only logged.
    private static void handleActivateResponse(ResultCallback<Void> callback, ApiResponse resp, String requestId) {
        Log.d(TAG, "activateBinder, resp={}", resp);
        if (callback == null) return;

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    // With no callback, the join response is only logged; otherwise success reports null.
    private static void handleJoinResponse(ResultCallback<Void> callback, ApiResponse resp, String id) {
        Log.d(TAG, "joinBinder, resp={}", resp);
        if (callback == null) return;

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    // Only rows with a non-empty item_id count, and the first such row is reported, so a response
    // with several rows yields one binder. A response missing its data or boards reaches
    // onSuccess(null).
    private void handleQueryUserBindersResponse(final ResultCallback<UserBinder> callback, ApiResponse resp, String requestId) {
        Log.d(TAG, "queryUserBinders, resp={}", resp);

        if (!resp.isSuccess()) {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        ArrayList<UserBinder> binderList = new ArrayList<>();

        ResponseData respData = resp.getData();
        Collection<ResponseData> userBinders = respData != null ? respData.getList("boards") : null;
        if (userBinders == null) userBinders = Collections.emptyList();

        for (ResponseData boardObj : userBinders) {
            String itemId = boardObj.getString("item_id");

            if (!TextUtils.isEmpty(itemId)) {
                // Built from the SDK session id and the item id through the two-argument
                // constructor.
                UserBinder sdkIntBinder = new UserBinder(binderSdk.getSessionId(), itemId);
                binderList.add(sdkIntBinder);
            }
        }

        callback.onSuccess(!binderList.isEmpty() ? binderList.get(0) : null);
    }

    // Success reports the ids the server listed under boards, which may differ from the requested
    // ids; requestBinders only sets the list's starting capacity. A response without data reports
    // an empty list.
    private static void handleArchiveResponse(ResultCallback<List<String>> callback,
                                              List<String> requestBinders, ApiResponse resp, String id) {
        Log.d(TAG, "markBindersAsArchived(), response={}", resp);

        if (callback == null) return;

        if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());

        } else {
            final ResponseData respData = resp.getData();

            final List<String> successBinders = new ArrayList<>(requestBinders.size());
            // handle success
            if (respData != null) {
                Collection<String> archivedBinders = respData.getStringList("boards");
                successBinders.addAll(archivedBinders);
            }

            callback.onSuccess(successBinders);
        }
    }

    // Mirrors unsubscribeTimeline. The cache is always cleared; the id is passed to unregisterListener
    // and cleared only when set.
    public void unsubscribeWorkflowUpdates() {
        workflowCache.clear();

        if (!StringUtils.isEmpty(workflowSubscriptionId)) {
            binderSdk.unregisterListener(workflowSubscriptionId);
            workflowSubscriptionId = null;
        }
    }

    /** Joins the binder (no invite code), then answers with the user's binder of that id. */
    public void joinBinder(final String binderId, final ResultCallback<UserBinder> callback) {
        // The null invite code is put into the invite_code field as is. On success, the board id
        // is looked up with queryUserBinders, whose result goes straight to callback.
        joinBinder(binderId, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                queryUserBinders(binderId, callback);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                // Join errors go straight to callback, which is called without a null test here,
                // so callers must pass one.
                callback.onError2(errorCode, errorMsg);
            }
        });
    }

    /** Applies the user's default notification settings to the binder. */
    public void setNotificationSetting(UserBinder binder, ResultCallback<Void> callback) {
        applyDefaultNotificationSettings(binder, callback);
    }
}
