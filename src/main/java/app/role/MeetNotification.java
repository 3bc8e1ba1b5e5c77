package app.role;

import androidx.core.app.NotificationManagerCompat;

import app.interactor.AppContext;

/**
 * The ongoing meet notification, which the meet worker shows under the id -1001.
 */
public final class MeetNotification {

    /** The id the meet worker shows the notification under. */
    private static final int NOTIFICATION_ID = -1001;

    private MeetNotification() {
    }

    /** Removes the ongoing meet notification. */
    public static void cancel() {
        NotificationManagerCompat.from(AppContext.getAppContext()).cancel(NOTIFICATION_ID);
    }
}
