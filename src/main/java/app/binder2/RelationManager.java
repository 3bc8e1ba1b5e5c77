package app.binder2;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import java.util.Collection;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.MyProfileInteractorImpl;

import app.util.CollectionUtils;

/**
 * Routes relation changes from the cache to listeners registered per relation. Listeners are keyed
 * by the UserRelation itself, so lookups depend on its equals and hashCode.
 */
public final class RelationManager {
    private static final String TAG = "RelationManager";

    private final ConversationManager source;
    private final RelationCache store;
    private final ArrayMap<UserRelation, ArraySet<RelationListener>> listeners = new ArrayMap<>();
    private final ObjectListener<UserRelation> relationListener = new ObjectListener<UserRelation>() {

        @Override
        public void onUpdated(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsUpdated, " + CollectionUtils.join(items));
            for (UserRelation item : items) {
                ArraySet<RelationListener> rl = listeners.get(item);
                if (rl == null) {
                    continue;
                }
                for (RelationListener listener : rl) {
                    listener.onRelationUpdated(item);
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsDeleted, " + CollectionUtils.join(items));
            for (UserRelation item : items) {
                ArraySet<RelationListener> rl = listeners.get(item);
                if (rl == null) {
                    continue;
                }
                for (RelationListener listener : rl) {
                    listener.onRelationDeleted(item);
                }
                // The entry is dropped after notifying. Listeners of a deleted relation get no
                // further callbacks and need not unsubscribe.
                listeners.remove(item);
            }
        }

        // Loads and creations notify no per-relation listener; only updates and deletions do.
        @Override
        public void onLoaded(Collection<UserRelation> items) {}

        @Override
        public void onCreated(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsCreated, " + CollectionUtils.join(items));
        }
    };

    /**
     * Registers with the store at once. release() must be called to undo this and drop all
     * listeners.
     */
    RelationManager(ConversationManager source, RelationCache store) {
        this.source = source;
        this.store = store;
        store.addListener(relationListener);
    }

    void release() {
        listeners.clear();
        store.removeListener(relationListener);
    }

    /**
     * Matches by user ID, not by object identity.
     */
    private static boolean hasMember(Board board, User user) {
        for (BoardCollaborator c : board.getUsers()) {
            if (c.getUserId().equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches all users first, then active users. Returns null when neither holds a primary
     * collaborator.
     */
    public static BoardCollaborator findPrimaryRelation(Board board) {
        for (BoardCollaborator c : board.getUsers()) {
            if (c.isPrimary()) {
                return c;
            }
        }
        for (BoardCollaborator c : board.getActiveUsers()) {
            if (c.isPrimary()) {
                return c;
            }
        }
        return null;
    }

    public static BoardCollaborator findPrimaryRelationForBoard(UserBinder binder) {
        return findPrimaryRelation(binder.getRecordingSettings());
    }

    /**
     * Only relation boards qualify. A guest counts when listed among the board's users; anyone
     * else counts only when the board's owner is the current user.
     */
    public static boolean isCurrentUserRelated(Board board) {
        if (!board.isRelation()) {
            return false;
        }
        final User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me.isGuestUser()) {
            return hasMember(board, me);
        }
        BoardCollaborator user = board.getOwner();
        return user != null && user.isMyself2();
    }

    public static boolean isCurrentUserBoard(UserBinder binder) {
        return ConversationManager.isRelationConversation(binder);
    }

    /**
     * Get a {@link UserRelation} related to specified board.
     *
     * @param board The specified board.
     * @return a {@link UserRelation} instance, or {@code null} specified board is invalid or {@code
     * UserRelation} cannot be found.
     */
    public UserRelation getUserRelation(Board board) {
        // With phone-number sign-up the primary collaborator identifies the relation; otherwise
        // the board owner does.
        if (isCurrentUserRelated(board)) {
            User user;
            User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPhoneNumberSignUpEnabled()) {
                user = findPrimaryRelation(board);
            } else {
                user = board.getOwner();
            }
            // Either lookup can yield null, for example on a board with no primary collaborator.
            if (user == null) {
                return null;
            }
            return getRelationById(user.getUserId());
        }
        return null;
    }

    /**
     * Get a {@link UserRelation} related to specified board.
     *
     * @param binder The {@code UserBinder} associated to the specified board.
     * @return a {@link UserRelation} instance, or {@code null} specified board is invalid or {@code
     * UserRelation} cannot be found.
     */
    public UserRelation getBoardRelation(UserBinder binder) {
        // Makes the same choice as getUserRelation, but for the board behind a UserBinder.
        if (isCurrentUserBoard(binder)) {
            User user;
            User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPhoneNumberSignUpEnabled()) {
                user = findPrimaryRelationForBoard(binder);
            } else {
                user = binder.getBoard();
            }
            if (user == null) {
                return null;
            }
            return getRelationById(user.getUserId());
        }
        return null;
    }

    /**
     * Get a {@code UserRelation} instance specified by user ID.
     *
     * @param userId The ID of the target user.
     * @return a {@link UserRelation} instance, or {@code null} if the target user or {@code
     * UserRelation} cannot be found.
     */
    @Deprecated
    public UserRelation getRelationById(String userId) {
        return store.findByUserId(userId);
    }

    /** The relation with the user of the id (getRelationById), or null. */
    public UserRelation getRelation(String userId) {
        return getRelationById(userId);
    }

    /**
     * Add a listener to observe relation updates.
     *
     * @param relation The target user relation.
     * @param listener The listener to be added.
     */
    public void addListener(UserRelation relation, RelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}", relation == null ? "null" : relation.toString());
        // The relation may be null; the log line handles that case. A set is created on first
        // subscribe, and adding the same listener twice keeps one entry.
        ArraySet<RelationListener> rl = listeners.get(relation);
        if (rl == null) {
            rl = new ArraySet<>(4);
            listeners.put(relation, rl);
        }
        rl.add(listener);
    }

    /**
     * Remove a listener.
     *
     * @param relation The target user relation.
     * @param listener The listener to be removed.
     */
    public void removeListener(UserRelation relation, RelationListener listener) {
        ArraySet<RelationListener> rl = listeners.get(relation);
        if (rl != null) {
            rl.remove(listener);
            // Empty sets are removed so the map does not keep relations nobody observes.
            if (rl.isEmpty()) {
                listeners.remove(relation);
            }
        }
    }

    /**
     * Listener class for relation updates.
     */
    public interface RelationListener {
        /**
         * Callback method called when this relation is updated.
         *
         * @param relation The updated relation.
         */
        void onRelationUpdated(UserRelation relation);

        /**
         * Callback method called when this relation is deleted.
         *
         * @param relation The deleted relation.
         */
        void onRelationDeleted(UserRelation relation);
    }

    /** getRelation, under the name the relation list calls. */
    public UserRelation getUser(String userId) {
        return getRelation(userId);
    }
}
