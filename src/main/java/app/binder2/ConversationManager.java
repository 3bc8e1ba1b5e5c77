package app.binder2;

import android.content.Context;

import app.model2.Board;
import app.interactor.ResultCallback;
import app.model2.UserBinder;

import java.util.Collection;
import java.util.Map;

/**
 * The user's conversations, over the user board cache, the service-request syncer and the ACD board
 * cache that MepCoreManager builds before it; with the rules that tell conversations apart.
 */
public class ConversationManager {

    private final UserBoardCache userBoardCache;
    private final SrBoardSyncer srBoardSyncer;
    private final AcdBoardCache acdBoardCache;
    private final Context context;

    public ConversationManager(UserBoardCache userBoardCache, SrBoardSyncer srBoardSyncer, AcdBoardCache acdBoardCache, Context context) {
        this.userBoardCache = userBoardCache;
        this.srBoardSyncer = srBoardSyncer;
        this.acdBoardCache = acdBoardCache;
        this.context = context;
    }

    /**
     * Called by MepCoreManager when the session ends; the caches are released by MepCoreManager
     * itself.
     */
    public void release() {
    }

    /**
     * A conversation board that is not inactive.
     */
    public static boolean isActiveBoard(Board board) {
        return board != null && board.isConversation() && !board.isInactive();
    }

    /**
     * A conversation binder that is not inactive.
     */
    public static boolean isActiveConversation(UserBinder binder) {
        return binder != null && binder.isConversation() && !binder.isInactive();
    }

    /**
     * A binder of a relation (a user and the internal user who serves them).
     */
    public static boolean isRelationConversation(UserBinder binder) {
        return binder != null && binder.isRelation();
    }

    /**
     * The user's boards of relations with each of the given users, keyed by user id; filled when
     * the server answers.
     */
    public Map<String, Collection<UserBinder>> getConversationsByIds(Collection<String> userIds) {
        return userBoardCache.findRelationBoards(userIds);
    }

    public void addRelationListener(ObjectListener<UserBinder> listener) {
        userBoardCache.addListener(listener);
    }

    public void removeRelationListener(ObjectListener<UserBinder> listener) {
        userBoardCache.removeListener(listener);
    }

    /**
     * The user's conversation with a relation, or null when there is none. The kind code that
     * callers pass is not part of the lookup request.
     */
    public void findChat(String userId, int kind, ResultCallback<UserBinder> callback) {
        queryMyRelationConversation(userId, kind, callback);
    }

    public void queryRelationConversation(String userId, int kind, ResultCallback<UserBinder> callback) {
        queryMyRelationConversation(userId, kind, callback);
    }

    public void fetchFirstMatching(String userId, int kind, ResultCallback<UserBinder> callback) {
        queryMyRelationConversation(userId, kind, callback);
    }

    /**
     * The relation kind to look up with a peer: 7 when exactly one of the current user and the peer
     * is internal, else 1.
     */
    public static int getConversationType(app.model2.User peer) {
        return app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser() != peer.isInternalUser() ? 7 : 1;
    }

    public void queryMyRelationConversation(String userId, int kind, ResultCallback<UserBinder> callback) {
        userBoardCache.findRelationBoard(userId, callback);
    }

    /** The user's binder of this board id, as the binder list holds it; null when it holds none. */
    public UserBinder getUserBinder(String boardId) {
        return userBoardCache.getBoard(boardId);
    }

    /** The user's binder of this board id (getUserBinder). */
    public UserBinder getConversation(String boardId) {
        return getUserBinder(boardId);
    }

    /** The user's binders, as the binder list holds them. */
    public java.util.List<UserBinder> getBinders() {
        return new java.util.ArrayList<>(userBoardCache.getData());
    }

    /** Whether the user's boards are subscribed to, so that the board cache follows the server. */
    public boolean isLoaded() {
        return userBoardCache.isActive();
    }

    /** Loads the next page of the user's boards; new ones reach the listeners first. */
    public void loadBinders(ResultCallback<Void> callback) {
        userBoardCache.refresh(callback);
    }

