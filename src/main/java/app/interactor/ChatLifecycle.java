package app.interactor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model2.Board;
import app.model2.UserBinder;
import app.request.ChatSearchRequest;

/**
 * Chat life cycle
 */
public interface ChatLifecycle {
    /**
     * Changes arrive in batches: each callback carries a list of binders.
     */
    interface ChatLifecycleListener {
        void onBindersAdded(List<UserBinder> binder);
        void onBindersUpdated(List<UserBinder> binder);
        void onBindersRemoved(List<UserBinder> binder);
    }
    void setListener(ChatLifecycleListener listener);

    /** Starts telling the listener of the user's binder changes (setListener). */
    default void init(ChatLifecycleListener listener) {
        setListener(listener);
    }

    /** Stops telling of the changes (release). */
    default void cleanup() {
        release();
    }

    void release();

    /**
     * Creation variants differ by owner id: orgId here, groupId in queryMeetByKey.
     */
    void queryMeet(String name, String message, String orgId, ResultCallback<UserBinder> callback);
    void queryMeetByKey(String name, String message, String groupId, ResultCallback<UserBinder> callback);

    /** The user's binder of the meet of this session key on this board (queryMeet). */
    default void loadBinderWithSession(String sessionKey, String boardId, String password, ResultCallback<UserBinder> callback) {
        queryMeet(sessionKey, boardId, password, callback);
    }
    /**
     * batchSize is a long. withUserMetadata is the same flag that retrieveContentLibraryBinders and startConversation take.
     */
    void createACDSRBinder(String title, String message,
                            final long batchSize,
                            final boolean includeKeywords,
                            final boolean withUserMetadata,
                            final String cursor,
                            final String contactId,
                            final Map<String, String> metadata,
                            final List<Variables> include,
                            final ResultCallback<UserBinder> callback);
    /**
     * Lookups go by binder id, or in createBlankWorkflow by org id plus activity id. All of them answer
     * through the callback.
     */
    void queryUserBinders(String binderId, ResultCallback<UserBinder> callback);

    /** The user's binder of this board id (queryUserBinders). */
    default void getBinderById(String binderId, ResultCallback<UserBinder> callback) {
        queryUserBinders(binderId, callback);
    }

    /** The user's binder of this board id (queryUserBinders). */
    default void queryBinder(String binderId, ResultCallback<UserBinder> callback) {
        queryUserBinders(binderId, callback);
    }

    void createTempBoard(ResultCallback<UserBinder> callback);
    void queryMeet(String binderId, ResultCallback<UserBinder> callback);
    void createBlankWorkflow(String orgId, String activityId, ResultCallback<UserBinder> callback);
    void subscribe(boolean refresh, ResultCallback<Collection<UserBinder>> callback);
    void retrieveContentLibraryBinders(String query, String sortBy, boolean isRecent, boolean withUserMetadata, ResultCallback<List<Board>> callback);
    /**
     * The result is a list of Strings, not binders.
     */
    void markBindersAsArchived(List<String> orgIds, boolean excludeOrgIds, boolean includeChannels, ResultCallback<List<String>> callback);
    void deleteBinder(UserBinder binder, ResultCallback<Void> callback);
    void setEnabledTime(UserBinder binder, long time, ResultCallback<Void> callback);
    void deleteBinderById(String binderId, ResultCallback<Void> callback);
    void activateBinder(UserBinder binder, boolean isMute, ResultCallback<Void> callback);
    void markBinderAsFavorite(UserBinder binder, boolean isPin, ResultCallback<Void> callback);
    void duplicateBinder(UserBinder binder, String name, ResultCallback<UserBinder> callback);
    void startConversation(final ChatSearchRequest request, final boolean withUserMetadata, final ResultCallback<UserBinder> callback);
    /**
     * mode and format1 are passed on as given.
     */
    void inviteMembers(UserBinder binder, ChatSearchRequest request, int mode, String format1, boolean isSupervisor, boolean withUserMetadata, ResultCallback<Void> callback);
    void setNotificationLevel(UserBinder binder, int status, ResultCallback<Void> callback);
    void retrieveConversations(ChatSearchRequest request, ResultCallback<List<UserBinder>> callback);
    void deleteTempBoard(ResultCallback<Void> callback);
    void markBinderAsRead(UserBinder binder, ResultCallback<Void> callback);

    /** Mutes or unmutes the binder (activateBinder). */
    default void setRead(UserBinder binder, boolean mute, ResultCallback<Void> callback) {
        activateBinder(binder, mute, callback);
    }
    void acceptBinder(UserBinder binder, ResultCallback<Void> callback);
    void applyDefaultNotificationSettings(UserBinder binder, ResultCallback<Void> callback);
    void createBinder(String binderId, ResultCallback<UserBinder> callback);

    /** Creates a workflow binder of the name and description (createBlankWorkflow). */
    default void createBinder(String name, String description, ResultCallback<UserBinder> callback) {
        createBlankWorkflow(name, description, callback);
    }
    void queryMeetFull(String accountId, String accessKey, String jwtToken, String message, boolean createIfAbsent, ResultCallback<UserBinder> callback);
    void createTempBinder(ResultCallback<UserBinder> callback);
}
