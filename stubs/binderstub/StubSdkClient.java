/*
 * Stand-in for the Binder SDK core: the SdkClient the app runs on when the real SDK and its
 * server can't be had. Requests are answered at once from the in-memory Store (see Requests), on
 * the main thread where the app's callbacks expect them (posted there for a request sent from
 * another thread); subscriptions push ADD / UPDATE / DELETE and events to the listener
 * registered under their request id when the store changes. Sign-in is the plain stand-in of
 * Accounts. No network is used.
 */
package binderstub;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.network.SdkClient;
import events.EventHandler;
import events.Observer;
import protocol.ApiResponse;
import protocol.Request;

public class StubSdkClient implements SdkClient {

    /** An open subscription: a list of an object or item, or the events of an object or item. */
    static final class Subscription {
        final String type;
        final String requestId;
        final String objectId;
        final String ownerId;
        /** The list pushed as {list: [{id, operation}]}, or null for an event subscription. */
        final String list;
        /**
         * For event subscriptions: USER (USER_LOCAL_UPDATED), TODO (TODO_UPDATED / _DELETED),
         * MEET (MEET_ENDED) or BOARD_STATE (a board's own: BOARD_STATE_UPTODATE).
         */
        final String event;

        Subscription(Request request, String objectId, String ownerId, String list, String event) {
            this.type = request.getType();
            this.requestId = request.getRequestId();
            this.objectId = Store.norm(objectId);
            this.ownerId = Store.norm(ownerId);
            this.list = list;
            this.event = event;
        }
    }

    final Store store = new Store();
    final Accounts accounts = new Accounts(store);
    private final Requests requests = new Requests(this);

    private final Map<String, FailureCallback> listeners = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    private final List<SyncListener> syncListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectionErrorListener> networkCallbacks = new CopyOnWriteArrayList<>();
    private ConnectionErrorListener connectionListener;

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private SyncState syncState = SyncState.NONE;
    /** The server domain the app points the client at: the domain of the accounts signed in here. */
    String serverUrl = "";
    private String accountId;
    private String userId = "";
    private String token = "";
    /** While a request is answered, the pushes of the changes it makes: sent once its answer has left. */
    private List<Runnable> heldPushes;
    /** The anonymous user given to this client while nobody was signed in: the guest it joins meets as. */
    String guestId = "";

    public StubSdkClient() {
        store.setListener(new Store.ChangeListener() {
            @Override
            public void onListChanged(String objectId, String ownerId, String list, String itemId, String op) {
                push(() -> pushListChange(objectId, ownerId, list, itemId, op));
                // a binder whose members change is synced anew: its own subscriptions hear it is up to date
                if ("users".equals(list) && ownerId.isEmpty()) {
                    push(() -> pushBoardUpToDate(objectId));
                }
            }

            @Override
            public void onNodeChanged(String objectId, String itemId, boolean deleted) {
                push(() -> pushEvent(objectId, itemId, deleted));
            }
        });
        accounts.loadSeed();
    }

    // ---- session --------------------------------------------------------------------------

    /**
     * Makes the account the signed-in one and moves the sync state to ONLINE; the session of
     * another account signed in on this client ends first (NONE), as a client holds one user's.
     */
    synchronized void startSession(String accountId, String token) {
        if (this.accountId != null && !this.accountId.equals(accountId)) {
            endSession(false);
        }
        this.accountId = accountId;
        this.userId = accounts.userId(accountId);
        this.token = token;
        guestId = "";
        setSyncState(SyncState.ONLINE);
    }

    /**
     * Drops the signed-in user and its subscriptions; the sync state goes back to NONE. A sign-out
     * (signOut true) also ends the account's tokens; clearing the local session keeps them.
     */
    synchronized void endSession(boolean signOut) {
        if (accountId != null && signOut) {
            accounts.signOut(accountId);
        }
        accountId = null;
        userId = "";
        token = "";
        subscriptions.clear();
        setSyncState(SyncState.NONE);
    }

    synchronized String currentAccountId() {
        return accountId;
    }

    synchronized String currentUserId() {
        return userId;
    }

    private void setSyncState(SyncState state) {
        if (syncState != state) {
            syncState = state;
            for (SyncListener l : syncListeners) {
                l.onSyncStateChanged(state, 0);
            }
        }
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        ConnectionErrorListener l = connectionListener;
        if (l != null) {
            l.onConnectionError(state, ProxyError.NONE, ErrorType.NONE);
        }
        for (ConnectionErrorListener cb : networkCallbacks) {
            cb.onConnectionError(state, ProxyError.NONE, ErrorType.NONE);
        }
    }

