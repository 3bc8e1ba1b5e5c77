/*
 * Wraps the signed-in user's account operations around the SDK client in a lazily created
 * singleton. Each public operation builds a Request, usually with a random UUID as request id and
 * the session id as object id, sends it through SdkClient, and a static handler turns the
 * ApiResponse into onSuccess or onError2 on a ResultCallback. getInstance creates the object and,
 * once a session id exists, subscribes to user events and the user's tags and fetches the user
 * role. The event handler then updates the load and upgrade states, the tag cache and the role,
 * and tells the registered listeners. release undoes these subscriptions and drops the singleton;
 * initialize must run first for the SharedPreferences org-tag cache to be used.
 */
package app.interactor;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import app.binder2.MepCoreManager;
import app.model2.Board;
import app.model2.Entity;
import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.CurrentUser;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRole;
import app.network.SdkClient;
import app.workflow.ResponseCallback;
import app.workflow.ServiceLocator;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileInteractorImpl implements BoardFlowService  {
    private static final String TAG = "MyProfileInteractorImpl";
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built object.
     * release sets it back to null.
     */
    private static volatile BoardFlowService instance = null;
    /**
     * Both are set by initialize. Until then prefs is null, and toJson and cacheOrgTags skip the
     * SharedPreferences cache.
     */
    private static Application appContext;
    private static SharedPreferences prefs;
    /**
     * Taken from ServiceLocator once, in the constructor. The static helpers fetch their own
     * client on each call instead.
     */
    private final SdkClient sdk;

    /**
     * getCurrentUser rebuilds this whenever its user id no longer matches the SDK's session id, so
     * a session change yields a new object.
     */
    private CurrentUser currentUser;
    /**
     * Guarded by this. The add, remove and release methods are synchronized, and each notify loop
     * holds the same lock.
     */
    private List<FlowStateListener> userListeners;
    /**
     * These are ArraySets, so registering the same listener twice keeps one entry. Unlike
     * userListeners, they are not guarded by a lock.
     */
    private Set<FlowListener> tagListeners = new ArraySet<>();
    private Set<FlowCallback> userRoleListeners = new ArraySet<>();
    /**
     * Request ids from subscribeUser calls. unsubscribeUser sends an UNSUBSCRIBE_USER for each id
     * and then clears the list.
     */
    private List<String> subscriptionIds;

    /**
     * Null until the GET_USER_ROLE response arrives or getFlowSettings builds a default. release
     * resets it to null.
     */
    private UserRole userRole;
    /**
     * Null until the first USER_LOADING event. getFlowStatus returns it as it is.
     */
    private FlowLoadState loadState;
    /**
     * release2 sets this before subscribing, and unsubscribeUser clears it, so the subscription is
     * made once per subscribe and unsubscribe cycle.
     */
    private boolean subscribed;
    /**
     * Tag cache keyed by MxTag.getKey(). As a LinkedHashMap, it lets getFlows return the tags in
     * the order they were first put.
     */
    private final HashMap<String, MxTag> tagsByKey;
    /**
     * The id the tags listener is registered under. cancelTagsRequest unregisters it and sets this
     * to null.
     */
    private String tagsRequestId;
    /**
     * Callbacks that the next SUBCRIBE_ORG_CHANGED event completes with onSuccess(null); the list
     * is emptied afterwards.
     */
    private List<ResultCallback<Void>> pendingCallbacks = new ArrayList<>();

    /**
     * The default group loaded by loadFlowDetail. getFlowId falls back to its id when the SDK has
     * no session id. It is set to null when that load fails.
     */
    private Group2 mockOrg;

    /**
     * One request id per meet key. loadFlowSettings reuses it, and removeFlow uses it to
     * unsubscribe and unregister.
     */
    private Map<String, String/* requestId */> meetRoomRequestIds;
    /**
     * Starts at NONE. The USER_UPGRADING and USER_UPGRADE_COMPLETE events change it, and
     * getLoadState returns it.
     */
    private FlowUpgradeState upgradeState = FlowUpgradeState.NONE;

    /**
     * Null until the response to observeFlowState arrives. While it is null, getBookmarkValue
     * reports true.
     */
    @Nullable
    private Boolean aiServerDeployed = null;

    /**
     * The app-wide handler of meet flows (type 60) that no cached meet view takes; null until the
     * host sets one.
     */
    private NavigationCallback navigationCallback;

    /**
     * Private, so only getInstance constructs this class. The lists and maps are made here; the
     * listener sets and pending callbacks are made at their declarations.
     */
    private MyProfileInteractorImpl() {
        sdk = ServiceLocator.getSdkClient();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", sdk.getSessionId());

        userListeners = new ArrayList<>();
        subscriptionIds = new ArrayList<>();
        tagsByKey = new LinkedHashMap<>();

        meetRoomRequestIds = new HashMap<>();
    }

    /**
     * Stores the Application and opens the private SharedPreferences file mock_org_cache, which
     * keeps the org tags JSON under the key tags. Call this before toJson or loadFlowDetail need
     * that cache.
     */
    public static void initialize(Application application) {
        MyProfileInteractorImpl.appContext = application;
        MyProfileInteractorImpl.prefs = appContext.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking. The unsynchronized read is the fast path, and the second read under
     * the class lock stops two threads from each building an instance.
     */
    public static BoardFlowService getInstance() {
        BoardFlowService result = instance;
        if (result == null) {
            synchronized (MyProfileInteractorImpl.class) {
                result = instance;
                if (result == null) {
                    result = new MyProfileInteractorImpl();
                    instance = result;
                }
            }
        }
        // Runs on every call, not only on creation, so a session id that appears later is
        // subscribed on the next call. A first call with an empty session id only logs a warning;
        // a call after sign-in sends the subscriptions.
        result.release2();
        return result;
    }

    /**
     * Registers the user-event listener under a fresh UUID before the request goes out, so
     * responses for that id already have a handler. The listener's onError sends each response to
     * handleUserUpdatedEvent; its onFailure only logs.
     */
    private void subscribeUser() {
        Request req = new Request("SUBSCRIBE_USER");
        String requestId = UUID.randomUUID().toString();
        sdk.registerListener(requestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(@NonNull ApiResponse response, String requestId) {
                handleUserUpdatedEvent(response);
            }

            @Override
            public void onFailure(@NonNull ApiResponse response, String requestId) {
                Log.d(TAG, "subscribeUser response={}", response);
            }
        });
        req.setRequestId(requestId);
        req.put("silent", true);
        req.setObjectId(sdk.getSessionId());
        Log.d(TAG, "subscribe(), req={}", req);
        // The request, carrying the subscription id, is handed to sdk.cancelRequest. The id is
        // then kept so that unsubscribeUser can send UNSUBSCRIBE_USER for it and unregister its
        // listener.
        sdk.cancelRequest(req);

        subscriptionIds.add(requestId);
    }

    private void unsubscribeUser() {
        Log.d(TAG, "unsubscribe");
        // The flag is cleared first, so the next release2 call with a session id subscribes again.
        subscribed = false;

        // Each stored id gets an UNSUBSCRIBE_USER request with no callback, and its listener is
        // unregistered. Empty ids are skipped. The list is emptied afterwards, so calling this
        // twice sends nothing the second time.
        for (String requestId : subscriptionIds) {
            if (!TextUtils.isEmpty(requestId)) {
                Request req = new Request("UNSUBSCRIBE_USER");
                req.setRequestId(requestId);
                sdk.sendRequest(req, null);
                sdk.unregisterListener(requestId);
            }
        }
        subscriptionIds.clear();
    }

    /**
     * Handles events pushed on the user subscription. A null response is logged. A response that
     * is not a success, or has no data or no event list, is ignored. Each entry of the event list
     * is dispatched by its name, in order, so one response can trigger several branches.
     */
    private void handleUserUpdatedEvent(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
        } else if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> publishes = data.getList("event");
                if (publishes != null) {
                    for (ResponseData pub : publishes) {
                        String type = pub.getString("name");
                        if ("EMAIL_VERIFY_CHANGED".equals(type)) {
                            // Listeners hear about the change only when is_verified is true; an
                            // event with false is dropped.
                            if (pub.getBoolean("is_verified")) {
                                notifyEmailVerified();
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(type)) {
                            notifyUserLocalUpdated();
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(type)) {
                            // Listeners hear onMembersChanged only when is_successed is true, but
                            // the pending callbacks below are completed in either case.
                            if (pub.getBoolean("is_successed")) {
                                synchronized (this) {
                                    for (FlowStateListener listener : userListeners) {
                                        listener.onMembersChanged();
                                    }
                                }
                            }
                            // Each non-null pending callback gets onSuccess(null), even when
                            // is_successed was false. The list is then cleared so each callback
                            // runs once. Unlike the listener loop above, this loop does not hold
                            // the lock.
                            if (this.pendingCallbacks.size() > 0) {
                                for (ResultCallback<Void> callback : this.pendingCallbacks) {
                                    if (callback != null)  {
                                        callback.onSuccess(null);
                                    }
                                }
                                this.pendingCallbacks.clear();
                            }
                        } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(type)) {
                            // Resubscribes the personal meet room. The old subscription for its
                            // key is removed first, so loadFlowSettings makes a fresh request id.
                            // The new board reaches the state listeners through setFlowSettings.
                            // Nothing happens when there is no personal_room config value.
                            UserBinder userBinder = getFlowType();
                            if (userBinder != null) {
                                removeFlow(userBinder.getMeetSessionKey());
                                loadFlowSettings(userBinder.getMeetSessionKey(), new ResultCallback<Board>() {
                                    @Override
                                    public void onSuccess(Board board) {
                                        setFlowSettings(board);
                                    }

                                    @Override
                                    public void onError2(int errorCode, String message) {
                                        Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errorCode, message);
                                    }
                                });
                            }
                        } else if ("USER_UPGRADING".equals(type)) {
                            notifyUserUpgrading();
                        } else if ("USER_UPGRADE_COMPLETE".equals(type)) {
                            // The group is reinitialised with the current org id before listeners
                            // hear that the upgrade finished. Calling getInstance here also runs
                            // release2.
                            MepCoreManager.getInstance().getSessionManager().initGroup(getInstance().getFlowId());
                            notifyUpgradeCompleted();
                        } else if ("ORG_UPTODATE".equals(type)) {
                            notifyOrgUpToDate();
                        } else if ("USER_ROLE_UPDATED".equals(type)) {
                            // The role is fetched again only if one was already loaded.
                            // retrieveUserRole answers later, so the role callbacks receive the
                            // role held now, which may be null.
                            if (userRole != null) {
                                retrieveUserRole();
                            }
                            for (FlowCallback callback : userRoleListeners) {
                                callback.onAlert(userRole);
                            }
                        } else if ("USER_LOADING".equals(type)) {
                            // Listeners are told first, then MepCoreManager is shut down.
                            // USER_LOAD_COMPLETE does the reverse: it fetches the role and tags,
                            // reconnects, and notifies last.
                            notifyUserLoading();
                            MepCoreManager.getInstance().shutdown();
                        } else if ("USER_LOAD_COMPLETE".equals(type)) {
                            // retrieveTags replaces the tags listener, so the tag cache is filled
                            // again from a new subscription.
                            retrieveUserRole();
                            retrieveTags();
                            MepCoreManager.getInstance().reconnect();
                            notifyUserLoadCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the current user's role under a fresh request id. The answer is handled by
     * handleUserRoleResponse.
     */
    private void retrieveUserRole() {
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("GET_USER_ROLE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getSessionId());
        Log.d(TAG, "retrieve user role: req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUserRoleResponse(response, id));
    }

    /**
     * On a success with data, replaces userRole with the parsed role, passing in whether the
     * current user is internal. A failed response leaves the old role in place and is only logged.
     */
    private void handleUserRoleResponse(@NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "retrieve user role: response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                User user = getCurrentUser();
                boolean isAppleSignedIn = user != null && user.isInternalUser();
                userRole = UserRole.fromJson(data, isAppleSignedIn);
                Log.d(TAG, "retrieve user role, " + userRole);
            }
        } else {
            Log.i(TAG, "retrieve user role failed!");
        }
    }

    /**
     * Keeps only one tags listener: any earlier one is unregistered before a new id is made. The
     * request is marked silent and subscribed, and asks for the tags property of the session's
     * object.
     */
    private void retrieveTags() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            cancelTagsRequest();
        }
        Request req = new Request("RETRIEVE_LIST");
        this.tagsRequestId = UUID.randomUUID().toString();
        req.setRequestId(tagsRequestId);
        req.setObjectId(sdk.getSessionId());
        req.put("silent", true);
        req.put("property", "tags");
        req.setSubscribe(true);
        Log.d(TAG, "retrieveTags: req={}", req);
        // A successful response that reaches onFailure carries the whole list (onTagsRetrieved). A
        // successful one that reaches onError carries changes (onTagsUpdated). Failures reaching
        // onError are logged; failures reaching onFailure are dropped.
        sdk.registerListener(tagsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onFailure(@NonNull ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    onTagsRetrieved(response.getData());
                }
            }

            @Override
            public void onError(@NonNull ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    onTagsUpdated(response.getData());
                } else {
                    Log.e(TAG, "retrieveTags: response={}", response);
                }
            }
        });
        // The built request is handed to sdk.cancelRequest only after the listener is in place.
        sdk.cancelRequest(req);
    }

    /**
     * Passes the id to unregisterListener and clears the field, so a second call does nothing.
     */
    private void cancelTagsRequest() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            sdk.unregisterListener(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Merges a full tag list into the cache and skips entries with an empty id. A tag already
     * cached under the same key is replaced only if the new updated time is later: with a cached
     * time of 100, a new time of 100 keeps the cached tag and 150 replaces it. Tags missing from
     * the list stay cached.
     */
    private void onTagsRetrieved(@Nullable ResponseData data) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "onTagsRetrieved: data={}", data);
        List<ResponseData> tags = data.getList("tags");
        if (tags == null) {
            return;
        }
        for (ResponseData tag : tags) {
            String id = tag.getString("id");
            if (!TextUtils.isEmpty(id)) {
                MxTag mxTag = new MxTag();
                mxTag.setId(id);
                mxTag.setObjectId(sdk.getSessionId());
                String key = mxTag.getKey();
                if (this.tagsByKey.containsKey(key)) {
                    MxTag cachedTag = this.tagsByKey.get(key);
                    long cachedTime = (cachedTag == null) ? 0L : cachedTag.getUpdatedTime();
                    if (mxTag.getUpdatedTime() <= cachedTime) {
                        // no need to update iff <retrievedTime> less than or equal to <cachedTime>
                        continue;
                    }
                }

                this.tagsByKey.put(key, mxTag);
            }
        }
    }

    /**
     * Applies a change list. DELETE removes the cached tag found by id and tells each tag
     * listener. ADD makes a tag only when none has that id, then runs the same time check as
     * onTagsRetrieved before caching and announcing it. UPDATE only tells the listeners and leaves
     * the cached tag as it was. Empty ids and unknown operations are skipped.
     */
    private void onTagsUpdated(@Nullable ResponseData data) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "onTagsUpdated: data={}", data);
        List<ResponseData> tags = data.getList("tags");
        for (ResponseData tag : tags) {
            String id = tag.getString("id");
            String changeType = tag.getString("operation");
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            MxTag mxTag = findTagById(id);
            if ("DELETE".equals(changeType)) {
                if (mxTag != null) {
                    this.tagsByKey.remove(mxTag.getKey());

                    for (FlowListener listener : this.tagListeners) {
                        listener.onFlowRemoved(mxTag);
                    }
                }
            } else if ("ADD".equals(changeType)) {
                // An id that is already cached turns ADD into a no-op, so a repeated ADD does not
                // announce the tag twice.
                if (mxTag != null) {
                    continue;
                }
                mxTag = new MxTag();
                
                mxTag.setObjectId(sdk.getSessionId());
                mxTag.setId(id);
                String key = mxTag.getKey();
                if (this.tagsByKey.containsKey(key)) {
                    MxTag cachedTag = this.tagsByKey.get(key);
                    long cachedTime = (cachedTag == null) ? 0L : cachedTag.getUpdatedTime();
                    if (mxTag.getUpdatedTime() <= cachedTime) {
                        // no need to update iff <retrievedTime> less than or equal to <cachedTime>
                        continue;
                    }
                }

                this.tagsByKey.put(key, mxTag);

                for (FlowListener listener : this.tagListeners) {
                    listener.onFlowAdded(mxTag);
                }
            } else if ("UPDATE".equals(changeType)) {
                if (mxTag == null) {
                    continue;
                }
                Log.d(TAG, "Tag update and current decice tag "+"key is "+mxTag.getKey()+"tag value is " + mxTag.getValue());
                for (FlowListener listener : this.tagListeners) {
                    listener.onFlowChanged(mxTag);
                }
            }
        }
    }

    /**
     * A linear scan over the cached tags, because the map is keyed by key rather than by id. An
     * empty id returns null without scanning.
     */
    private MxTag findTagById(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (MxTag tag : tagsByKey.values()) {
                if (tag.getId().equals(id)) {
                    return tag;
                }
            }
        }
        return null;
    }
    
    /**
     * Calls each state listener while holding the lock on this, the lock that addFlowStateListener
     * and removeFlowStateListener also take, so registration from another thread waits until the
     * loop ends. EMAIL_VERIFY_CHANGED arrives here as onFlowDeleted.
     */
    private void notifyEmailVerified() {
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onFlowDeleted();
            }
        }
    }

    /**
     * Passes ORG_UPTODATE on as onFlowCanceled to each state listener.
     */
    private void notifyOrgUpToDate() {
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onFlowCanceled();
            }
        }
    }

    /**
     * Passes USER_LOCAL_UPDATED on as onFlowUpdated to each state listener.
     */
    private void notifyUserLocalUpdated() {
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onFlowUpdated();
            }
        }
    }

    /**
     * Passes USER_UPGRADE_COMPLETE on as onCompleted.
     */
    private void notifyUpgradeCompleted() {
        // The state is set before listeners run, so a listener calling getLoadState sees
        // UPGRADE_COMPLETED.
        upgradeState = FlowUpgradeState.UPGRADE_COMPLETED;
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onCompleted();
            }
        }
    }

    /**
     * Passes USER_UPGRADING on as onFlowStarted.
     */
    private void notifyUserUpgrading() {
        // The state is set before listeners run, so getLoadState already returns UPGRADING inside
        // the callback.
        upgradeState = FlowUpgradeState.UPGRADING;
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onFlowStarted();
            }
        }
    }

    /**
     * Passes USER_LOADING on as onStepsChanged.
     */
    private void notifyUserLoading() {
        Log.d(TAG, "notifyUserLoading: ");
        // The state is set before notifying, so getFlowStatus returns LOADING inside listener
        // callbacks.
        loadState = FlowLoadState.LOADING;
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onStepsChanged();
            }
        }
    }

    /**
     * Passes USER_LOAD_COMPLETE on as onFlowLoaded.
     */
    private void notifyUserLoadCompleted() {
        Log.d(TAG, "notifyUserLoadCompleted: ");
        // The state is set before notifying, so getFlowStatus returns LOAD_COMPLETE inside listener
        // callbacks.
        loadState = FlowLoadState.LOAD_COMPLETE;
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onFlowLoaded();
            }
        }
    }

    /**
     * Static, so it needs neither an instance nor a session. Sends ANONYMOUS_QUERY_GROUP_BY_TOKEN
     * with the token and, when one is given, the domain. A missing SDK client throws
     * IllegalStateException at once instead of reporting through the callback.
     */
    public static void decodeInvitationToken(@Nullable String domain, @NonNull String token,
                                             @Nullable ResultCallback<GroupMember> callback) {
        SdkClient sdk = ServiceLocator.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("decodeInvitationToken The SDK must not be null");
        }
        Request req = new Request("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.put("domain", domain);
        }
        req.put("token", token);
        Log.d(TAG, "decodeInvitationToken: req={}", req);
        sdk.sendRequest(req, (response, id) -> handleDecodeInvitationResponse(callback, response, id));
    }

    /**
     * A success with data yields a GroupMember built from group_id and group_user_id; a success
     * without data yields null. A failure passes the response's code and message to onError2. A
     * null callback hears nothing.
     */
    private static void handleDecodeInvitationResponse(@Nullable ResultCallback<GroupMember> callback,
                                                       @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "decodeInvitationToken: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            GroupMember joinInfo = null;
            ResponseData data = response.getData();
            if (data != null) {
                String orgId = data.getString("group_id");
                String groupId = data.getString("group_user_id");
                joinInfo = new GroupMember(orgId, groupId);
            }
            if (callback != null) {
                callback.onSuccess(joinInfo);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * An empty payload fails with 400 before any request is sent. Otherwise CREATE_JWT carries the
     * expiry and the payload for the session's object.
     */
    public static void createJwt(long expire, @NonNull String payload,
                                 @Nullable final ResultCallback<String> callback) {
        SdkClient sdk = ServiceLocator.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("createJWT The SDK must not be null");
        }
        if (TextUtils.isEmpty(payload)) {
            if (callback != null) {
                callback.onError2(400, "invalid payload");
            }
            return;
        }
        Request req = new Request("CREATE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("expire", expire);
        req.put("payload", payload);
        sdk.sendRequest(req, (response, id) -> handleCreateJwtResponse(callback, response, id));
    }

    /**
     * Passes on the token field of the data, or null when there is no data.
     */
    private static void handleCreateJwtResponse(@Nullable ResultCallback<String> callback,
                                                @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String jwt = null;
            ResponseData data = response.getData();
            if (data != null) {
                jwt = data.getString("token");
            }
            if (callback != null) {
                callback.onSuccess(jwt);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends the whole list in one USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE request. The list is not
     * checked, so a null or empty list is sent as it is.
     */
    public static void clearUserBoardUnreadBadges(List<String> userBoardIds, @Nullable ResultCallback<Void> callback) {
        SdkClient sdk = ServiceLocator.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Request req = new Request("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("userboard_ids", userBoardIds);
        sdk.sendRequest(req, (response, id) -> handleClearUnreadBadgesResponse(callback, response, id));
    }

    /**
     * Shared by the Void handlers in this class: SUCCESS gives onSuccess(null), any other status
     * gives onError2 with the server's code and message, and a null callback is skipped.
     */
    private static void handleClearUnreadBadgesResponse(@Nullable ResultCallback<Void> callback,
                                                        @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * If asked before the server's role arrives, builds a default role from null data.
     * handleUserRoleResponse replaces it later, and release clears it.
     */
    @Override
    public UserRole getFlowSettings() {
        if (userRole == null) {
            userRole = UserRole.fromJson(null, getCurrentUser().isInternalUser());
        }
        return userRole;
    }

    /**
     * Only passes the board, which may be null, to the state listeners under the lock. Nothing is
     * stored.
     */
    @Override
    public void setFlowSettings(@Nullable Board board) {
        synchronized (this) {
            for (FlowStateListener listener : userListeners) {
                listener.onBoardChanged(board);
            }
        }
    }

    /**
     * UPDATE_ME_UPDATE_INITIALS carries only the non-empty fields, with initialsUrl sent as
     * initials_text. If both are empty, the request carries neither field but is still sent.
     */
    @Override
    public void setFlowMember(String initials, String initialsUrl, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        if (!TextUtils.isEmpty(initials)) {
            req.put("initials", initials);
        }
        if (!TextUtils.isEmpty(initialsUrl)) {
            req.put("initials_text", initialsUrl);
        }
        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateInitialsResponse(callback, response, id));
    }

    private static void handleUpdateInitialsResponse(@Nullable ResultCallback<Void> callback,
                                                     @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * UPDATE_ME carries only the given fields. name is skipped when it is empty; the other fields
     * are skipped only when they are null, so an empty string is sent for them.
     */
    @Override
    public void updateFlow(@Nullable String name, @Nullable String first, @Nullable String last, @Nullable String title,
                                @Nullable String phoneNumber, @Nullable String extension,
                                @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        if (!TextUtils.isEmpty(name)) {
            req.put("name", name);
        }
        if (first != null) {
            req.put("first_name", first);
        }
        if (last != null) {
            req.put("last_name", last);
        }
        if (title != null) {
            req.put("title", title);
        }
        if (phoneNumber != null) {
            req.put("phone_number", phoneNumber);
        }
        if (extension != null) {
            req.put("extension_phone_number", extension);
        }
        Log.d(TAG, "updateUserInfo_2(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateUserInfoResponse(callback, response, id));
    }

    private static void handleUpdateUserInfoResponse(@Nullable ResultCallback<Void> callback,
                                                     @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Read from the locally held CurrentUser, as are the getters that follow; no request is made.
     */
    @Override
    public boolean isBookmarked() {
        return getCurrentUser().hasInitials();
    }

    @Override
    public String getFlowTitle() {
        return getCurrentUser().getInitialsText();
    }

    @Override
    public void updateFlowDetails(@NonNull String avatarPath, @NonNull String avatarMediumPath,
                                  @NonNull String avatarHighPath, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("thumbnail_path", avatarPath);
        req.put("thumbnail2x_path", avatarMediumPath);
        req.put("thumbnail4x_path", avatarHighPath);
        Log.d(TAG, "updateUserProfilePicture(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateProfilePictureResponse(callback, response, id));
    }

    private static void handleUpdateProfilePictureResponse(@Nullable ResultCallback<Void> callback,
                                                           @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Compares the cached user's id with the SDK session id on each call. On the first call or a
     * mismatch, creates a new CurrentUser bound to the session id, so data read into the old
     * object does not carry over.
     */
    @Override
    public CurrentUser getCurrentUser() {
        if (currentUser == null || !Objects.equals(currentUser.getUserId(), sdk.getSessionId())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            currentUser = new CurrentUser();
            currentUser.setObjectId(sdk.getSessionId());
        }
        return currentUser;
    }

    /**
     * Fetches the initials property of the cached user with force_refresh. It does not call
     * getCurrentUser, so before any getCurrentUser call it only logs a warning and the callback
     * never runs. ResponseCallback is given the property name and the callback; the override only
     * adds a log line once the response is finished.
     */
    @Override
    public void addActivityListener(@NonNull final Entity.Callback callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
        } else {
            Request req = new Request("RETRIEVE_PROPERTY");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(currentUser.getObjectId());
            req.setItemId(currentUser.getId());
            req.put("properties", Arrays.asList(new String[]{"initials"}));
            req.put("force_refresh", true);
            sdk.sendRequest(req, new ResponseCallback("initials", callback) {
                @Override
                public void onError(@NonNull ApiResponse response, String requestId) {
                    super.onError(response, requestId);
                    if (response.isFinished()) {
                        Log.d(TAG, "downloadUserInitials: completed");
                    }
                }
            });
        }
    }

    /**
     * Works like addActivityListener, but fetches the signature property instead of initials.
     */
    @Override
    public void removeActivityListener(Entity.Callback callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
        } else {
            Request req = new Request("RETRIEVE_PROPERTY");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(currentUser.getObjectId());
            req.setItemId(currentUser.getId());
            req.put("properties", Arrays.asList(new String[]{"signature"}));
            req.put("force_refresh", true);
            sdk.sendRequest(req, new ResponseCallback("signature", callback) {
                @Override
                public void onError(@NonNull ApiResponse response, String requestId) {
                    super.onError(response, requestId);
                    if (response.isFinished()) {
                        Log.d(TAG, "downloadUserSignature: completed");
                    }
                }
            });
        }
    }

    /**
     * Like the getters after it, reads a CurrentUser field locally: hasSignature here, then
     * getSignatureStyle and getLegalName.
     */
    @Override
    public boolean isDeleted() {
        return getCurrentUser().hasSignature();
    }

    @Override
    public int getUnreadCount() {
        return getCurrentUser().getSignatureStyle();
    }

    @Override
    public String getBoardId() {
        return getCurrentUser().getLegalName();
    }

    /**
     * Sends UPDATE_ME_CLEAR_INITIALS for the session's object; the request has no other fields.
     */
    @Override
    public void clearUserInitials(@Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        Log.d(TAG, "clearUserInitials(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleClearInitialsResponse(callback, response, id));
    }

    private static void handleClearInitialsResponse(@Nullable ResultCallback<Void> callback,
                                                    @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public String getFlowDescription() {
        return getCurrentUser().getSignature();
    }

    @Override
    public String getFlowOwnerId() {
        return getCurrentUser().getOrgName();
    }

    /**
     * An empty path returns after a warning, without calling the callback. Otherwise the path and
     * the style go in one UPDATE_ME_UPDATE_SIGNATURE request.
     */
    @Override
    public void setFlowPriority(@NonNull String filePath, int style, @Nullable ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }
        Request req = new Request("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("signature", filePath);
        req.put("signature_style", style);
        Log.d(TAG, "updateUserSignature(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateSignatureResponse(callback, response, id));
    }

    private static void handleUpdateSignatureResponse(@Nullable ResultCallback<Void> callback,
                                                      @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Public but not part of the interface. clearUserSignature calls it without a callback.
     */
    public void deleteSignature(@Nullable ResultCallback<Void> callback) {
        Request req = new Request("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        Log.d(TAG, "deleteSignature(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleDeleteSignatureResponse(callback, response, id));
    }

    private static void handleDeleteSignatureResponse(@Nullable ResultCallback<Void> callback,
                                                      @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends two requests in a row: USER_DELETE_SINGATURE without a callback, then
     * UPDATE_ME_CLEAR_SIGNATURE. They are not chained, so the callback reports only the second
     * request, whatever becomes of the first.
     */
    @Override
    public void clearUserSignature(@Nullable ResultCallback<Void> callback) {
        deleteSignature(null);
        Request req = new Request("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        Log.d(TAG, "clearUserSignature(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleClearSignatureResponse(callback, response, id));
    }

    private static void handleClearSignatureResponse(@Nullable ResultCallback<Void> callback,
                                                     @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends UPDATE_ACTION_ITEM stamped with the device clock in milliseconds. The response is only
     * logged, and there is no callback.
     */
    @Override
    public void clearCache() {
        Request req = new Request("UPDATE_ACTION_ITEM");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("action_accessed_time", System.currentTimeMillis());
        req.setObjectId(sdk.getSessionId());
        Log.d(TAG, "updateActionAccessTime: req={}", req);
        sdk.sendRequest(req, (response, id) -> logUpdateActionTimeResponse(response, id));
    }

    private static void logUpdateActionTimeResponse(@NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "updateActionAccessTime: response={}", response);
    }

    /**
     * UPDATE_ME carries only the timezone field, and it is sent even when that field is null or
     * empty.
     */
    @Override
    public void setFlowName(String timeZone, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("timezone", timeZone);
        Log.d(TAG, "updateUserTimeZone(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateTimeZoneResponse(callback, response, id));
    }

    private static void handleUpdateTimeZoneResponse(@Nullable ResultCallback<Void> callback,
                                                     @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Loads the default group through the session manager. On success the group is kept for
     * getFlowId and its group tags are written to the prefs cache before the callback runs. On
     * failure the kept group is dropped.
     */
    @Override
    public void loadFlowDetail(String id, @Nullable final ResultCallback<Group2> callback) {
        if (sdk == null) {
            throw new IllegalStateException("fetchMockOrgId The SDK must not be null");
        }
        MepCoreManager.getInstance().getSessionManager().retrieveDefaultGroup(new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 org) {
                mockOrg = org;
                cacheOrgTags(mockOrg.getGroupTags());
                if (callback != null) {
                    callback.onSuccess(mockOrg);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                mockOrg = null;
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * Uses the kept default group only when the SDK has no session id. Otherwise, or when no group
     * was loaded, returns the user's group id, which callers check for emptiness.
     */
    @Override
    public String getFlowId() {
        CurrentUser user = getCurrentUser();
        if (sdk != null && TextUtils.isEmpty(sdk.getSessionId()) && mockOrg != null) {
            Log.w(TAG, "getOrgId: use mocked orgId!");
            return mockOrg.getId();
        }
        return user.getGroupId();
    }

    /**
     * Asks the SDK whether the org has org_has_board_owner_delegate, passing an empty second
     * argument. Without an org id the answer is false and no check is made.
     */
    @Override
    public boolean isReadOnly() {
        String orgId = getFlowId();
        if (!TextUtils.isEmpty(orgId)) {
            return sdk.checkCredentials(orgId, "", "org_has_board_owner_delegate");
        } else {
            return false;
        }
    }

    /**
     * GET_ANOYMOUS_USER is sent without an object id.
     */
    @Override
    public void getFlowLink(@Nullable ResultCallback<String> callback) {
        Request req = new Request("GET_ANOYMOUS_USER");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d(TAG, "getAnonymousUser: req={}", req);
        sdk.sendRequest(req, (response, id) -> handleAnonymousUserResponse(callback, response, id));
    }

    /**
     * A success without data calls nothing, so in that case the caller's callback never completes.
     */
    private static void handleAnonymousUserResponse(@Nullable ResultCallback<String> callback, @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "getAnonymousUser: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                String anonymousUserId = data.getString("user_id");
                if (callback != null) {
                    callback.onSuccess(anonymousUserId);
                }
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public FlowUpgradeState getLoadState() {
        return upgradeState;
    }

    /**
     * Writes the hide_flow_welcome_page tag as "true" or "false": it is created when not cached
     * and updated otherwise. No callback is passed, and this method does not change the cache
     * itself.
     */
    @Override
    public void setUpdating(boolean hide) {
        Log.d(TAG, "hideFlowWelcomePage: hide={}", hide);
        MxTag tag = getFlowById("hide_flow_welcome_page");
        Log.d(TAG, "hideFlowWelcomePage: tag={}", tag);        
        String newValue = Boolean.valueOf(hide).toString();
        Log.d(TAG, "hideFlowWelcomePage: new value={}", newValue);
        if (tag == null) {            
            moveFlow("hide_flow_welcome_page", newValue, null);
        } else {
            moveFlowTo(tag, newValue, null);
        }
    }

    /**
     * Reads the cached hide_flow_welcome_page tag. "true" gives false; "false", any other text, an
     * empty value or a missing tag give true.
     */
    @Override
    public boolean isSubscribed() {
        MxTag tag = getFlowById("hide_flow_welcome_page");
        Log.d(TAG, "shouldShowFlowWelcomePage: tag={}", tag);
        if (tag != null) {
            String value = tag.getValue();
            if (!TextUtils.isEmpty(value)) {
                return !Boolean.parseBoolean(value);
            }
        }
        return true;
    }

    /**
     * Builds a link from the personal room's meet url: the part before its last slash is kept and
     * /room/<org alias>/<member alias> is appended. For url a/b/c with aliases o and m, the result
     * is a/b/room/o/m. If either alias is empty, the meet url is returned unchanged; with no
     * personal room, the result is an empty string.
     */
    @Override
    public String getFlowName() {
        String url = "";
        UserBinder userBinder = getFlowType();
        if (userBinder != null) {
            url = userBinder.getMeetUrl();
        }
        if (!TextUtils.isEmpty(url)) {
            String orgAlias = getOrgAlias();
            String orgUserAlias = getOrgMemberAlias();
            String selfAlias = url.substring(0, url.lastIndexOf("/"));
            if (!TextUtils.isEmpty(orgAlias) && !TextUtils.isEmpty(orgUserAlias)) {
                url = String.format("%s/room/%s/%s", selfAlias, orgAlias, orgUserAlias);
            }
        }
        return url;
    }

    /**
     * With a session id, reads org_tags from the SDK config and saves it to the prefs cache.
     * Without one, reads the last cached text instead. Empty or unparseable JSON, or prefs that
     * were never set, give null.
     */
    @Override
    public JSONObject toJson() {
        String sessionId;
        String json = null;
        String orgId = sdk.getSessionId();
        if (!TextUtils.isEmpty(orgId)) {
            sessionId = orgId;
            json = sdk.getConfigValue(sessionId, "", "org_tags");
            cacheOrgTags(json);
        } else {
            if (MyProfileInteractorImpl.prefs != null) {
                String tags = prefs.getString("tags", null);
                json = tags;
                Log.i(TAG, "getOrgTags: use cache");
            }
        }
        Log.d(TAG, "getOrgTags(), json={}", json);
        try {
            if (!TextUtils.isEmpty(json)) {
                return new JSONObject(json);
            }
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        return null;
    }

    /**
     * Writes only text that is non-null and differs from the cached value, so reading the same
     * tags again causes no write. apply stores it in the background.
     */
    private void cacheOrgTags(String tags) {
        if (MyProfileInteractorImpl.prefs != null) {
            String cachedTags = prefs.getString("tags", null);
            if (tags != null && !tags.equals(cachedTags)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("tags", tags);
                editor.apply();
            }
        }
    }

    /**
     * Reads isOwner of the local user.
     */
    @Override
    public boolean isLoaded() {
        return getCurrentUser().isOwner();
    }

    /**
     * type must be a decimal integer string, because Integer.valueOf parses it into the sequence
     * field; other text throws NumberFormatException. Without an org id, only a warning is logged
     * and the callback never runs.
     */
    @Override
    public void getFlowThumbnail(@NonNull String type, @Nullable ResultCallback<String> callback) {
        String orgId = getFlowId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgResource: not an org user!");
        } else {
            Request req = new Request("DOWNLOAD_RESOURCE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(orgId);
            req.put("sequence", Integer.valueOf(type));
            Log.d(TAG, "getOrgResource: req={}", req);
            sdk.sendRequest(req, (response, id) -> handleOrgResourceResponse(callback, response, id));
        }
    }

    /**
     * A success passes on properties.resource. A success without data or without properties calls
     * nothing.
     */
    private static void handleOrgResourceResponse(@Nullable ResultCallback<String> callback,
                                                  @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "getOrgResource: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (response.getData() != null && response.getData().getObject("properties") != null) {
                if (callback != null) {
                    callback.onSuccess(response.getData().getObject("properties").getString("resource"));
                }
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * An empty url completes at once with onSuccess(null), and nothing is sent.
     */
    @Override
    public void fetchFlowUrl(String url, @Nullable ResultCallback<String> callback) {
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            Request req = new Request("READ_APP_RESOURCE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(sdk.getSessionId());
            req.put("url", url);
            Log.d(TAG, "readAppResource: req={}", req);
            sdk.sendRequest(req, (response, id) -> handleReadAppResourceResponse(callback, response, id));
        }
    }

    /**
     * Passes on properties.file_path, or null when the data or the properties are missing.
     */
    private static void handleReadAppResourceResponse(@Nullable ResultCallback<String> callback, @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String filePath = null;
            ResponseData data = response.getData();
            if (data != null) {
                ResponseData properties = data.getObject("properties");
                if (properties != null) {
                    filePath = properties.getString("file_path");
                }
            }
            if (callback != null) {
                callback.onSuccess(filePath);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Returns 0 right away; the result arrives only through the callback. syncFlow and countFlows
     * differ only in the request type they send.
     */
    @Override
    public int syncFlow(@Nullable ResultCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(requestId);
        Log.d(TAG, "logout(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleLogoutWithNotificationResponse(callback, response, id));
        return 0;
    }

    private static void handleLogoutWithNotificationResponse(@Nullable ResultCallback<Void> callback,
                                                             @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "logout(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends LOGOUT and otherwise behaves like syncFlow.
     */
    @Override
    public int countFlows(@Nullable ResultCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("LOGOUT");
        req.setRequestId(requestId);
        Log.d(TAG, "logout(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleLogoutResponse(callback, response, id));
        return 0;
    }

    private static void handleLogoutResponse(@Nullable ResultCallback<Void> callback,
                                             @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "logout(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Built fresh on each call from the session's personal_room config value. A missing or empty
     * value gives null, so callers must check for it.
     */
    @Override
    public UserBinder getFlowType() {
        String personalRoom = sdk.getConfigValue(
                sdk.getSessionId(),
                "",
                "personal_room");
        UserBinder userBinder = null;
        if (!TextUtils.isEmpty(personalRoom)) {
            userBinder = new UserBinder();
            userBinder.setId(personalRoom);
            userBinder.setObjectId(sdk.getSessionId());
        }
        return userBinder;
    }

    /**
     * Parses the cached default_notification_settings tag as an integer, so a value of "2" gives
     * 2. No tags, no such tag, or a value that is null or not a number gives 0.
     */
    @Override
    public int getFlowCount() {
        if (tagsByKey != null && !tagsByKey.isEmpty()) {
            MxTag defaultNotificationTag = this.tagsByKey.containsKey("default_notification_settings") ?
                    this.tagsByKey.get("default_notification_settings") : null;
            if (defaultNotificationTag != null) {
                try {
                    return Integer.valueOf(defaultNotificationTag.getValue());
                } catch (NumberFormatException e) {
                    Log.d(TAG, "", e);
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Chooses between creating and updating the tag. With an empty cache or no such tag, a new tag
     * is created. A cached tag with a different value is updated. A cached tag that already holds
     * the value leads to nothing, and the callback is not called. For example, with "2" cached,
     * value 2 is skipped and value 3 is sent as an update.
     */
    @Override
    public void setFlowSort(int value, @Nullable ResultCallback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: ");

        Runnable updateTagCommand = () -> updateDefaultNotificationTag(value, callback);

        if (tagsByKey == null || tagsByKey.isEmpty()) {
            updateTagCommand.run();
        } else {
            MxTag defaultNotificationTag = this.tagsByKey.containsKey("default_notification_settings") ?
                    this.tagsByKey.get("default_notification_settings") : null;
            if (defaultNotificationTag != null && !TextUtils.equals(defaultNotificationTag.getValue(), String.valueOf(value))) {
                Log.d(TAG, "updateDefaultNotificationSettings: update existing tag");
                moveFlowTo(defaultNotificationTag, String.valueOf(value), callback);
            } else if (defaultNotificationTag == null) {
                updateTagCommand.run();
            } else {
                Log.d(TAG, "updateDefaultNotificationSettings: tag value not changed");
            }
        }
    }

    private void updateDefaultNotificationTag(int value, @Nullable ResultCallback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: create new tag");
        moveFlow("default_notification_settings", String.valueOf(value), callback);
    }

    /**
     * Returns a copy, so callers can keep or change it without touching the cache.
     */
    @Override
    public List<MxTag> getFlows() {
        return new ArrayList<>(tagsByKey.values());
    }

    @Override
    public MxTag getFlowById(String key) {
        if (this.tagsByKey.containsKey(key)) {
            return this.tagsByKey.get(key);
        } else {
            return null;
        }

    }

    /**
     * An empty key or value fails with 400, and nothing is sent. Otherwise USER_CREATE_TAG carries
     * a list holding one key/value JSON object. The cache is not changed here.
     */
    @Override
    public void moveFlow(String key, String value, @Nullable ResultCallback<Void> callback) {
        Log.d(TAG, "createUserTag(), key={}, value={}", key, value);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (callback != null) {
                callback.onError2(400, "createUserTag Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        Request req = new Request("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        List<JSONObject> tags = new ArrayList<>();
        JSONObject tagObj = new JSONObject();
        try {
            tagObj.put("key", key);
            tagObj.put("value", value);
            tags.add(tagObj);
            req.put("tags", tags);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        sdk.sendRequest(req, (response, id) -> handleCreateUserTagResponse(callback, response, id));
    }

    private static void handleCreateUserTagResponse(@Nullable ResultCallback<Void> callback,
                                                    @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "createUserTag(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void addFlowListener(FlowListener listener) {
        this.tagListeners.add(listener);
    }

    @Override
    public void removeFlowListener(FlowListener listener) {
        this.tagListeners.remove(listener);
    }

    /**
     * A null tag fails with 400. Otherwise the request targets the tag by its id and sends its key
     * again with the new value. The cached tag's value is not changed here.
     */
    @Override
    public void moveFlowTo(MxTag tag, String tagValue, @Nullable ResultCallback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError2(400, "updateUserTag Invalid request");
            }
            Log.w(TAG, "updateUserTag invalid key or tagValue");
        } else {
            Log.d(TAG, "updateUserTag(), key={}, value={}", tag.getKey(), tagValue);

            Request req = new Request("USER_UPDATE_TAG");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(sdk.getSessionId());
            req.setItemId(tag.getId());
            req.put("key", tag.getKey());
            req.put("value", tagValue);
            sdk.sendRequest(req, (response, id) -> handleUpdateTagResponse(callback, response, id));
        }
    }

    private static void handleUpdateTagResponse(@Nullable ResultCallback<Void> callback,
                                                @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Unlike setFlowMember, sends initials_text in every case, even when it is null or empty.
     */
    @Override
    public void deleteFlow(String initials, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("initials_text", initials);
        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateInitialsTextResponse(callback, response, id));
    }

    private static void handleUpdateInitialsTextResponse(@Nullable ResultCallback<Void> callback,
                                                         @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * With an empty language, UPDATE_ME carries no field besides its ids and is still sent.
     */
    @Override
    public void archiveFlow(@Nullable String language, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        if (!TextUtils.isEmpty(language)) {
            req.put("language", language);
        }
        Log.d(TAG, "updateUserLanguage(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateLanguageResponse(callback, response, id));
    }

    private static void handleUpdateLanguageResponse(@Nullable ResultCallback<Void> callback,
                                                     @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "updateUserLanguage(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * A null tag fails with 400. The tag is removed from the cache only when a DELETE change for
     * it arrives in onTagsUpdated.
     */
    @Override
    public void copyFlowTo(MxTag tag, @Nullable ResultCallback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError2(400, "deleteUserTag Invalid request");
            }
            Log.w(TAG, "deleteUserTag invalid key or tagValue");
            return;
        }
        Request req = new Request("USER_DELETE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("usertag_id", tag.getId());
        sdk.sendRequest(req, (response, id) -> handleDeleteTagResponse(callback, response, id));
    }

    private static void handleDeleteTagResponse(@Nullable ResultCallback<Void> callback,
                                                @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * The phone number and the verification code are both sent as given, without checks.
     */
    @Override
    public void setFlowOwner(String phoneNumber, String code, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_PHONE_NUMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("phone_number", phoneNumber);
        req.put("verification_code", code);
        Log.d(TAG, "updateUserPhone(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdatePhoneResponse(callback, response, id));
    }

    private static void handleUpdatePhoneResponse(@Nullable ResultCallback<Void> callback,
                                                  @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * The request is built before the check, but an empty legalName returns after a warning,
     * without sending anything or calling the callback.
     */
    @Override
    public void reorderFlow(@NonNull String legalName, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        if (TextUtils.isEmpty(legalName)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        }
        req.put("legal_name", legalName);
        Log.d(TAG, "updateUserInfo(), req3={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateLegalNameResponse(callback, response, id));
    }

    private static void handleUpdateLegalNameResponse(@Nullable ResultCallback<Void> callback,
                                                      @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * UPDATE_ME carries only enable_digest_email.
     */
    @Override
    public void setNotificationsEnabled(boolean enable, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("enable_digest_email", enable);
        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateDigestEmailResponse(callback, response, id));
    }

    private static void handleUpdateDigestEmailResponse(@Nullable ResultCallback<Void> callback,
                                                        @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "updateEnableDigestEmail(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * The email is sent as given. The oldPassword argument is sent as verification_code, and only
     * when it is non-empty.
     */
    @Override
    public void renameFlow(String name, String oldPassword, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("email", name);
        if (!TextUtils.isEmpty(oldPassword)) {
            req.put("verification_code", oldPassword);
        }

        Log.d(TAG, "updateUserEmail(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleUpdateEmailResponse(callback, response, id));
    }

    private static void handleUpdateEmailResponse(@Nullable ResultCallback<Void> callback,
                                                  @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void addFlowCallback(FlowCallback callback) {
        this.userRoleListeners.add(callback);
    }

    @Override
    public void removeFlowCallback(FlowCallback callback) {
        this.userRoleListeners.remove(callback);
    }

    /**
     * Asks for the org's group_bot_users list, using the org id from getFlowId.
     */
    @Override
    public void loadFlowMembers(@NonNull ResultCallback<List<GroupMember>> callback) {
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getFlowId());
        req.put("property", "group_bot_users");
        Log.d(TAG, "fetchAllBots(), request={}", req);
        sdk.sendRequest(req, (response, id) -> handleFetchBotsResponse(callback, response, id));
    }

    /**
     * An instance method, unlike the other handlers, because each member's object id comes from
     * getFlowId at the moment the response arrives. A success without data gives an empty list.
     */
    private void handleFetchBotsResponse(@Nullable ResultCallback<List<GroupMember>> callback,
                                         @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<GroupMember> ret = new ArrayList<>();
            List<ResponseData> data = response.getData() != null ? response.getData().getList("group_bot_users") : null;
            if (data != null) {
                for (ResponseData item : data) {
                    String botUserId = item.getString("id");
                    GroupMember botUser = new GroupMember();
                    botUser.setId(botUserId);
                    botUser.setObjectId(getFlowId());
                    ret.add(botUser);
                }
            }
            if (callback != null) {
                callback.onSuccess(ret);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Subscribes once. The first call with a non-empty session id while not subscribed sets the
     * flag, then starts the user subscription, the tags subscription and the role fetch. Later
     * calls do nothing until unsubscribeUser clears the flag.
     */
    @Override
    public void release2() {
        String orgId = sdk.getSessionId();
        if (!TextUtils.isEmpty(orgId) && !subscribed) {
            Log.d(TAG, "subscribe: ");
            subscribed = true;
            subscribeUser();
            retrieveTags();
            retrieveUserRole();
        } else {
            if (TextUtils.isEmpty(orgId)) {
                Log.w(TAG, "subscribe: user id is empty!");
            }
        }
    }

    /**
     * Drops the role and every listener first, so events arriving after this point reach no one.
     * It then unsubscribes from user events, drops the tags listener and the personal meet room
     * subscription, and finally clears instance so the next getInstance builds a new object. The
     * tag cache and the current user stay on this object.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release");
        userRole = null;
        userListeners.clear();
        tagListeners.clear();
        userRoleListeners.clear();
        unsubscribeUser();
        cancelTagsRequest();
        UserBinder userBinder = getFlowType();
        if (userBinder != null) {
            removeFlow(userBinder.getMeetSessionKey());
        }
        instance = null;
    }

    /**
     * A listener that is already registered is ignored, so each one is called once per event.
     */
    @Override
    public synchronized void addFlowStateListener(FlowStateListener listener) {
        if (!userListeners.contains(listener)) {
            userListeners.add(listener);
        }
    }

    @Override
    public synchronized void removeFlowStateListener(FlowStateListener listener) {
        userListeners.remove(listener);
    }

    /**
     * Null before the first USER_LOADING event.
     */
    @Override
    public FlowLoadState getFlowStatus() {
        return loadState;
    }

    /**
     * True until the AI check has answered; after that, the stored result.
     */
    @Override
    public Boolean getBookmarkValue() {
        return aiServerDeployed != null ? aiServerDeployed : true;
    }

    /**
     * Reads the org's alias config value. Returns null when there is no org id.
     */
    public String getOrgAlias() {
        String orgId = getFlowId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }
        return sdk.getConfigValue(orgId, "", "alias");
    }

    /**
     * Reads org_member_alias from the config of the session's object. Together with getOrgAlias,
     * it feeds the link built in getFlowName.
     */
    public String getOrgMemberAlias() {
        return sdk.getConfigValue(sdk.getSessionId(), "", "org_member_alias");
    }

    /**
     * The JSON object is sent unchanged as the body of UPDATE_ME_BUSY_TIME.
     */
    @Override
    public void sendFlowJson(JSONObject jsonObject, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_BUSY_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("body", jsonObject);
        Log.d(TAG, "saveMeetAvailabilityData(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleSaveBusyTimeResponse(callback, response, id));
    }

    private static void handleSaveBusyTimeResponse(@Nullable ResultCallback<Void> callback, @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * An empty subject or message returns after a warning, without sending anything or calling the
     * callback. name and email are sent as given; the attachment fields are sent only when
     * non-empty.
     */
    @Override
    public void createFlow(String subject, String message, String name, String email,
                           @Nullable String attachmentPath, @Nullable String attachmentName,
                           @Nullable ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }
        Request req = new Request("USER_SEND_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("subject", subject);
        req.put("message", message);
        req.put("name", name);
        req.put("email", email);
        if (!TextUtils.isEmpty(attachmentName)) {
            req.put("attachment_name", attachmentName);
        }
        if (!TextUtils.isEmpty(attachmentPath)) {
            req.put("attachment_path", attachmentPath);
        }
        Log.d(TAG, "sendFeedback(), req={}", req);
        sdk.sendRequest(req, (response, id) -> handleSendFeedbackResponse(callback, response, id));
    }

    private static void handleSendFeedbackResponse(@Nullable ResultCallback<Void> callback,
                                                   @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reuses the request id stored for this meet key, or makes and stores a new one, so that
     * removeFlow can later unsubscribe the same id. A second call for the same key sends another
     * SUBSCRIBE_PERSONAL_MEET_ROOM under the same id.
     */
    @Override
    public void loadFlowSettings(String meetKey, ResultCallback<Board> callback) {
        String requestId = meetRoomRequestIds.get(meetKey);
        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            meetRoomRequestIds.put(meetKey, requestId);
        }

        Request req = new Request("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(requestId);
        req.put("meet_key", meetKey);
        Log.d(TAG, "subscribeMeetRoom: req={}", req);
        sdk.sendRequest(req, (response, id) -> handleSubscribeMeetRoomResponse(callback, response, id));
    }

    /**
     * A success with data gives a Board whose object id is board_id. A success without data calls
     * nothing.
     */
    private static void handleSubscribeMeetRoomResponse(@Nullable ResultCallback<Board> callback,
                                                        @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                String boardId = data.getString("board_id");
                Board board = new Board();
                board.setObjectId(boardId);
                if (callback != null) {
                    callback.onSuccess(board);
                }
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * With no stored id there is nothing to undo. Otherwise it sends
     * UNSUBSCRIBE_PERSONAL_MEET_ROOM without a callback, unregisters the id's listener and forgets
     * the id, so a second call for the key does nothing.
     */
    @Override
    public void removeFlow(String meetKey) {
        String requestId = meetRoomRequestIds.get(meetKey);
        if (!TextUtils.isEmpty(requestId)) {
            Request req = new Request("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(requestId);
            req.put("meet_key", meetKey);
            sdk.sendRequest(req, null);
            sdk.unregisterListener(requestId);

            meetRoomRequestIds.remove(meetKey);
        }
    }

    /**
     * Sends CREATE_QR_TOKEN on the session's object. The handler passes on qr_token, or null when
     * there is no data.
     */
    @Override
    public void loadFlowCover(ResultCallback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Log.i(TAG, "createQRToken: ");
        Request req = new Request("CREATE_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        Log.d(TAG, "createQRToken: req={}", req);
        sdk.sendRequest(req, (response, id) -> handleCreateQrTokenResponse(callback, response, id));
    }

    private static void handleCreateQrTokenResponse(@Nullable ResultCallback<String> callback,
                                                    @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "createQRToken: response={}");
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            String uuid = (data != null) ? data.getString("qr_token") : null;
            if (callback != null) {
                callback.onSuccess(uuid);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends CREATE_UPDATE_INVITATION_TOKEN on the org from getFlowId rather than on the session.
     * The handler passes on invitation_token, or null when there is no data.
     */
    @Override
    public void loadFlowCount(ResultCallback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("createInviteToken The SDK must not be null");
        }
        Log.i(TAG, "createInviteToken: ");
        Request req = new Request("CREATE_UPDATE_INVITATION_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getFlowId());
        Log.d(TAG, "createInviteToken: req={}", req);
        sdk.sendRequest(req, (response, id) -> handleCreateInviteTokenResponse(callback, response, id));
    }

    private static void handleCreateInviteTokenResponse(@Nullable ResultCallback<String> callback,
                                                        @NonNull ApiResponse response, String requestId) {
        Log.d(TAG, "createInviteToken: response={}");
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            String uuid = (data != null) ? data.getString("invitation_token") : null;
            if (callback != null) {
                callback.onSuccess(uuid);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Static, like decodeInvitationToken: it throws when there is no SDK client, and otherwise
     * sends GET_ACCESS_TOKEN. The handler passes on access_token, or null when there is no data.
     */
    public static void generateAccessToken(@Nullable ResultCallback<String> callback) {
        SdkClient sdk = ServiceLocator.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("generateAccessToken The SDK must not be null");
        }
        Request req = new Request("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        sdk.sendRequest(req, (response, id) -> handleAccessTokenResponse(callback, response, id));
    }

    private static void handleAccessTokenResponse(@Nullable ResultCallback<String> callback,
                                                  @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String accessToken = null;
            ResponseData data = response.getData();
            if (data != null) {
                accessToken = data.getString("access_token");
            }
            if (callback != null) {
                callback.onSuccess(accessToken);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends VERIFY_PASSWORD with the password as given. Success or failure is all the callback
     * learns.
     */
    @Override
    public void clearFlow(String password, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("VERIFY_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("password", password);

        sdk.sendRequest(req, (response, id) -> handleVerifyPasswordResponse(callback, response, id));
    }

    private static void handleVerifyPasswordResponse(@Nullable ResultCallback<Void> callback,
                                                     @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Sends CHANGE_PASSWORD, with the verifyCode argument as old_password and password as
     * new_password.
     */
    @Override
    public void renameFlowOwner(String verifyCode, String password, @Nullable ResultCallback<Void> callback) {
        Request req = new Request("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getSessionId());
        req.put("old_password", verifyCode);
        req.put("new_password", password);

        sdk.sendRequest(req, (response, id) -> handleChangePasswordResponse(callback, response, id));
    }

    private static void handleChangePasswordResponse(@Nullable ResultCallback<Void> callback,
                                                     @NonNull ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public NavigationCallback getNavigationCallback() {
        return navigationCallback;
    }

    @Override
    public void setNavigationCallback(NavigationCallback navigationCallback) {
        this.navigationCallback = navigationCallback;
    }

    /**
     * Uses the client from ServiceLocator at call time rather than the cached field. The request
     * carries no object id.
     */
    @Override
    public void observeFlowState(Function1<Boolean, Unit> function1) {
        Log.d(TAG, "checkIfAIServerDeployed: ");
        Request request = new Request("GET_AI_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        ServiceLocator.getSdkClient().sendRequest(request, (response, id) -> handleAiServerCheckResponse(function1, response, id));
    }

    /**
     * Only error code 400 counts as not deployed; a success or any other error code stores true.
     * The stored value then backs getBookmarkValue, and the function receives it if one is given.
     */
    private void handleAiServerCheckResponse(Function1<Boolean, Unit> function1, @NonNull ApiResponse response, String requestId) {
        // a 400 error code means no AI server is deployed
        aiServerDeployed = (response.getErrorCode() != 400);
        Log.d(TAG, "checkIfAIServerDeployed: deployed? {}", aiServerDeployed);
        if (function1 != null) {
            function1.invoke(aiServerDeployed);
        }
    }

}
