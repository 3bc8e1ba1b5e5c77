/*
 * Sends notification requests for the current session and exposes a notification cache for
 * listeners. Each request gets a fresh random request id and the client's session id and is sent
 * through the client. The response reaches the caller only if a callback was given. Two methods
 * send the same remove command, one for a single notification id and one for everything before a
 * time. A third records when notifications were last accessed.
 */
package app.binder2;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.UUID;

import app.model2.CurrentUser;
import app.model2.UserNotification;

import app.interactor.ResultCallback;

import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;

public final class UserNotificationManager {
    private static final String TAG = "UserNotificationManager";

    private final UserNotificationCache notificationCache;
    private final SdkClient client;
    private final CurrentUser settings;

    UserNotificationManager(SdkClient client, CurrentUser settings) {
        this.client = client;
        this.settings = settings;
        // The cache is created per manager and emptied by release; listeners added here are
        // registered on it.
        this.notificationCache = new UserNotificationCache(client);
    }

    void release() {
        this.notificationCache.clear();
    }

    /**
     * With a null callback the response is only logged. Success gives onSuccess(null) for the Void
     * result; failure passes on the response's error code and message.
     */
    private static void onDismissResponse(ResultCallback<Void> callback, ApiResponse resp, String requestId) {
        Log.d(TAG, "dismiss: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Access-time updates take no callback, so the response is only logged.
     */
    private static void onAccessTimeUpdated(ApiResponse resp, String requestId) {
        Log.d(TAG, "updateAccessedTime: response={}", resp);
    }

    private static void onDismissAllResponse(ResultCallback<Void> callback, ApiResponse resp, String requestId) {
        Log.d(TAG, "dismissAll: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Dismiss the given notification.
     *
     * @param notification The notification to dismiss.
     * @param callback     The callback to receive the result.
     */
    public void dismissNotification(UserNotification notification, ResultCallback<Void> callback) {
        Request req = new Request("USER_REMOVE_NOTIFICATIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionId(this.client.getSessionId());
        // The notifications field holds a one-element set with this notification's id.
        req.put("notifications", Collections.singleton(notification.getId()));
        this.client.sendRequest(req, (ApiResponse resp, String reqId) -> {
            onDismissResponse(callback, resp, reqId);
        });
    }

    /**
     * Dismiss all notifications before given timestamp.
     *
     * @param timestamp The timestamp to use.
     * @param callback  The callback to receive the result.
     */
    public void dismissNotificationsBefore(long timestamp, ResultCallback<Void> callback) {
        Request req = new Request("USER_REMOVE_NOTIFICATIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionId(this.client.getSessionId());
        // Same command as dismissNotification, but the body names a before_time instead of
        // notification ids.
        req.put("before_time", timestamp);
        this.client.sendRequest(req, (ApiResponse resp, String reqId) -> {
            onDismissAllResponse(callback, resp, reqId);
        });
    }

    /**
     * Add a listener to observe user notifications.
     *
     * @param listener The listener to be added.
     */
    public void addNotificationListener(ObjectListener<UserNotification> listener) {
        this.notificationCache.addListener(listener);
    }

    /**
     * Remove a listener.
     *
     * @param listener The listener to be removed.
     */
    public void removeNotificationListener(ObjectListener<UserNotification> listener) {
        this.notificationCache.removeListener(listener);
    }

    public void updateAccessTime() {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionId(this.client.getSessionId());
        // The access time is the device clock at call time, in epoch milliseconds.
        req.put("notification_accessed_time", System.currentTimeMillis());
        Log.d(TAG, "updateActionAccessTime: req={}", req);
        this.client.sendRequest(req, (ApiResponse resp, String reqId) -> {
            onAccessTimeUpdated(resp, reqId);
        });
    }
}
