/*
 * Caches server-sent capability limits in two maps, one for the signed-in user and one for a
 * session owner, and answers typed reads from them. fetchUserCap and fetchSessionOwnerCap send
 * GET_USER_CAP or GET_MEET_OWNER_USER_CAP, and handleCapResponse copies a fixed set of user_cap
 * entries into the target map. It stores booleans as 1L or 0L so that getLong can read them. Reads
 * fall back to the user map while the session map is empty. One lazily created instance is shared
 * through getInstance.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.workflow.ServiceLocator;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class UserCapInteractorImpl implements UserCapInteractor {
    private static final String TAG = "UserCapInteractorImpl";

    /**
     * Filled by GET_USER_CAP responses; this class only adds or overwrites entries and never
     * clears it.
     */
    private final Map<String, Object> userCapMap = new HashMap<>();
    /**
     * Not final, because a local fetch replaces it with a new empty map.
     */
    private Map<String, Object> sessionCapMap = new HashMap<>();
    private SdkClient sdk;

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * only once under the JVM's class-initialization rules.
     */
    public static UserCapInteractor getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static final UserCapInteractor instance = new UserCapInteractorImpl();
    }

    private UserCapInteractorImpl() {
        sdk = ServiceLocator.getSdkClient();
    }

    @Override
    public long getLong(int role, String key, long defaultValue) {
        // Role 1 always reads the user's own caps; others prefer the session owner's caps when loaded
        Map<String, Object> map = role == 1 ? userCapMap :
                (sessionCapMap.isEmpty() ? userCapMap : sessionCapMap);
        Object value = map.get(key);
        // Only Long values count; a missing key or a value of any other type yields defaultValue.
        // Example: allow_meet_voip true is stored as 1L, so getLong(1, "allow_meet_voip", 0)
        // returns 1.
        return value instanceof Long ? (Long) value : defaultValue;
    }

    @Override
    public List<String> getStringList(int role, String key) {
        Map<String, Object> map = role == 1 ? userCapMap :
                (sessionCapMap.isEmpty() ? userCapMap : sessionCapMap);
        Object value = map.get(key);
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            // A list is returned only when its first element is a String; an empty list, a list of
            // other types or a non-list gives a new empty list. A match returns the cached list
            // itself.
            if (!list.isEmpty() && list.get(0) instanceof String) {
                return (List<String>) value;
            }
        }
        return new ArrayList<>(0);
    }

    @Override
    public void fetchUserCap(final ResultCallback<Void> callback) {
        final Request req = new Request("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionId(sdk.getSessionId());

        Log.i(TAG, "fetchUserCap(), req={}", req);

        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                // Responses to this request fill userCapMap.
                UserCapInteractorImpl.this.handleCapResponse(response, userCapMap, callback);
            }
        });
    }

    @Override
    public void fetchSessionOwnerCap(String sessionKey, String password, boolean useLocal, final ResultCallback<Void> callback) {
        // A null or empty key returns at once, without calling the callback.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }
        Log.i(TAG, "fetchSessionOwnerCap: useLocal={}", useLocal);
        if (useLocal) {
            // An empty session map: reads fall back to the user's own caps, and a later remote
            // fetch fills this map, not the user's.
            sessionCapMap = new HashMap<>();
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            final Request req = new Request("GET_MEET_OWNER_USER_CAP");
            req.setRequestId(UUID.randomUUID().toString());
            req.setSessionId(sdk.getSessionId());
            req.put("session_key", sessionKey);
            if (!TextUtils.isEmpty(password)) {
                // The password is sent only when it is non-empty.
                req.put("password", password);
            }

            Log.i(TAG, "fetchSessionOwnerCap(), req={}", req);

            sdk.sendRequest(req, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    // The sessionCapMap field is read when the response arrives, so if a local
                    // fetch replaced the map in the meantime, the new map is the one that gets
                    // filled.
                    handleCapResponse(response, sessionCapMap, callback);
                }
            });
        }
    }

    @Override
    public void fetchSessionOwnerCapByKey(final String sessionKey, final ResultCallback<Void> callback) {
        // Always a remote fetch, sent without a password.
        fetchSessionOwnerCap(sessionKey, null, false, callback);
    }

    /**
     * A successful response without data or user_cap still reports success and leaves the map
     * unchanged. Otherwise each listed key is overwritten, entries already in the map under other
     * keys stay, and unlisted server keys are ignored.
     */
    protected void handleCapResponse(ApiResponse response, Map<String, Object> capMap, ResultCallback<Void> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            if (data != null) {
                final ResponseData capData = data.getObject("user_cap");
                if (capData != null) {
                    capMap.put("board_history_max", capData.getLong("board_history_max"));
                    // Booleans become 1L or 0L because getLong accepts only Long values.
                    capMap.put("allow_meet_voip", capData.getBoolean("allow_meet_voip") ? 1L : 0L);
                    capMap.put("allow_meet_telephony", capData.getBoolean("allow_meet_telephony") ? 1L : 0L);
                    capMap.put("team_members_max", capData.getLong("team_members_max"));
                    capMap.put("user_boards_max", capData.getLong("user_boards_max"));
                    capMap.put("board_users_max", capData.getLong("board_users_max"));
                    capMap.put("board_pages_max", capData.getLong("board_pages_max"));
                    capMap.put("session_users_max", capData.getLong("session_users_max"));
                    capMap.put("user_cloud_max", capData.getLong("user_cloud_max"));
                    capMap.put("monthly_upload_max", capData.getLong("monthly_upload_max"));
                    capMap.put("monthly_upload_current", capData.getLong("monthly_upload_current"));
                    capMap.put("monthly_upload_time_left", capData.getLong("monthly_upload_time_left"));
                    capMap.put("client_max_body_size", capData.getLong("client_max_body_size"));
                    capMap.put("meet_duration_max", capData.getLong("meet_duration_max"));
                    capMap.put("allow_meet_recording", capData.getBoolean("allow_meet_recording") ? 1L : 0L);
                    capMap.put("user_agent_max", capData.getLong("user_agent_max"));
                    capMap.put("require_domain_suffix", capData.getBoolean("require_domain_suffix") ? 1L : 0L);
                    capMap.put("group_boards_max", capData.getLong("group_boards_max"));
                    // The one list-valued entry, which getStringList reads.
                    capMap.put("client_allowed_file_types", capData.getStringList("client_allowed_file_types"));
                    capMap.put("allow_board_archive", capData.getBoolean("allow_board_archive") ? 1L : 0L);
                }
            }
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }
}