    // ---- responses and subscriptions -----------------------------------------------------------

    static ApiResponse success(Request request, JSONObject data) {
        JSONObject json = base(request, ApiResponse.ResponseStatus.SUCCESS);
        try {
            json.put("data", data != null ? data : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ApiResponse(json);
    }

    static ApiResponse error(Request request, int code, String message) {
        JSONObject json = base(request, ApiResponse.ResponseStatus.ERROR);
        try {
            json.put("error_code", code);
            json.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ApiResponse(json);
    }

    static JSONObject base(Request request, ApiResponse.ResponseStatus status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status.name());
            if (request != null) {
                json.put("type", request.getType());
                json.putOpt("request_id", request.getRequestId());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    synchronized void subscribe(Subscription subscription) {
        if (subscription.requestId != null) {
            subscriptions.put(subscription.requestId, subscription);
        }
    }

    /** Ends the subscription under the request id; whether there was one. */
    synchronized boolean unsubscribe(String requestId) {
        return requestId != null && subscriptions.remove(requestId) != null;
    }

    /** Ends the subscription under the request id, or those of the kind on the object and item. */
    synchronized void unsubscribe(String requestId, String objectId, String ownerId, String event) {
        if (requestId != null && subscriptions.remove(requestId) != null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Subscription s : subscriptions.values()) {
            if (event.equals(s.event) && s.objectId.equals(Store.norm(objectId))
                    && s.ownerId.equals(Store.norm(ownerId))) {
                ids.add(s.requestId);
            }
        }
        for (String id : ids) {
            subscriptions.remove(id);
        }
    }

    /** Pushes a change now, or once the answer of the request that made it has left (heldPushes). */
    private void push(Runnable change) {
        if (heldPushes != null) {
            heldPushes.add(change);
        } else {
            change.run();
        }
    }

    private void push(Subscription s, JSONObject data) {
        FailureCallback listener;
        synchronized (this) {
            listener = listeners.get(s.requestId);
        }
        if (listener != null) {
            Request r = new Request(s.type);
            r.setRequestId(s.requestId);
            listener.onError(success(r, data), s.requestId);
        }
    }

    /** Pushes {list: [{id, operation, and the item's properties unless deleted}]}. */
    private void pushListChange(String objectId, String ownerId, String list, String itemId, String op) {
        for (Subscription s : snapshot()) {
            if (list.equals(s.list) && s.objectId.equals(objectId) && s.ownerId.equals(ownerId)) {
                try {
                    JSONObject change = new JSONObject();
                    Store.Node item = store.get(objectId, itemId);
                    if (item != null && !"DELETE".equals(op)) {
                        for (Map.Entry<String, Object> e : item.props.entrySet()) {
                            change.put(e.getKey(), JSONObject.wrap(e.getValue()));
                        }
                    }
                    change.put("id", itemId).put("operation", op);
                    push(s, new JSONObject().put(list, new JSONArray().put(change)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void pushEvent(String objectId, String itemId, boolean deleted) {
        for (Subscription s : snapshot()) {
            if (s.event == null || !s.objectId.equals(objectId) || !s.ownerId.equals(itemId)) {
                continue;
            }
            String name;
            if ("USER".equals(s.event)) {
                name = deleted ? null : "USER_LOCAL_UPDATED";
            } else if ("BOARD_STATE".equals(s.event)) {
                name = null;
            } else if ("MEET".equals(s.event)) {
                name = Boolean.TRUE.equals(store.prop(objectId, "", "is_meet_ended")) ? "MEET_ENDED" : null;
            } else {
                name = s.event + (deleted ? "_DELETED" : "_UPDATED");
            }
            if (name != null) {
                pushEventNamed(s, name);
            }
        }
    }

    /** Tells the binder's own subscriptions (SUBSCRIBE_BOARD) that it is up to date again. */
    private void pushBoardUpToDate(String boardId) {
        for (Subscription s : snapshot()) {
            if ("BOARD_STATE".equals(s.event) && s.objectId.equals(boardId)) {
                try {
                    push(s, new JSONObject().put("state", "BOARD_STATE_UPTODATE"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Tells the subscriptions to the object's events (USER for a user, MEET for a meet, BOARD_STATE for a binder) of an event by its name. */
    void pushEventOf(String event, String objectId, String name) {
        for (Subscription s : snapshot()) {
            if (event.equals(s.event) && s.objectId.equals(objectId)) {
                pushEventNamed(s, name);
            }
        }
    }

    /** Pushes {event: [{name}]}. */
    void pushEventNamed(Subscription s, String name) {
        try {
            push(s, new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", name))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Collection<Subscription> snapshot() {
        return new ArrayList<>(subscriptions.values());
    }

    // ---- SdkClient: requests ----------------------------------------------------------------------

    @Override
    public ApiResponse sendRequest(Request request, ErrorCallback callback) {
        ApiResponse response;
        List<Runnable> held;
        synchronized (this) {
            // a server answers a request before it pushes the changes that the request made
            heldPushes = new ArrayList<Runnable>();
            response = requests.execute(request);
            held = heldPushes;
            heldPushes = null;
        }
        if (callback != null && answersLater(request)) {
            final ApiResponse answer = response;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onError(answer, request.getRequestId()));
        } else if (callback != null) {
            answer(callback, response, request.getRequestId());
        }
        for (Runnable push : held == null ? Collections.<Runnable>emptyList() : held) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(push);
        }
        return response;
    }

    /**
     * The answer reaches the callback on the main thread, where the app's callbacks update their
     * views: at once for a request sent there, posted to it for one sent from another thread.
     */
    private static void answer(final ErrorCallback callback, final ApiResponse response, final String requestId) {
        android.os.Looper main = android.os.Looper.getMainLooper();
        if (main == null || main.isCurrentThread()) {
            callback.onError(response, requestId);
        } else {
            new android.os.Handler(main).post(() -> callback.onError(response, requestId));
        }
    }

    @Override
    public ApiResponse submitRequest(Request request, ErrorCallback callback) {
        return sendRequest(request, callback);
    }

    /**
     * Sends a request whose responses go to the listener registered under its request id: the
     * first answer to onFailure, later pushes of a subscription to onError.
     */
    @Override
    public void cancelRequest(Request request) {
        ApiResponse response;
        FailureCallback listener;
        synchronized (this) {
            response = requests.execute(request);
            listener = listeners.get(request.getRequestId());
        }
        if (listener != null) {
            listener.onFailure(response, request.getRequestId());
        }
    }

    @Override
    public synchronized void registerListener(String channel, FailureCallback failureCallback) {
        listeners.put(channel, failureCallback);
    }

    @Override
    public synchronized void unregisterListener(String channel) {
        listeners.remove(channel);
        subscriptions.remove(channel);
    }

    // ---- SdkClient: property reads ------------------------------------------------------------

    @Override
    public String getConfigValue(String objectId, String itemId, String key) {
        Object value;
        synchronized (this) {
            value = read(objectId, itemId, key);
            // the signed-in user's own group is its org (MyProfileInteractorImpl.getFlowId)
            if (value == null && "group_id".equals(key) && !userId.isEmpty() && userId.equals(objectId)
                    && (Store.norm(itemId).isEmpty() || userId.equals(itemId))) {
                value = store.prop(userId, "", "org_id");
            }
        }
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * A stored property, else one computed from the store: whether a user or member is the
     * signed-in user, whether the signed-in user hosts a meet binder, a user's org name, for a user's binder item its binder's id, counts, owner and
     * properties, for a member or contact item the properties of its user, and for an item naming a
     * team (group_id) the team's.
     */
    Object read(String objectId, String itemId, String key) {
        Object value = store.prop(objectId, itemId, key);
        Store.Node node = store.get(objectId, itemId);
        // a member search's row that is a relation of the signed-in user (include_relation_user), read as the org's
        if (node == null && !userId.isEmpty() && store.list(userId, "", "relations").contains(Store.norm(itemId))) {
            return read(userId, itemId, key);
        }
        if (value != null || node == null) {
            return value;
        }
        if ("id".equals(key) && node.itemId.isEmpty()) {
            return node.objectId;
        }
        if ("board_id".equals(key) && !node.itemId.isEmpty() && store.exists(node.objectId, "")
                && store.get(node.objectId, "").props.get("user_id") == null) {
            return node.objectId;
        }
        if ("is_myself".equals(key)) {
            // the signed-in user's, else the signed-out guest's (a guest's waiting room entry)
            String me = userId.isEmpty() ? guestId : userId;
            return !me.isEmpty() && me.equals(node.props.get("user_id"));
        }
        // a signature document's signee that the signed-in user signs as
        if ("my_signee".equals(key) && !userId.isEmpty()) {
            for (String signee : store.list(objectId, itemId, "signee")) {
                if (userId.equals(store.prop(objectId, signee, "user_id"))) {
                    return signee;
                }
            }
        }
        if ("is_host".equals(key) && node.itemId.isEmpty()) {
            return !userId.isEmpty() && userId.equals(node.props.get("host_id"));
        }
        // a meet's dial-in numbers are those of its host's org
        if ("telephone_conf".equals(key) && node.itemId.isEmpty() && Boolean.TRUE.equals(node.props.get("is_meet"))) {
            Object hostOrg = store.prop(String.valueOf(node.props.get("owner_id")), "", "org_id");
            return hostOrg == null ? null : store.prop(hostOrg.toString(), "", "telephone_conf");
        }
        if (node.itemId.isEmpty() && Boolean.TRUE.equals(node.props.get("is_meet")) && MEET_ROSTER_KEYS.contains(key)) {
            return meetRoster(node.objectId, key);
        }
        Object orgId = node.props.get("org_id");
        if ("org_name".equals(key) && orgId != null) {
            return store.prop(orgId.toString(), "", "name");
        }
        if ("group_id".equals(key) && orgId != null) {
            return orgId;
        }
        // a binder's entry among the signed-in user's binders
        if ("user_board".equals(key) && node.itemId.isEmpty() && !userId.isEmpty()) {
            List<Store.Node> entries = store.find(userId, "board_id", node.objectId);
            if (!entries.isEmpty()) {
                return entries.get(0).itemId;
            }
        }
        // the signed-in user's member item of a binder (keyed by the user id), under either name a board reads it by
        if (("self_board_user".equals(key) || "self_member".equals(key)) && node.itemId.isEmpty() && !userId.isEmpty()
                && store.list(node.objectId, "", "users").contains(userId)) {
            return userId;
        }
        // the invite requests of a binder that wait for a decision (status 10)
        if ("pending_delegate_feed_count".equals(key) && node.itemId.isEmpty()) {
            int pending = 0;
            for (String feed : store.list(node.objectId, "", "delegate_feeds")) {
                pending += Integer.valueOf(10).equals(store.prop(node.objectId, feed, "status")) ? 1 : 0;
            }
            return pending;
        }
        // an item's own id, as a board reads its board id
        if ("id".equals(key)) {
            return node.itemId;
        }
        if (node.itemId.isEmpty()) {
            return null;
        }
        // a bookmarked feed (FEED_SET_FAVORITE) is so for its users alone
        if ("is_favorite".equals(key) && node.lists.containsKey("favorite_users")) {
            return node.lists.get("favorite_users").contains(userId);
        }
        // a feed that its binder's feeds hold came from the server
        if ("is_server_feed".equals(key)) {
            return store.list(node.objectId, "", "feeds").contains(node.itemId);
        }
        Object boardId = node.props.get("board_id");
        Object memberUser = node.props.get("user_id");
        Object team = node.props.get("group_id");
        // an item naming a team (a user's group, an org's public team) reads the team's properties
        if (boardId == null && memberUser == null && team != null) {
            return read(team.toString(), "", key);
        }
        if (boardId == null) {
            return memberUser == null ? null : read(memberUser.toString(), "", key);
        }
        String board = boardId.toString();
        switch (key) {
            case "total_members":
                return store.list(board, "", "users").size();
            case "total_todos":
                return store.list(board, "", "todos").size();
            case "total_open_todos":
                int open = 0;
                for (String todo : store.list(board, "", "todos")) {
                    if (!Boolean.parseBoolean(String.valueOf(store.prop(board, todo, "is_completed")))) {
                        open++;
                    }
                }
                return open;
            case "is_owner":
                return node.objectId.equals(store.prop(board, "", "owner_id"));
            // the binder that a user's binder item stands for (a meet's, whose session key it is)
            case "inner_board_id":
                return board;
            // the feeds of the binder that others made since the user read it (read_feed_sequence)
            case "feed_unread_count":
            case "first_unread_feed_timestamp":
                if (store.list(node.objectId, "", "boards").contains(node.itemId)) {
                    return unread(node, board, "feed_unread_count".equals(key));
                }
                return store.prop(board, "", key);
            // a relation's user type is its user's, also once it has a binder (CONFIRM_RELATION)
            case "user_type":
                return memberUser == null ? store.prop(board, "", key) : read(memberUser.toString(), "", key);
            default:
                return store.prop(board, "", key);
        }
    }

    /** The count of the user's unread feeds in the binder, or the time of the first of them (0: none). */
    private long unread(Store.Node userBoard, String board, boolean count) {
        Object read = userBoard.props.get("read_feed_sequence");
        long readSequence = read == null ? 0 : ((Number) read).longValue();
        long unread = 0;
        for (String feedId : store.list(board, "", "feeds")) {
            Store.Node feed = store.get(board, feedId);
            if (feed != null && !userBoard.objectId.equals(String.valueOf(feed.props.get("actor")))
                    && ((Number) feed.props.get("sequence")).longValue() > readSequence) {
                if (!count) {
                    return ((Number) feed.props.get("created_time")).longValue();
                }
                unread++;
            }
        }
        return unread;
    }

    @Override
    public int getConfigInt(String objectId, String itemId, String key) {
        return (int) getConfigLong(objectId, itemId, key);
    }

    @Override
    public long getConfigLong(String objectId, String itemId, String key) {
        String value = getConfigValue(objectId, itemId, key);
        try {
            return value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /** A boolean property of an object or item: false when absent. */
    @Override
    public boolean checkCredentials(String objectId, String itemId, String key) {
        return Boolean.parseBoolean(getConfigValue(objectId, itemId, key));
    }

    /** A property holding a list of texts, or the item ids of a list of the object or item. */
    @Override
    public synchronized ArrayList<String> getStringList(String objectId, String itemId, String key) {
        ArrayList<String> values = new ArrayList<>();
        Object value = store.prop(objectId, itemId, key);
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                values.add(String.valueOf(o));
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                values.add(String.valueOf(o));
            }
        } else if (value == null) {
            values.addAll(store.list(objectId, itemId, key));
            Object team = store.prop(objectId, itemId, "group_id");
            if (values.isEmpty() && team != null && !Store.norm(itemId).isEmpty()) {
                values.addAll(store.list(team.toString(), "", key));
            }
            // an item naming a user (an org's member) reads the user's lists
            Object user = store.prop(objectId, itemId, "user_id");
            if (values.isEmpty() && user != null && !Store.norm(itemId).isEmpty()) {
                values.addAll(store.list(user.toString(), "", key));
            }
        } else {
            values.add(String.valueOf(value));
        }
        return values;
    }

    // ---- SdkClient: session and state -----------------------------------------------------------

    @Override
    public void initialize(Context context, BinderSdkConfig configuration) {
        // the store lives in memory; nothing to set up
    }

    @Override
    public void connect() {
        setConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public void shutdown() {
        endSession(false);
        setConnectionState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void reset() {
        endSession(false);
    }

    @Override
    public void clearSession() {
        endSession(false);
    }

    @Override
    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public synchronized SyncState getSyncState() {
        return syncState;
    }

    @Override
    public synchronized String getToken() {
        return token;
    }

    /** The signed-in user's object id; empty when nobody is signed in. */
    @Override
    public synchronized String getSessionId() {
        return userId;
    }

    @Override
    public synchronized boolean isUserActive(String objectId) {
        return !userId.isEmpty();
    }

    /** Creates an account (clientSecret is its password) and answers with its user id. */
    @Override
    public void createAccount(String clientId, String clientSecret, String firstName,
                              String lastName, String email, ErrorCallback errorCallback) {
        Request request = new Request("REGISTER");
        request.put("email", email);
        request.put("passcode", clientSecret);
        request.put("first_name", firstName);
        request.put("last_name", lastName);
        sendRequest(request, errorCallback);
    }

    /** Signs in with an access token issued at an earlier sign-in. */
    @Override
    public void signIn(String token, String userId, String sessionId, String deviceId,
                       ErrorCallback errorCallback) {
        Request request = new Request("LOGIN");
        request.setRequestId(sessionId);
        request.put("type", "token");
        request.put("token", token);
        request.put("device_id", deviceId);
        sendRequest(request, errorCallback);
    }

    @Override
    public synchronized void addStateListener(SyncListener syncListener) {
        syncListeners.add(syncListener);
        syncListener.onSyncStateChanged(syncState, 0);
    }

    @Override
    public void removeStateListener(SyncListener syncListener) {
        syncListeners.remove(syncListener);
    }

    @Override
    public void setConnectionListener(ConnectionErrorListener listener) {
        connectionListener = listener;
        if (listener != null) {
            listener.onConnectionError(connectionState, ProxyError.NONE, ErrorType.NONE);
        }
    }

    @Override
    public void addNetworkCallback(ConnectionErrorListener listener) {
        networkCallbacks.add(listener);
    }

    // Settings and listeners the stand-in has no use for: no push service, proxy or server here.

    @Override
    public void addObserver(Observer observer) {
    }

    @Override
    public void setDeviceToken(String deviceToken) {
    }

    @Override
    public void setErrorListener(TokenListener tokenListener) {
    }

    @Override
    public void setEventHandler(EventHandler eventHandler) {
    }

    @Override
    public void setInitListener(ResultListener resultListener) {
    }

    @Override
    public void setMessageListener(SdkMessageListener sdkMessageListener) {
    }

    @Override
    public void setNoticeListener(NoticeListener noticeListener) {
    }

    @Override
    public void setProxyConfig(BinderSdkProxyConfig proxyConfig) {
    }

    @Override
    public void setRememberMe(String serverUrl, boolean rememberMe) {
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl == null ? "" : serverUrl;
        resumeSessionOf(this.serverUrl);
    }

    /**
     * A device signed in to several orgs: pointing the client at the address of another signed-in
     * account resumes that account's session, and the client tells it has connected again, a
     * moment later as a server would.
     */
    private void resumeSessionOf(String domain) {
        final String next = accounts.signedInAt(domain);
        if (next == null || next.equals(currentAccountId())) {
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            startSession(next, accounts.issueToken(next));
            setConnectionState(ConnectionState.CONNECTED);
        });
    }

    @Override
    public void setUserAgent(String userAgent) {
    }

    /**
     * The aggregated search over all the user's binders (the actions overview) is answered a moment
     * after it is sent, as a server answers it: its callers show their cached page first and the
     * answer when it comes. A meet's join is answered a moment later too, so the callers that
     * ask for it while they hand out another answer (the org's group) have finished doing so.
     */
    private static boolean answersLater(Request request) {
        return "GLOBAL_SEARCH".equals(request.getType()) && request.get("aggregate_filter_category") != null
                || "JOIN_MEET".equals(request.getType());
    }

    // ---- a running meet's rosters, as the meet binder reads them -----------------------------------

    private static final List<String> MEET_ROSTER_KEYS =
            java.util.Arrays.asList("myself_roster", "host_roster", "presenter_roster", "is_presenter");

    /** The roster item of the signed-in user, the host or the presenter; or whether the user presents. */
    private Object meetRoster(String boardId, String key) {
        for (String id : store.list(boardId, "", "rosters")) {
            Map<String, Object> roster = store.get(boardId, id).props;
            String me = userId.isEmpty() ? guestId : userId;
            boolean mine = !me.isEmpty() && me.equals(roster.get("user_id"));
            if ("myself_roster".equals(key) && mine
                    || "host_roster".equals(key) && Boolean.TRUE.equals(roster.get("is_host"))
                    || "presenter_roster".equals(key) && Boolean.TRUE.equals(roster.get("is_presenter"))) {
                return id;
            }
            if ("is_presenter".equals(key) && mine) {
                return roster.get("is_presenter");
            }
        }
        return null;
    }

    // ---- the portal's end of an identity provider's sign-in (stubs/sso) -------------------------

    /**
     * A provider of the org at domain (idpId, one of the org's idps) signed the user in with the
     * email and password: an access token for the user's account, good for LOGIN of type "token";
     * null where the provider is not the org's or the user is no member of the org.
     */
    public synchronized String signedInByProvider(String domain, String idpId, String email, String password) {
        String orgId = domain == null ? null : accounts.orgByDomain(domain);
        Object idps = orgId == null ? null : store.prop(orgId, "", "idps");
        String accountId = accounts.checkPassword(email, null, password);
        if (idps == null || idpId == null || accountId == null
                || !orgId.equals(String.valueOf(store.prop(accountId, "", "org_id")))) {
            return null;
        }
        try {
            org.json.JSONArray list = new org.json.JSONArray(idps.toString());
            for (int i = 0; i < list.length(); i++) {
                if (idpId.equals(list.getJSONObject(i).optString("idp_id"))) {
                    return accounts.issueToken(accountId);
                }
            }
        } catch (org.json.JSONException e) {
            return null;
        }
        return null;
    }
}
