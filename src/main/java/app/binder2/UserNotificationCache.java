package app.binder2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.model2.UserNotification;
import app.network.SdkClient;
import protocol.Request;
import protocol.ResponseData;

/**
 * The signed-in user's notifications, kept by id from the "notifications" list of the user's
 * object.
 */
final class UserNotificationCache extends ObjectRepository<UserNotification> {
    private final HashMap<String, UserNotification> byId = new HashMap<>();

    UserNotificationCache(SdkClient client) {
        super(client);

        TAG = UserNotificationCache.class.getSimpleName();
    }

    @Override
    protected Request createSubscribeRequest() {
        Request request = new Request("RETRIEVE_LIST");
        request.setSessionId(coreClient.getSessionId());
        request.put("property", "notifications");
        return request;
    }

    @Override
    protected Collection<UserNotification> loadData() {
        return new ArrayList<>(byId.values());
    }

    @Override
    protected void clearData() {
        byId.clear();
    }

    @Override
    protected Collection<ResponseData> parseItems(ResponseData data) {
        List<ResponseData> items = data != null ? data.getList("notifications") : null;

        return items == null ? Collections.emptyList() : items;
    }

    @Override
    protected Collection<UserNotification> convertItems(Collection<ResponseData> dataList) {
        byId.clear();

        for (ResponseData data : dataList) {
            UserNotification notification = parseNotification(data, coreClient.getSessionId());
            if (notification != null) {
                byId.put(notification.getId(), notification);
            }
        }

        return new ArrayList<>(byId.values());
    }

    @Override
    protected void classifyChanges(
            Collection<ResponseData> dataList,
            Collection<UserNotification> added,
            Collection<UserNotification> updated,
            Collection<UserNotification> deleted) {
        for (ResponseData data : dataList) {
            UserNotification notification = parseNotification(data, coreClient.getSessionId());
            if (notification == null) continue;

            String id = notification.getId();
            UserNotification old = byId.get(id);

            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (old == null) {
                    byId.put(id, notification);
                    added.add(notification);
                } else {
                    updated.add(old);
                }
            } else if ("DELETE".equals(operation) && old != null) {
                byId.remove(id);
                deleted.add(old);
            }
        }
    }

    private static UserNotification parseNotification(ResponseData data, String userObjectId) {
        String id = data.getString("id");
        if (TextUtils.isEmpty(id)) return null;

        return new UserNotification(userObjectId, id);
    }
}
