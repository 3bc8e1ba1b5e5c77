/*
 * Keeps user relations keyed by user id and pushes them to a view and a count listener. Relation
 * events arrive through entryListener, registered in attachView. Loaded or created relations are
 * filtered to drop nonzero-status or deleted ones, and then any relation whose conversations
 * include an unread one is dropped. Conversation events arrive through the presenter itself as an
 * ObjectListener of UserBinder, and a newly created relation conversation removes its peer's
 * entry. Changes that alter the map call refreshView, which reports the count and shows entries
 * sorted newest first, and selecting an entry opens its conversation or falls back to fetching
 * one.
 */
package app.inbox;

import com.belrazo.util.Log;

import app.media2.BinderUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.ResultCallback;

import chat.BinderFolder;

import app.binder2.ConversationManager;
import app.binder2.GroupRepository;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.RelationManager;

/**
 * Inbox address book entry presenter implementation.
 */
public class InboxEntryPresenter implements SearchPresenter, ObjectListener<UserBinder> {
    /**
     * Package-private so ConversationCallback can reach it; it is null after detachView, and every
     * use checks for that.
     */
    SearchListView view;

    private final ConversationManager relationService = MepCoreManager.getInstance().getMessageManager();
    private final GroupRepository eventBus = MepCoreManager.getInstance().getConnectionManager();

    private CountCallback countListener;

    /**
     * Keyed by user id, so a later relation for the same user replaces the earlier one.
     */
    private Map<String, UserRelation> entries = new HashMap<>();

    private final ObjectListener<UserRelation> entryListener = new ObjectListener<UserRelation>() {
        // Mutates the collection in place through the iterator, which needs a modifiable
        // collection; afterwards only unread conversations remain.
        private void removeRead(final Collection<UserBinder> conversations) {
            Iterator<UserBinder> it = conversations.iterator();
            while (it.hasNext()) {
                UserBinder relation = it.next();
                if (relation.isRead()) {
                    it.remove();
                }
            }
        }

        // Drops, in place, relations with any nonzero status as well as deleted ones.
        private void removeInvalid(final Collection<UserRelation> relations) {
            Iterator<UserRelation> it = relations.iterator();
            while (it.hasNext()) {
                UserRelation relation = it.next();
                if (relation.getRelationStatus() != 0) {
                    // Remove all the invalid relations
                    it.remove();
                } else if (relation.isDeleted()) {
                    // Remove all the deleted relations
                    it.remove();
                }
            }
        }

        @Override
        public void onCreated(Collection<UserRelation> relations) {
            // Remove all the invalid relations
            removeInvalid(relations);

            // Returns without refreshing when filtering leaves nothing, so the view is not
            // redrawn.
            if (relations.isEmpty()) {
                return;
            }
            // Query the related conversations to add the new entry.
            Map<String, UserRelation> entryMap = new HashMap<>(relations.size());
            for (UserRelation relation : relations) {
                entryMap.put(relation.getUserId(), relation);
            }

            // Only ids present in the returned map are checked, so a user missing from it keeps
            // their relation.
            Map<String, Collection<UserBinder>> conversationMap = relationService.getConversationsByIds(entryMap.keySet());

            // Now remove the read conversations
            for (String relationId : conversationMap.keySet()) {

                Collection<UserBinder> conversations = conversationMap.get(relationId);
                removeRead(conversations);

                // A non-empty collection after removeRead means the user has at least one unread
                // conversation, so the relation is excluded. For example, conversations [read,
                // unread] become [unread], and the entry is removed.
                if (!conversations.isEmpty()) {
                    entryMap.remove(relationId);
                }
            }
            // Merges into the existing entries, whereas onLoaded replaces the whole map.
            entries.putAll(entryMap);
            refreshView();
        }

        @Override
        public void onLoaded(Collection<UserRelation> relations) {
            // Remove all the invalid relations
            removeInvalid(relations);

            Map<String, UserRelation> entryMap = new HashMap<>(relations.size());
            for (UserRelation relation : relations) {
                entryMap.put(relation.getUserId(), relation);
            }

            // Query the related conversations to add the new entry.
            if (!entryMap.isEmpty()) {
                Map<String, Collection<UserBinder>> conversationMap = relationService.getConversationsByIds(entryMap.keySet());

                // Now remove the read conversations
                for (String relationId : conversationMap.keySet()) {

                    Collection<UserBinder> conversations = conversationMap.get(relationId);
                    removeRead(conversations);

                    if (!conversations.isEmpty()) {
                        entryMap.remove(relationId);
                    }
                }
            }

            // Replaces the map, discarding entries that are not part of this load.
            entries = entryMap;
            refreshView();
        }

        @Override
        public void onUpdated(Collection<UserRelation> changedEntries) {
            for (UserRelation relation : changedEntries) {

                // Updates apply the same status and deleted filters as removeInvalid but do not
                // look up conversations, so an updated relation is stored regardless of unread
                // ones.
                if (relation.getRelationStatus() != 0) {
                    entries.remove(relation.getUserId());
                    continue;
                }

                if (relation.isDeleted()) {
                    entries.remove(relation.getUserId());
                    continue;
                }
                entries.put(relation.getUserId(), relation);
            }

            refreshView();
        }

        @Override
        public void onDeleted(Collection<UserRelation> removedEntries) {
            int removeCount = 0;
            for (UserRelation relation : removedEntries) {
                // Counts only ids that were actually present, so deletes for unknown users cause
                // no refresh.
                if (entries.remove(relation.getUserId()) != null) {
                    removeCount++;
                }
            }

            if (removeCount > 0) {
                refreshView();
            }
        }
    };

