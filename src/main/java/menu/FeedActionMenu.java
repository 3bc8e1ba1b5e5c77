package menu;

import app.contact.ChatItem;

/**
 * The action menu of one feed item in the chat: showing it hands the item to the listener, which
 * opens the item's actions.
 */
public class FeedActionMenu {

    public interface Listener {
        void onShowFeedActions(ChatItem item);
    }

    private final Listener listener;

    public FeedActionMenu(Listener listener) {
        this.listener = listener;
    }

    public void show(ChatItem item) {
        listener.onShowFeedActions(item);
    }
}
