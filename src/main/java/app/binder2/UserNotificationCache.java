package app.binder2;

import app.model2.UserNotification;
import app.network.SdkClient;

/**
 * The signed-in user's notifications, kept by id from the "notifications" list of the user's
 * object.
 */
final class UserNotificationCache extends UserListCache<UserNotification> {

    UserNotificationCache(SdkClient client) {
        super(client, "notifications");

        TAG = UserNotificationCache.class.getSimpleName();
    }

    @Override
    protected UserNotification create(String userObjectId, String id) {
        return new UserNotification(userObjectId, id);
    }
}
