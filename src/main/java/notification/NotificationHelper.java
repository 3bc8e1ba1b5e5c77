package notification;

import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the app's notification hooks: the listeners of a meet's ring (started, handled, ended,
 * canceled), and the filter that tells which shown notifications are read or expired.
 */
public final class NotificationHelper {

    /** Hears the ring of a meet, by its session key. */
    public interface MeetRingListener {
        void onMeetCanceled(String sessionKey);

        void onMeetRingHandled(String sessionKey);

        void onMeetRingStarted(String sessionKey);

        void onMeetRingEnded(String sessionKey);
    }

    /** Tells which shown notifications are out of date. */
    public interface NotificationFilter {
        /** Whether the notification of the session is older than the time (ms). */
        boolean isExpired(StatusBarNotification notification, String sessionKey, long time);

        /** The notifications whose items the user has read. */
        List<StatusBarNotification> getReadNotifications(StatusBarNotification[] all);
    }

    private static final NotificationHelper INSTANCE = new NotificationHelper();

    private final List<MeetRingListener> meetRingListeners = new CopyOnWriteArrayList<>();
    private volatile NotificationFilter notificationFilter;

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    public void addMeetRingListener(MeetRingListener listener) {
        if (listener != null && !meetRingListeners.contains(listener)) {
            meetRingListeners.add(listener);
        }
    }

    /** The meet rings: its listeners take its notification down while it rings. */
    public void meetRingStarted(String sessionKey) {
        for (MeetRingListener listener : meetRingListeners) {
            listener.onMeetRingStarted(sessionKey);
        }
    }

    /** The user answered the ring (accepted or declined). */
    public void meetRingHandled(String sessionKey) {
        for (MeetRingListener listener : meetRingListeners) {
            listener.onMeetRingHandled(sessionKey);
        }
    }

    /** The ring screen closed: a ring left unanswered shows its notification again. */
    public void meetRingEnded(String sessionKey) {
        for (MeetRingListener listener : meetRingListeners) {
            listener.onMeetRingEnded(sessionKey);
        }
    }

    /** The caller ended the meet while it rang: its notification goes. */
    public void meetCanceled(String sessionKey) {
        for (MeetRingListener listener : meetRingListeners) {
            listener.onMeetCanceled(sessionKey);
        }
    }

    public void setNotificationFilter(NotificationFilter filter) {
        notificationFilter = filter;
    }

    /** Drops the filter (pushes are off); the ring listeners stay. */
    public void release() {
        notificationFilter = null;
    }
}