    /** The user's conversations that the binder list holds now. */
    public Collection<UserBinder> getSharedConversations() {
        return userBoardCache.loadData();
    }

    /** Whether older pages of the user's boards remain to be loaded (loadBinders loads the next). */
    public boolean isOpenBoardsLoaded() {
        return userBoardCache.hasMorePages();
    }

    /** Every conversation the user has with a relation, or null when there is none. */
    public void queryMyRelationConversations(String userId, int kind, ResultCallback<java.util.List<UserBinder>> callback) {
        userBoardCache.findRelationBoardList(userId, callback);
    }

    /**
     * The user's binders of these board ids: the held ones first, then those the server answers
     * with; on an error only the held ones.
     */
    public void fetchBinders(Collection<String> boardIds, ResultCallback<Collection<UserBinder>> callback) {
        userBoardCache.getBoards(boardIds, callback);
    }

    /** The user's binder of this board id, or null when neither the list nor the server has it. */
    public void fetchBinder(String boardId, ResultCallback<UserBinder> callback) {
        userBoardCache.getBoards(java.util.Collections.singletonList(boardId), new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> binders) {
                callback.onSuccess(binders == null || binders.isEmpty() ? null : binders.iterator().next());
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }

    /** Every relation board with the user, as the channel presenter looks them up; null when none. */
    public void getBindersByType(String userId, int kind, ResultCallback<java.util.List<UserBinder>> callback) {
        userBoardCache.findRelationBoardList(userId, callback);
    }

    /** The same as fetchBinder. */
    public void loadBinder(String boardId, ResultCallback<UserBinder> callback) {
        fetchBinder(boardId, callback);
    }

    // The names that the dashboard and the relation lists call.

    public void addSharedListener(ObjectListener<UserBinder> listener) {
        addRelationListener(listener);
    }

    public void removeSharedListener(ObjectListener<UserBinder> listener) {
        removeRelationListener(listener);
    }

    /** A copy of the binders that the binder list holds now. */
    public Collection<UserBinder> getAllBinders() {
        return new java.util.ArrayList<>(getSharedConversations());
    }

    /** The active relation conversation with the user, or null. */
    public UserBinder findBinderByUser(String userId) {
        for (UserBinder binder : getSharedConversations()) {
            if (isRelationConversation(binder) && !binder.isInactive() && isWithUser(binder, userId)) {
                return binder;
            }
        }
        return null;
    }

    /** The relation conversation with the user that is not active yet, or null. */
    public UserBinder findPendingBinderByUser(String userId) {
        for (UserBinder binder : getSharedConversations()) {
            if (isRelationConversation(binder) && binder.isInactive() && isWithUser(binder, userId)) {
                return binder;
            }
        }
        return null;
    }

    /** The meets that the binder list holds. */
    public java.util.List<UserBinder> getMeetBinders() {
        java.util.List<UserBinder> meets = new java.util.ArrayList<>();
        for (UserBinder binder : getSharedConversations()) {
            if (binder.isMeet()) {
                meets.add(binder);
            }
        }
        return meets;
    }

    private static boolean isWithUser(UserBinder binder, String userId) {
        app.model2.User peer = app.media2.BinderUtil.getPeerUser(binder);
        return peer != null && userId != null && userId.equals(peer.getUserId());
    }

    /** findBinderByUser, under the name the relation list calls. */
    public UserBinder getFirstConversation(String userId) {
        return findBinderByUser(userId);
    }

    /** findPendingBinderByUser, under the name the relation list calls. */
    public UserBinder findRelationConversation(String userId) {
        return findPendingBinderByUser(userId);
    }

    /** getMeetBinders, under the name the relation list calls. */
    public java.util.List<UserBinder> getPendingConversations() {
        return getMeetBinders();
    }

    /** The relation conversations that the binder list holds, as the relation list calls them. */
    public Collection<UserBinder> getMemberConversations() {
        java.util.List<UserBinder> relations = new java.util.ArrayList<>();
        for (UserBinder binder : getSharedConversations()) {
            if (isRelationConversation(binder)) {
                relations.add(binder);
            }
        }
        return relations;
    }
}
