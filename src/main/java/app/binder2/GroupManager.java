/*
 * Keeps an organization's group state for one session: an explicit group built from an id, and a
 * default group fetched over HTTP from the configured domain. The default group is kept for a day
 * in cachedGroup, and every fetched group also goes into an eight-entry LRU cache keyed by its
 * normalized URL. If the core manager is connected, the constructor loads app config, the default
 * group and SSO options at once. Otherwise it registers sessionListener, which does the same on
 * the first connection and then unregisters itself. getCurrentGroup picks the explicit group, then
 * the cached default group, then an empty placeholder, and the policy accessors and office-hour
 * parsers read through it. Server calls go through SdkClient requests whose responses are mapped
 * onto ResultCallback success or error.
 */
package app.binder2;

import android.util.LruCache;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belrazo.isdk.network.NetworkMonitor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.interactor.AppConfigInteractor;
import app.interactor.AppConfigInteractorImpl;
import app.interactor.LoginInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.AppConfig;
import app.model2.Group2;
import app.model2.GroupBot;
import app.model2.GroupObject;
import app.model2.SsoOption;
import app.model2.User;
import app.network.SdkClient;

import app.officehours.SpecialDay;
import app.officehours.WeekdaySetting;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {
    private static final String TAG = "GroupManager";

    private final SdkClient client;
    private final String domainUrl;
    private final AppConfigInteractor configApi;
    /**
     * Set only when retrieveAppConfig succeeds; while null, getAppConfig returns a fresh default
     * instance on each call.
     */
    private AppConfig appConfig;

    /**
     * Explicit group. It is set by the constructor, or by initGroup only while it is still null,
     * and release clears it; while present it wins over cachedGroup in getCurrentGroup.
     */
    private Group2 group;
    /**
     * Written from the fetch callback and read by getters, hence volatile; cacheTime is the
     * elapsedRealtime at which cachedGroup was stored, and stays 0 until the first store.
     */
    private volatile GroupObject cachedGroup;
    private volatile long cacheTime = 0;
    /**
     * True while a default-domain fetch is in flight, so later default-domain calls only queue
     * their callback; success resets it in a finally block, and the error path resets it too.
     */
    private volatile boolean requesting = false;
    // Callbacks waiting for the in-flight request of the default domain
    private final ArrayList<ResultCallback<Group2>> pendingCallbacks = new ArrayList<>();
    private final LruCache<String, Group2> groupCache =
        new LruCache<>(8);
    /**
     * Filled by the first successful retrieveOrgSettings; after that it is served without further
     * requests.
     */
    private SsoOption orgSettings;

    GroupManager(SdkClient client, String domainUrl, String orgId) {
        Log.d(TAG, "GroupManager(), domainUrl={}, groupId={}", domainUrl, orgId);
        this.client = client;
        this.domainUrl = domainUrl;
        configApi = new AppConfigInteractorImpl();
        // An empty or null orgId leaves group null, so app config is then fetched from the default
        // group's webapp id once refreshGroup succeeds.
        if (TextUtils.isEmpty(orgId)) {
            group = null;
        } else {
            group = new Group2(client, orgId, true);
        }
        // With an explicit group, config is fetched from its webapp id right away; without one,
        // the fetch waits for refreshGroup's result.
        if (MepCoreManager.getInstance().isConnected()) {
            if (group != null) {
                retrieveAppConfig(group.getWebappId(), null);
            }
            // On a new manager cachedGroup is null, so isCacheExpired is false and useCache is
            // true. loadGroup checks the empty groupCache, misses and goes to the network.
            refreshGroup(new ResultCallback<Group2>() {
                @Override
                public void onSuccess(Group2 result) {
                    if (group == null) {
                        retrieveAppConfig(result.getWebappId(), null);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "retrieveMockGroup errorCode={},message={}",
                        errorCode, errorMessage);
                }
            });
            retrieveOrgSettings(null);
        } else {
            MepCoreManager.getInstance().addConnectedListener(sessionListener);
        }
    }

    /**
     * Builds one GroupBot per "group_bot_users" entry id and adds it both to the caller's list
     * (returned earlier by fetchBots) and to a fresh list passed to the callback. A success with
     * no data yields an empty list. On failure the caller's list stays empty.
     */
    private static void handleBotsResponse(String groupId, List bots,
        ResultCallback callback,
        ApiResponse resp, String transaction) {

        Log.d(TAG, "fetchBots: response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List data = new ArrayList<>();
            List<ResponseData> properties = resp.getData() != null ? resp.getData().getList("group_bot_users") : null;
            if (properties != null) {
                for (ResponseData responseData : properties) {
                    String id = responseData.getString("id");
                    GroupBot bot = new GroupBot(groupId, id);
                    data.add(bot);
                    bots.add(bot);
                }
            }
            if (callback != null) {
                callback.onSuccess(data);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Expects a JSON body shaped {"object":{"group":{...}}}. A missing level reports -1 with a
     * message naming the field. Any exception while parsing, not only JSONException, reports -1
     * "body is not JSON".
     */
    private void fetchGroupInfo(final String domainUrl, final ResultCallback<GroupObject> callback) {
        final String url = domainUrl + "/group";
        sendHttpRequest(url, new ResultCallback<String>() {

            @Override
            public void onSuccess(String result) {
                final GroupObject item;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonResult = jsonObject.optJSONObject("object");
                    if (jsonResult == null) {
                        callback.onError2(-1, "object field not found");
                        return;
                    }
                    JSONObject group = jsonResult.optJSONObject("group");
                    if (group == null) {
                        callback.onError2(-1, "group field not found");
                        return;
                    }
                    item = new GroupObject(client, domainUrl, group);
                } catch (Exception e) {
                    callback.onError2(-1, "body is not JSON");
                    return;
                }
                // Called outside the try block, so an exception thrown by the callback is not
                // caught and reported as a parse error.
                callback.onSuccess(item);
                Log.d(TAG, "retrieveGroup({}), data received.", domainUrl);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                callback.onError2(errorCode, errorMessage);
            }
        });
    }

    /**
     * Wraps the URL in a SEND_HTTP_REQUEST request addressed to the profile's flow id, with the
     * method fixed to POST and a fixed read payload; the response's "content" string reaches the
     * callback through handleHttpResponse.
     */
    private void sendHttpRequest(String url, final ResultCallback<String> callback) {

        final Request request = new Request("SEND_HTTP_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());

        request.put("method", "POST");
        request.put("url", url);
        String body = "{\"type\":\"GROUP_REQUEST_READ\"}";
        request.put("payload", body);

        Log.d(TAG, "sendHttpRequest: req={}", request);
        client.sendRequest(request, (resp, trans) -> {
            handleHttpResponse(callback, resp, trans);
        });
    }

    /**
     * callback is dereferenced without a null check, so callers must pass one; fetchGroupInfo
     * always does. A success without data passes null as the body.
     */
    private static void handleHttpResponse(ResultCallback callback, ApiResponse resp,
        String transaction) {
        Log.d(TAG, "sendHttpRequest: resp received");
        if (resp.isSuccess()) {
            ResponseData data = resp.getData();
            String respBody = data != null ? data.getString("content") : null;
            callback.onSuccess(respBody);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * A success carries no result, so null is reported as the Void value.
     */
    private static void handleEmailPhoneResponse(ResultCallback callback, ApiResponse resp,
        String transaction) {
        Log.d(TAG, "updateUserEmailOrPhoneNum: response={}", resp);
        if (resp.isSuccess()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }


    // The cached default group is kept for one day
    private boolean isCacheExpired() {
        // elapsedRealtime counts from boot, so wall-clock changes don't affect expiry; for
        // example, stored at 1,000 ms, it is expired from 86,401,000 ms. With nothing cached this
        // returns false.
        return cachedGroup != null &&
            ((SystemClock.elapsedRealtime() - cacheTime) >= 86400000L);
    }

    /**
     * Parses the "weekdays" array of the current group's office-hour JSON string into
     * WeekdaySetting items. An empty string, malformed JSON or a missing array gives
     * Collections.emptyList(), which callers cannot add to.
     */
    public List<WeekdaySetting> getOfficeHours() {
        String jsonString = getCurrentGroup().getOfficeHour();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject officeHour = new JSONObject(jsonString);
                List<WeekdaySetting> result = new ArrayList<>(7);
                JSONArray weekDays = officeHour.optJSONArray("weekdays");
                Log.d(TAG, "getOfficeHours: weekDays={}", weekDays);
                if (weekDays != null) {
                    for (int i = 0; i < weekDays.length(); i++) {
                        WeekdaySetting item = new WeekdaySetting();
                        JSONObject work = weekDays.optJSONObject(i);
                        item.setDayOfWeek(work.optString("day_of_week"));
                        item.setClosed(work.optBoolean("is_close"));
                        item.setStartTime(work.optString("start_time"));
                        item.setEndTime(work.optString("end_time"));
                        result.add(item);
                    }
                    return result;
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Same parsing as getOfficeHours but for "special_days". Entries whose date is the string "0"
     * are left out, so the result can be shorter than the array.
     */
    public List<SpecialDay> getSpecialHours() {
        String jsonString = getCurrentGroup().getOfficeHour();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject officeHour = new JSONObject(jsonString);
                List<SpecialDay> result = new ArrayList<>(7);
                JSONArray specialDays = officeHour.optJSONArray("special_days");
                Log.d(TAG, "getSpecialHours: specialDays={}", specialDays);
                if (specialDays != null) {
                    for (int i = 0; i < specialDays.length(); i++) {
                        JSONObject special = specialDays.optJSONObject(i);
                        String date = special.optString("date");
                        if (!"0".equals(date)) {
                            SpecialDay item = new SpecialDay();
                            item.setDate(date);
                            item.setClosed(special.optBoolean("is_close"));
                            item.setStartTime(special.optString("start_time"));
                            item.setEndTime(special.optString("end_time"));
                            result.add(item);
                        }
                    }
                    return result;
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
        }
        return Collections.emptyList();
    }

    public SsoOption getSettings() {
        // Before loading, a new empty SsoOption is returned each time and not stored, so a later
        // load still takes effect.
        if (orgSettings != null) return orgSettings;
        return new SsoOption();
    }

    public boolean hasGroup() {
        // True with any cached default group, even an expired one.
        return group != null || cachedGroup != null;
    }

    public boolean hasSettings() {
        return orgSettings != null;
    }

    /**
     * Sends READ_OFFICE_HOUR for the current group's id, which is the empty placeholder's id when
     * no group is loaded.
     */
    public void readOfficeHourStatus(ResultCallback<Integer> callback) {
        Log.d(TAG, "readOfficeHourStatus: ");
        Request req = new Request("READ_OFFICE_HOUR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getCurrentGroup().getId());

        Log.d(TAG, "readOfficeHourStatus: req={}", req);
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String transactionId) {
                Log.d(TAG, "readOfficeHourStatus(), response={}", resp.toString());
                if (resp.isSuccess()) {
                    Integer status = 0;
                    final ResponseData data = resp.getData();
                    if (data != null) {
                        try {
                            // A status that is not a decimal integer throws NumberFormatException
                            // and leaves the default 0.
                            status = Integer.valueOf(data.getString("status"));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "", e);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(status);
                    }

                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    public void initGroup(String groupId) {
        // A no-op when the id is empty or a group already exists; it doesn't trigger the
        // app-config or group loads the constructor does.
        if (!TextUtils.isEmpty(groupId) && group == null) {
            group = new Group2(client, groupId, true);
        }
    }

    public void retrieveGroup(String domainUrl, ResultCallback<Group2> callback) {
        // useCache false skips the LRU lookup but still forces a fetch; for the default domain the
        // call still joins an in-flight fetch.
        loadGroup(domainUrl, false, callback);
    }

    public void retrieveDefaultGroup(ResultCallback<Group2> callback) {
        loadGroup(domainUrl, false, callback);
    }

    public void retrieveAppConfig(String webAppId, final ResultCallback<AppConfig> callback) {
        Log.d(TAG, "retrieveAppConfig(), webAppId={}", webAppId);
        configApi.fetchAppConfig(webAppId, new ResultCallback<AppConfig>() {
            @Override
            public void onSuccess(AppConfig item) {
                Log.d(TAG, "retrieveAppConfig() onCompleted, config={}", item);
                // Stored before the callback runs, so getAppConfig already returns it inside the
                // callback; a failure keeps the previous value.
                appConfig = item;
                if (callback != null) {
                    callback.onSuccess(item);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "retrieveAppConfig() onError, errorCode={}, message={}", errorCode,
                    errorMessage);
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    public void retrieveCachedGroup(String domainUrl, ResultCallback<Group2> callback) {
        loadGroup(domainUrl, true, callback);
    }

    public void loadGroup(String domainUrl, boolean useCache, ResultCallback<Group2> callback) {
        if (!TextUtils.isEmpty(domainUrl) && !domainUrl.startsWith("http")) {
            domainUrl = "https://" + domainUrl;
        }
        if (TextUtils.isEmpty(domainUrl)) {
            if (callback != null) {
                callback.onError2(3000, "Domain url is null");
            }
            return;
        }
        if (useCache) {
            // A cache-only lookup with nobody to notify is dropped before any fetch.
            if (callback == null) {
                return;
            }
            Group2 item = groupCache.get(domainUrl);
            if (item != null) {
                Log.d(TAG, "retrieveGroup, use cache instead");
                callback.onSuccess(item);
                return;
            }
        }
        if (NetworkMonitor.getInstance().getNetworkType() == SdkClient.NetworkType.NONE) {
            Log.d(TAG, "retrieveGroup, network disconnected: aborted");
            if (callback != null) {
                callback.onError2(3000, "network disconnected");
            }
            return;
        }
        // Requests for the default domain are coalesced into a single fetch
        final boolean isDefaultDomain = domainUrl.equals(this.domainUrl);
        if (isDefaultDomain) {
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            if (requesting) {
                Log.d(TAG, "retrieveGroup, already requesting {}", pendingCallbacks.size());
                return;
            }
            requesting = true;
        }
        Log.d(TAG, "retrieveGroup, domain={}", domainUrl);
        final String requestedDomain = domainUrl;
        fetchGroupInfo(domainUrl, new ResultCallback<GroupObject>() {
            @Override
            public void onSuccess(final GroupObject item) {
                // Every successful fetch goes into the LRU cache, but only the default domain also
                // updates cachedGroup and its one-day timer.
                groupCache.put(requestedDomain, item);
                if (isDefaultDomain) {
                    cachedGroup = item;
                    cacheTime = SystemClock.elapsedRealtime();
                    try {
                        for (ResultCallback<Group2> pendingCallback : pendingCallbacks) {
                            pendingCallback.onSuccess(item);
                        }
                    } finally {
                        // finally makes sure the queue is cleared and requesting reset even if a
                        // waiting callback throws; otherwise every later default-domain call would
                        // only queue and never fetch.
                        pendingCallbacks.clear();
                        requesting = false;
                    }
                } else if (callback != null) {
                    callback.onSuccess(item);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (isDefaultDomain) {
                    for (ResultCallback<Group2> resultCallback : pendingCallbacks) {
                        resultCallback.onError2(errorCode, errorMessage);
                    }
                    pendingCallbacks.clear();
                    requesting = false;
                } else if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    public void refreshGroup(ResultCallback<Group2> callback) {
        // While the default group is absent or younger than a day the LRU cache is tried first;
        // once expired, useCache is false and the network is used even if groupCache still holds
        // the URL.
        loadGroup(domainUrl, !isCacheExpired(), callback);
    }

    public void retrieveOrgSettings(ResultCallback<SsoOption> callback) {
        // Calls made before the first result each start their own request; each success overwrites
        // orgSettings.
        if (orgSettings != null) {
            if (callback != null) {
                callback.onSuccess(orgSettings);
            }
        } else {
            LoginInteractorImpl api = new LoginInteractorImpl();
            api.retrieveDefaultSsoOptions(new ResultCallback<SsoOption>() {
                @Override
                public void onSuccess(SsoOption settings) {
                    orgSettings = settings;
                    if (callback != null) {
                        callback.onSuccess(settings);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError2(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    public void updateMemberEmailOrPhone(User member, String newEmail, boolean emailOff,
        String newPhoneNum, boolean smsOff, final ResultCallback<Void> callback) {

        final Request req = new Request("UPDATE_MEMBER_EMAIL_PHONE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());

        req.put("user_id", member.getUserId());
        // An empty or null email or phone omits that key, while email_off and sms_off are always
        // sent.
        if (!TextUtils.isEmpty(newEmail)) {
            req.put("email", newEmail);
        }
        req.put("email_off", emailOff);

        if (!TextUtils.isEmpty(newPhoneNum)) {
            req.put("phone_number", newPhoneNum);
        }
        req.put("sms_off", smsOff);
        Log.d(TAG, "updateUserEmailOrPhoneNum: req={}", req);
        client.sendRequest(req, (resp, id) -> handleEmailPhoneResponse(callback, resp, id));
    }

    void release() {
        // Needed when no connection ever came, so the listener doesn't run after release;
        // cachedGroup, groupCache, orgSettings and appConfig are kept.
        MepCoreManager.getInstance().removeConnectedListener(sessionListener);
        if (group != null) {
            group.release();
            group = null;
        }
    }

    /**
     * Returns the list at once, still empty; handleBotsResponse fills it when the response
     * arrives, so a caller reading it right away sees no bots.
     */
    public List<GroupBot> fetchBots(final ResultCallback<List<GroupBot>> callback) {
        final List bots = new ArrayList<>();
        final Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());

        // Uses the current group, so with no group loaded the request targets the empty
        // placeholder's id.
        String groupId = getCurrentGroup().getId();
        req.setObjectId(groupId);
        req.put("property", "group_bot_users");

        Log.d(TAG, "fetchBots: req={}", req);
        client.sendRequest(req, (resp, id) -> {
            handleBotsResponse(groupId, bots, callback, resp, id);
        });

        return bots;
    }

    public AppConfig getAppConfig() {
        return appConfig != null ? appConfig : new AppConfig("", "", "", true);
    }

    /** The session's settings: the current org's. */
    public Group2 getUserSession() {
        return getCurrentGroup();
    }

    /** The meet service settings: the current org's (its session service type). */
    public Group2 getServiceOptions() {
        return getCurrentGroup();
    }

    /** The current org's settings (getCurrentGroup). */
    public Group2 getGroupConfig() {
        return getCurrentGroup();
    }

    /** The current org's settings (getCurrentGroup). */
    public Group2 getOrgConfig() {
        return getCurrentGroup();
    }

    /**
     * An expired cached group is still returned while a fetch with no callback refreshes it in the
     * background. The placeholder is a new Group2 with an empty id on each call, never stored.
     */
    public Group2 getCurrentGroup() {
        if (group != null) {
            return group;
        }
        if (cachedGroup != null) {
            if (isCacheExpired()) {
                retrieveDefaultGroup(null);
            }
            return cachedGroup;
        }
        return new Group2(client, "");
    }

    public void getDefaultGroup(ResultCallback<Group2> callback) {
        // Uses READ_ORG_BY_DOMAIN instead of loadGroup's HTTP fetch; the result is neither
        // coalesced nor cached.
        getGroupByDomain(domainUrl, callback);
    }

    public void getGroupByDomain(String domainUrl, final ResultCallback<Group2> callback) {
        Log.d(TAG, "getGroupObject(), domain={}", domainUrl);
        final Request request = new Request("READ_ORG_BY_DOMAIN");
        request.setRequestId(UUID.randomUUID().toString());
        // An empty or null domain sends the request without a "domain" key.
        if (!TextUtils.isEmpty(domainUrl)) {
            request.put("domain", domainUrl);
        }

        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String refId) {
                Log.d(TAG, "getGroupObject(), response={}", resp.toString());
                if (resp.isSuccess()) {
                    final ResponseData data = resp.getData();
                    if (data != null) {
                        final String orgId = data.getString("org_id");
                        final Group2 item = new Group2(client, orgId);
                        if (callback != null) {
                            callback.onSuccess(item);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(new Group2(client, ""));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Runs the constructor's connected-time loads when the connection arrives. It removes itself
     * first, so those loads happen only once; disconnect events are ignored, and refresh errors
     * are dropped silently here.
     */
    private final MepCoreManager.ConnectedListener sessionListener = new MepCoreManager.ConnectedListener() {
        @Override
        public void onConnectedChanged(boolean connected) {
            if (connected) {
                MepCoreManager.getInstance().removeConnectedListener(sessionListener);

                if (group != null) {
                    retrieveAppConfig(group.getWebappId(), null);
                }
                refreshGroup(new ResultCallback<Group2>() {
                    @Override
                    public void onSuccess(Group2 result) {
                        if (group == null) {
                            retrieveAppConfig(result.getWebappId(), null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                    }
                });
                retrieveOrgSettings(null);
            }
        }
    };

    /**
     * Reads the org served at the given server URL: the URL's host is the org's domain.
     */
    public void fetchServerInfo(String serverUrl, final ResultCallback<Group2> callback) {
        getGroupByDomain(android.net.Uri.parse(serverUrl).getHost(), callback);
    }

    /** The signed-in user. */
    public app.model2.CurrentUser getCurrentUser() {
        return app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser();
    }

    /**
     * The session's connection state, its user and its org's policies, which this manager holds
     * (the client, the current group and the signed-in user).
     */
    public GroupManager getConnectionManager() {
        // Returns this same manager; no separate object exists.
        return this;
    }

    /** The org makes every meet private. */
    public boolean isPrivateMeetingEnforced() {
        // The policy accessors below all read getCurrentGroup, so with no group loaded they answer
        // from the empty placeholder.
        return getCurrentGroup().isPrivateMeetEnabled();
    }

    /** The org requires a password on meets. */
    public boolean isMeetingPasswordEnforced() {
        return getCurrentGroup().isMeetPasswordEnabled();
    }

    /** The org lets meetings be scheduled, so a project shows its meet tab. */
    public boolean isMeetEnabled() {
        return getCurrentGroup().isScheduleMeetingEnabled();
    }

    /** The org lets meets use audio. */
    public boolean isAudioEnabled() {
        return getCurrentGroup().isMeetAudioShown();
    }

    /** The org lets files be shared in meets. */
    public boolean isFileSharingEnabled() {
        return getCurrentGroup().isMeetingFilesharingAllowed();
    }

    /** The org lets members subscribe to channels. */
    public boolean isChannelSupported() {
        return getCurrentGroup().isChannelSubscriptionEnabled();
    }

    /** The org lets attendees chat in meets. */
    public boolean isChatEnabled() {
        return getCurrentGroup().isAttendeeChatEnabled();
    }

    /** The org shows inviting in a meet. */
    public boolean supportsMeetInvite() {
        return getCurrentGroup().isInviteInMeetingShown();
    }

    /** The signed-in user is a guest. */
    public boolean isGuestUser() {
        return getCurrentUser().isGuestUser();
    }

    /** The signed-in user's full name. */
    public String getCurrentUserName() {
        return app.media2.DisplayNames.userFullName(getCurrentUser());
    }

    /**
     * The session works from what it holds alone, the server lost (the Files tab then loads only its
     * recent files; connected, it loads its actions too).
     */
    public boolean isReady() {
        // True exactly when the client's sync state is OFFLINE, the same as isOffline.
        return isOffline();
    }

    /** The session is synced with the server. */
    public boolean isOnline() {
        // Any sync state other than ONLINE gives false.
        return client.getSyncState() == SdkClient.SyncState.ONLINE;
    }

    /** The session has lost the server. */
    public boolean isOffline() {
        return client.getSyncState() == SdkClient.SyncState.OFFLINE;
    }

    /** The client's session id. */
    public String getSessionId() {
        return client.getSessionId();
    }

    /** The current org's settings (getCurrentGroup), as the channel presenter reads them. */
    public app.model2.Group2 getAccountInfo() {
        return getCurrentGroup();
    }

    /** The org's settings (getOrgConfig) under the name the dashboard calls. */
    public Group2 getOrgSettings() {
        return getOrgConfig();
    }
}
