package app.interactor;

import java.util.List;

import app.model2.Feed;
import app.model2.FeedEntry;

/**
 * Data access layer interactor of member lifecycle.
 *
 */
public interface BoardMemberInteractor {

    /**
     * The listener for Meet action.
     */
    interface MeetActionListener {
        /**
         * Callbacks for the current user's Meet actions.
         */
        void onJoined();
        void onDeclined();
        void onLeft();

        void onFlowUpdated();

        void onFlowDeleted();

        void onTodoUpdated();
    }

    /**
     * Member list event listener.
     *
     */
    interface MemberListListener {
        void onMembersAdded(List<Feed> data);
        void onMembersUpdated(List<Feed> data);
        void onMembersRemoved(List<Feed> data);
    }

    /**
     * Setup finishes through the callback, not on return.
     */
    void init(ResultCallback<Void> callback);
    void setAutoJoin(boolean autoJoin, ResultCallback<Void> callback);
    void fetchMembers(ResultCallback<List<Feed>> callback);
    /**
     * Registers both listeners for the given feed entry.
     */
    void observeMembers(FeedEntry entry, MeetActionListener meetListener, MemberListListener listener);
    void clear();

}
