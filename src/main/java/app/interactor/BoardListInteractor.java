/*
 * Declares data access for a list of Feed items: removing mentions before a time or by id,
 * refreshing with an optional cache update, fetching mentions between two times, and subscribing a
 * listener to an Entity so it receives lists of added, updated and removed Feed items.
 */
package app.interactor;

import java.util.HashMap;
import java.util.List;

import app.model2.Entity;
import app.model2.Feed;

public interface BoardListInteractor {

    public static interface BoardListListener {
        void onAdded(List<Feed> feedList);
        void onUpdated(List<Feed> feedList);
        void onRemoved(List<Feed> feedList);
    }

    void cleanup();
    void removeMentionsBefore(long beforeTime, ResultCallback<Void> callback);
    void removeMention(String feedId, ResultCallback<Void> callback);
    /**
     * subscribe selects whether the result should refresh the cache.
     */
    void refresh(ResultCallback<List<Feed>> callback, boolean updateCache);
    void fetchMentions(ResultCallback<HashMap<Long, List<Feed>>> callback, long beforeTime, long afterTime);
    <T extends Entity> void subscribe(T e, BoardListListener listener);
}
