package app.interactor;

import java.util.HashMap;
import java.util.List;

import app.model2.Entity;
import app.model2.Feed;

/**
 * Board list access; changes are reported through BoardListListener in batches.
 */
public interface BoardListInteractor {

    public static interface BoardListListener {
        void onBoardsAdded(List<Feed> feedList);
        void onBoardsUpdated(List<Feed> feedList);
        void onBoardsRemoved(List<Feed> feedList);
    }

    void clear();
    void removeBoard(long boardId, ResultCallback<Void> callback);
    void updateBoard(String boardId, ResultCallback<Void> callback);
    /**
     * updateCache selects whether the result should refresh the cache.
     */
    void loadBoards(ResultCallback<List<Feed>> callback, boolean updateCache);
    /**
     * Results are keyed by Long; the time range is given by beforeTime and afterTime.
     */
    void fetchBoards(ResultCallback<HashMap<Long, List<Feed>>> callback, long beforeTime, long afterTime);
    <T extends Entity> void subscribe(T e, BoardListListener listener);
}
