package badges;

import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.model2.UserBinder;

/**
 * The unread count of the user's active conversations, counted again on refresh.
 */
public final class BadgeManager {

    private static final BadgeManager INSTANCE = new BadgeManager();

    private int unreadCount;

    private BadgeManager() {
    }

    public static BadgeManager getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        int count = 0;
        if (MepCoreManager.getInstance().getMessageManager() != null) {
            for (UserBinder binder : MepCoreManager.getInstance().getMessageManager().getSharedConversations()) {
                if (ConversationManager.isActiveConversation(binder)) {
                    count += binder.getFeedUnreadCount();
                }
            }
        }
        unreadCount = count;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
