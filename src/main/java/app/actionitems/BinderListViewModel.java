package app.actionitems;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.model2.UserBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's active conversations that the dashboard summarises (count and unread), shared by
 * the fragments of the host activity.
 */
public class BinderListViewModel extends ViewModel {

    /** The unread total of the visible binders. */
    public static class Stats {
        private int unreadCount;

        public int getUnreadCount() {
            return unreadCount;
        }
    }

    private final MutableLiveData<List<UserBinder>> visibleBinders = new MutableLiveData<>();
    private final Stats stats = new Stats();

    public LiveData<List<UserBinder>> getVisibleBinders() {
        if (visibleBinders.getValue() == null) {
            reload(null);
        }
        return visibleBinders;
    }

    public Stats getStats() {
        return stats;
    }

    /** Reads the active conversations again; the filter is not used. */
    public void reload(Object filter) {
        List<UserBinder> binders = new ArrayList<>();
        int unread = 0;
        if (MepCoreManager.getInstance().getMessageManager() != null) {
            for (UserBinder binder : MepCoreManager.getInstance().getMessageManager().getSharedConversations()) {
                if (ConversationManager.isActiveConversation(binder)) {
                    binders.add(binder);
                    unread += binder.getFeedUnreadCount();
                }
            }
        }
        stats.unreadCount = unread;
        visibleBinders.setValue(binders);
    }
}
