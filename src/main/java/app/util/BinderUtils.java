package app.util;

import java.util.HashMap;
import java.util.Map;

import app.model2.Board;
import app.model2.FolderItem;
import app.model2.UserBinder;

/**
 * Rules over a user's binders, read from the binder's own properties.
 */
public final class BinderUtils {

    /** The folder that each binder's next upload or new folder goes into, by board id. */
    private static final Map<String, FolderItem> binderFolders = new HashMap<>();

    private BinderUtils() {
    }

    /**
     * Records folder as the target of the binder's next upload or new folder; null is the root.
     */
    public static void setBinderFolder(Board binder, FolderItem folder) {
        synchronized (binderFolders) {
            binderFolders.put(binder.getObjectId(), folder);
        }
    }

    /**
     * A binder that is deleted or inactive is hidden from the user's lists.
     */
    public static boolean isHidden(UserBinder binder) {
        return isHiddenBinder(binder);
    }

    public static boolean isHiddenBinder(UserBinder binder) {
        return binder == null || binder.isDeleted() || binder.isInactive();
    }

    /**
     * The inbox binder is the system's own, not one the user made.
     */
    public static boolean isSystemBinder(UserBinder binder) {
        return binder != null && binder.isInbox();
    }

    /**
     * A binder whose push notification level was never set gets the default settings.
     */
    public static boolean needsDefaultNotificationSettings(UserBinder binder) {
        return binder != null && !binder.hasPushNotificationLevel();
    }
}
