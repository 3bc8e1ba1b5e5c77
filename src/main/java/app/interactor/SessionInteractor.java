package app.interactor;

import java.util.Collection;
import java.util.List;

import app.model2.Board;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FolderItem;
import app.model2.Note;
import app.model2.Todo;
import app.model2.UserBinder;
import app.workflow.DataListener;
import app.chat.ChatSettings;
import app.chat.MessageInterceptor;
import app.conversation.Conversation;

/**
 * Feed (binder) operations for the current session. Results come through ResultCallback, and
 * changes come through SessionListener.
 */
public interface SessionInteractor {
    void fetchFeeds(ResultCallback<Collection<Feed>> callback);

    Feed getFeed(String id);

    void createFeed(String name, String password, List<String> ownerIds, String type, ResultCallback<Feed> callback);

    void updateFeed(Feed feed, String meetLink, String linkMessage, List<String> lockedMembers, boolean passwordEnabled, String password, Conversation conversation, ChatSettings chatSettings, ResultCallback<Void> callback);

    /**
     * Deprecated; callers should not add new uses.
     */
    @Deprecated
    void createTodo(String name, String id, List<String> ownerIds, ResultCallback<Todo> callback);

    void updateNote(Note board, ResultCallback<Void> callback);

    void removeNote(Note board, ResultCallback<Void> callback);

    void createEntityFeed(String id, String memberId, List<String> ownerIds, String type,
                          Entity entity, Conversation cachedConversation, ChatSettings cachedChatSettings, ResultCallback<Feed> callback);

    void getFeedLink(Feed feed, ResultCallback<String> callback);

    void getFeeds(ResultCallback<Collection<Feed>> callback);

    void addFeedToFolder(Feed feed, UserBinder owner, FolderItem toFolderItem,
                         String desPath, final ResultCallback<Void> callback);

    void setFeedPinned(Feed feed, boolean pinned, ResultCallback<Void> callback);

    void updateFeedPosition(Feed feed, String desPath, long accessTime, String memberIds,
                            Entity entity, Conversation cachedConversation, ResultCallback<Void> callback);

    void updateFeedTimestamp(Feed feed, String folderId, long timestamp, String feedId, ResultCallback<Void> callback);

    void deleteFeed(Feed feed, ResultCallback<Void> callback);

    void deleteFeedById(String userId, String cdmId, String folderId, String feedId,
                        Conversation cachedConversation, ResultCallback<Void> callback);

    /**
     * The search arguments are boxed types, so the signature accepts null for each.
     */
    void searchFeeds(Long lastSearchTime, Integer limit, Integer offset,
                     ResultCallback<Collection<Feed>> callback);

    void setSessionListener(Board feed, SessionListener listener);

    void reset();

    void renameFeed(Feed feed, String desPath, Conversation cachedConversation, ResultCallback<Void> callback);

    void setFeedArchived(Feed feed, boolean isArchived, ResultCallback<Void> callback);

    void setFeedStatus(Feed feed, int status, ResultCallback<Void> callback);

    void addMessageInterceptor(MessageInterceptor mediaMessageInterceptor);

    void addChatSettingsListener(DataListener<ChatSettings> listener);

    /**
     * Declares no methods.
     */
    interface SessionMarker {
    }

    /**
     * Receives feed additions, updates and removals in batches, plus the end of the session.
     */
    interface SessionListener {
        void onFeedsAdded(List<Feed> feeds);

        void onFeedsUpdated(List<Feed> feeds);

        void onFeedsRemoved(List<Feed> feeds);

        void onSessionEnded();
    }

    /**
     * Only onSessionEnded gets a no-op body. Subclasses must still implement the three feed
     * callbacks.
     */
    abstract class EmptySessionListener implements SessionListener {
        @Override
        public void onSessionEnded() {
        }
    }
}