    // Sorts conversations by the time of their peer member, newest first.
    Comparator<UserBinder> conversationComparator = (first, second) -> compareRelations(first, second);

    // Sorts entries by time, newest first.
    Comparator<UserRelation> entryComparator = (first, second) -> compareEntries(first, second);

    @Override
    public void attachView(SearchListView view) {
        this.view = view;
        // Entry events come from the connection manager and conversation events from the message
        // manager; both are registered after view is set, so the first refresh can reach it.
        eventBus.addMemberListener(entryListener);
        relationService.addRelationListener(this);
    }

    @Override
    public void detachView() {
        this.view = null;
        eventBus.addChatListener(entryListener);
        relationService.removeRelationListener(this);
    }

    @Override
    public void cleanup() {

    }

    /**
     * Hands the result to ConversationCallback, which shows the conversation id or the error
     * message as a toast on the view.
     */
    private void fetchConversation(UserRelation relation) {
        BinderFolder.fetchConversation(relation, new ConversationCallback(this));
    }

    /**
     * The board whose primary collaborator joined later sorts first; when either board has no
     * primary collaborator, the pair counts as equal.
     */
    private static int compareRelations(UserBinder r1, UserBinder r2) {
        BoardCollaborator m1 = RelationManager.findPrimaryRelationForBoard(r1);
        BoardCollaborator m2 = RelationManager.findPrimaryRelationForBoard(r2);
        if (m1 != null && m2 != null) {
            return m1.getJoinedTime() < m2.getJoinedTime() ? 1 : -1;
        }

        return 0;
    }

    /**
     * Descending by updated time: for times 5 and 9 it returns 1, placing the entry with 9 first;
     * equal times return 0.
     */
    private static int compareEntries(UserRelation f1, UserRelation f2) {
        if (f1.getUpdatedTime() < f2.getUpdatedTime()) {
            return 1;
        }
        return f1.getUpdatedTime() > f2.getUpdatedTime() ? -1 : 0;
    }

    @Override
    public void initialize(CountCallback countListener) {
        this.countListener = countListener;
    }

    /**
     * The count is reported even with no view attached; the list is rebuilt and sorted from the
     * map on every refresh.
     */
    private void refreshView() {
        CountCallback countListener = this.countListener;
        if (countListener != null) {
            countListener.onInboxCount(entries.size());
        }

        if (view != null) {
            // A fresh list is built each time, so sorting never touches the map itself.
            List<UserRelation> itemList = new ArrayList<>(entries.values());
            Collections.sort(itemList, entryComparator);
            view.showItems(itemList);
        }
    }

    @Override
    public void onCreated(Collection<UserBinder> relations) {
        int removeCount = 0;
        // Remove the related conversation in the list
        for (UserBinder relation : relations) {
            // Only relation conversations are considered; all other conversations are skipped.
            if (BinderUtil.isRelationConversation(relation) == false) {
                continue;
            }

            User user = BinderUtil.getPeerUser(relation);
            if (user != null) {
                // Once a conversation with the peer exists, the peer's entry leaves this list.
                UserRelation item = entries.remove(user.getUserId());
                if (item != null) {
                    removeCount++;
                }
            }
        }

        if (removeCount > 0) {
            refreshView();
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> changedConversations) {
        // Do not care about conversation updates
    }

    @Override
    public void onDeleted(Collection<UserBinder> removedConversations) {
        // Do not care about deleted conversations
    }

    @Override
    public void onLoaded(Collection<UserBinder> items) {
    }

    @Override
    public void onItemSelected(UserRelation relation) {
        // Shared by the null-result path and the error path.
        Runnable fallbackExec = () -> fetchConversation(relation);

        // Get the related conversation to open it, otherwise fetch it.
        MepCoreManager.getInstance().getMessageManager().queryMyRelationConversation(relation.getUserId(), 2,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        // A null binder on success is treated like a failure and triggers the
                        // fetch.
                        if (binder != null) {
                            if (view != null) {
                                view.showToast(binder.getBoardId());
                            }
                        } else {
                            fallbackExec.run();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.d("InboxEntryPresenter", "queryMyRelationConversation: errorCode={}, message={}",
                                errorCode, message);
                        fallbackExec.run();
                    }
                });
    }

}
