/*
 * Declares the operations of a chat session built on feeds: subscribing to, paging and finding
 * feeds, listing pending invites, posting text, voice and instant comments, editing, pinning or
 * removing feeds and their resources, and attaching a board whose changes reach a SessionListener.
 * Each default method gives an alternate name to an abstract one and only forwards its arguments,
 * so implementers supply just the abstract set. Results come back through ResultCallback, carrying
 * a Feed, a token string, a collection or nothing.
 */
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

public interface SessionInteractor {
    void subscribeAllFeeds(ResultCallback<Collection<Feed>> callback);

    Feed createVoiceMessageFeed(String id);

    Feed findFeed(String id);

    void sendComment(String name, String password, List<String> ownerIds, String type, ResultCallback<Feed> callback);

    void updateTextMessage(Feed feed, String meetLink, String linkMessage, List<String> lockedMembers, boolean passwordEnabled, String password, Conversation conversation, ChatSettings chatSettings, ResultCallback<Void> callback);

    /**
     * Still abstract despite the deprecation, so every implementer must provide it.
     */
    @Deprecated
    void createTodoFromTitle(String name, String id, List<String> ownerIds, ResultCallback<Todo> callback);

    void deleteUrlPreview(Note board, ResultCallback<Void> callback);

    void deleteComment(Note board, ResultCallback<Void> callback);

    default void deletePostback(Note comment, ResultCallback<Void> callback) {
        // Same call as deleteComment, so an implementation's deleteComment decides what this does
        // too.
        deleteComment(comment, callback);
    }

    /** The form the chat presenter calls: removes the comment's URL preview. */
    default void sendComment(Note comment, ResultCallback<Void> callback) {
        // This two-argument overload shares only its name with the five-argument sendComment
        // above, which creates a Feed.
        deleteUrlPreview(comment, callback);
    }

    void sendTextMessage(String id, String memberId, List<String> ownerIds, String type,
                          Entity entity, Conversation cachedConversation, ChatSettings cachedChatSettings, ResultCallback<Feed> callback);

    void createWebappToken(Feed feed, ResultCallback<String> callback);

    void subscribePendingInvites(ResultCallback<Collection<Feed>> callback);

    void copyFeedResource(Feed feed, UserBinder owner, FolderItem toFolderItem,
                         String desPath, final ResultCallback<Void> callback);

    void setFavorite(Feed feed, boolean pinned, ResultCallback<Void> callback);

    void sendVoiceMessage(Feed feed, String desPath, long accessTime, String memberIds,
                            Entity entity, Conversation cachedConversation, ResultCallback<Void> callback);

    void sendVoiceComment(Feed feed, String folderId, long timestamp, String feedId, ResultCallback<Void> callback);

    void deleteFeedResource(Feed feed, ResultCallback<Void> callback);

    void createInstantComment(String userId, String cdmId, String folderId, String feedId,
                        Conversation cachedConversation, ResultCallback<Void> callback);

    void getFeedsByPagination(Long lastSearchTime, Integer limit, Integer offset,
                     ResultCallback<Collection<Feed>> callback);

    /**
     * Takes the listener that receives SessionListener callbacks; init is an alias for this
     * method.
     */
    void attachBoard(Board feed, SessionListener listener);

    /** Attaches the board, as attachBoard. */
    default void init(Board board, SessionListener listener) {
        attachBoard(board, listener);
    }

    /** Sets the message interceptor, as setInterceptor. */
    default void setContentHandler(MessageInterceptor interceptor) {
        setInterceptor(interceptor);
    }

    /** Posts a text comment, as createInstantComment. */
    default void sendTextMessage(String text, String cdmId, String folderId, String feedId,
                                 Conversation cachedConversation, ResultCallback<Void> callback) {
        // All six arguments are passed through unchanged and in the same order.
        createInstantComment(text, cdmId, folderId, feedId, cachedConversation, callback);
    }

    void release();

    void updateUrlPreview(Feed feed, String desPath, Conversation cachedConversation, ResultCallback<Void> callback);

    void removeFeed(Feed feed, boolean isArchived, ResultCallback<Void> callback);

    void setFeedStatus(Feed feed, int status, ResultCallback<Void> callback);

    void setInterceptor(MessageInterceptor mediaMessageInterceptor);

    void setAttachmentProcessor(DataListener<ChatSettings> listener);

    /**
     * Declares no members.
     */
    interface SessionMarker {
    }

    interface SessionListener {
        void onFeedsAdded(List<Feed> feeds);

        void onFeedsUpdated(List<Feed> feeds);

        void onFeedsRemoved(List<Feed> feeds);

        void onSessionEnded();
    }

    /**
     * Makes onSessionEnded a no-op, so subclasses implement only the three feed callbacks.
     */
    abstract class EmptySessionListener implements SessionListener {
        @Override
        public void onSessionEnded() {
        }
    }
}
