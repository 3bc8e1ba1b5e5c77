package routing;

/**
 * What a tapped notification leaves behind for the screens that open after it: the id of the meet
 * it asked to join.
 */
public final class NotificationCache {

    private static final NotificationCache INSTANCE = new NotificationCache();

    private String pendingMeetId;

    private NotificationCache() {
    }

    public static NotificationCache getInstance() {
        return INSTANCE;
    }

    public synchronized void setPendingMeetId(String meetId) {
        pendingMeetId = meetId;
    }

    public synchronized String getPendingMeetId() {
        return pendingMeetId;
    }
}
