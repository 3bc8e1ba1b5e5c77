package app.interactor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model2.Board;
import app.model2.UserBinder;
import data.ChatSearchRequest;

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
    void addListener(ChatLifecycleListener listener);

    void release();

    /**
     * Creation variants differ by owner id: orgId here, groupId in createBinderForGroup.
     */
    void createBinder(String name, String message, String orgId, ResultCallback<UserBinder> callback);
    void createBinderForGroup(String name, String message, String groupId, ResultCallback<UserBinder> callback);
    /**
     * batchSize is a long. withUserMetadata is the same flag that getBoards and openBinder take.
     */
    void createCustomBinder(String title, String message,
                            final long batchSize,
                            final boolean includeKeywords,
                            final boolean withUserMetadata,
                            final String cursor,
                            final String contactId,
                            final Map<String, String> metadata,
                            final List<Variables> include,
                            final ResultCallback<UserBinder> callback);
    /**
     * Lookups go by binder id, or in findBinder by org id plus activity id. All of them answer
     * through the callback.
     */
    void getBinder(String binderId, ResultCallback<UserBinder> callback);
    void getCurrentBinder(ResultCallback<UserBinder> callback);
    void getBinderById(String binderId, ResultCallback<UserBinder> callback);
    void findBinder(String orgId, String activityId, ResultCallback<UserBinder> callback);
    void getBinders(boolean refresh, ResultCallback<Collection<UserBinder>> callback);
    void getBoards(String query, String sortBy, boolean isRecent, boolean withUserMetadata, ResultCallback<List<Board>> callback);
    /**
     * The result is a list of Strings, not binders.
     */
    void filterBinders(List<String> orgIds, boolean excludeOrgIds, boolean includeChannels, ResultCallback<List<String>> callback);
    void deleteBinder(UserBinder binder, ResultCallback<Void> callback);
    void setLastAccessTime(UserBinder binder, long time, ResultCallback<Void> callback);
    void deleteBinderById(String binderId, ResultCallback<Void> callback);
    void setMuted(UserBinder binder, boolean isMute, ResultCallback<Void> callback);
    void setPinned(UserBinder binder, boolean isPin, ResultCallback<Void> callback);
    void renameBinder(UserBinder binder, String name, ResultCallback<UserBinder> callback);
    void openBinder(final ChatSearchRequest request, final boolean withUserMetadata, final ResultCallback<UserBinder> callback);
    /**
     * mode and format1 are passed on as given.
     */
    void updateSettings(UserBinder binder, ChatSearchRequest request, int mode, String format1, boolean isSupervisor, boolean withUserMetadata, ResultCallback<Void> callback);
    void updateStatus(UserBinder binder, int status, ResultCallback<Void> callback);
    void search(ChatSearchRequest request, ResultCallback<List<UserBinder>> callback);
    void clearHistory(ResultCallback<Void> callback);
    void markRead(UserBinder binder, ResultCallback<Void> callback);
    void leaveBinder(UserBinder binder, ResultCallback<Void> callback);
    void archiveBinder(UserBinder binder, ResultCallback<Void> callback);
    void getDirectBinder(String binderId, ResultCallback<UserBinder> callback);
    void createDirectBinder(String accountId, String accessKey, String jwtToken, String message, boolean createIfAbsent, ResultCallback<UserBinder> callback);
    void createDefaultBinder(ResultCallback<UserBinder> callback);
}
