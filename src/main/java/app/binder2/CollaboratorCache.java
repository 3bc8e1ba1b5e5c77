/*
 * Keeps a map of collaborators, meaning the contacts that pass isVisible, built from a
 * ContactCache and a RelationCache and kept current through listeners on both. Contact events add,
 * replace or drop entries according to visibility. A new relation removes its contact, and a
 * removed relation can bring the contact back. Each change goes to this cache's own listeners as a
 * created, updated or deleted batch, and empty batches are skipped. The constructor registers and
 * seeds the map at once, and dispose detaches everything.
 */
package app.binder2;

import androidx.collection.ArraySet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BasicResource;
import app.model2.Entity;
import app.model2.User;
import app.model2.UserRelation;
import app.util.CollectionUtils;

final class CollaboratorCache {
    private static final String TAG = "a";

    private final ContactCache contacts;

    private final RelationCache relations;

    /**
     * Keyed by contact id (getId), not user id. Lookups by user id first resolve the contact
     * through ContactCache.
     */
    private final HashMap<String, BasicResource> collaborators = new HashMap<>();

    /**
     * Listeners of this cache, notified only through the three dispatch methods.
     */
    private final ArraySet<ObjectListener<BasicResource>> listeners = new ArraySet<>();

    private boolean initialized = false;

    /**
     * Mirrors contact changes into the collaborator map, judging each item by isVisible at the
     * time of the event.
     */
    private final ObjectListener<BasicResource> contactListener = new ObjectListener<BasicResource>() {

        @Override
        public void onCreated(Collection<BasicResource> items) {
            List<BasicResource> created = new ArrayList<BasicResource>(items.size());
            for (BasicResource item : items) {
                // Only visible contacts become collaborators. Invisible ones are dropped without
                // being reported.
                boolean visible = isVisible(item);
                if (visible) {
                    collaborators.put(item.getId(), item);
                    created.add(item);
                }
            }
            Log.d(TAG, "Contacts created, collaborators created={}", CollectionUtils.toIdList(created));
            dispatchCreated(created);
        }

        @Override
        public void onUpdated(Collection<BasicResource> items) {
            List<BasicResource> created = new ArrayList<>(items.size());
            List<BasicResource> updated = new ArrayList<>(items.size());
            List<BasicResource> deleted = new ArrayList<>(items.size());
            // Each item ends one of four ways: present and visible is updated, present and
            // invisible is deleted, absent and visible is created, and absent and invisible is
            // ignored. Presence is tested through isCollaborator, which resolves the contact by
            // user id.
            for (BasicResource item : items) {
                boolean visible = isVisible(item);
                if (isCollaborator(item)) {
                    if (visible) {
                        //items成员中既有可见成员又有非可见成员,可见成员更新,非可见成员移除
                        collaborators.put(item.getId(), item);
                        updated.add(item);
                    } else {
                        collaborators.remove(item.getId());
                        deleted.add(item);
                    }
                } else {
                    if (visible) {
                        collaborators.put(item.getId(), item);
                        created.add(item);
                    }
                }
            }
            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    CollectionUtils.toIdList(created), CollectionUtils.toIdList(updated), CollectionUtils.toIdList(deleted));
            // Batches go out in the order created, updated, deleted, and each is skipped when
            // empty.
            dispatchCreated(created);
            dispatchUpdated(updated);
            dispatchDeleted(deleted);
        }

        @Override
        public void onDeleted(Collection<BasicResource> items) {
            List<BasicResource> deletedUsers = new ArrayList<>(items.size());
            for (Entity item: items) {
                // Only items that were in the map are reported, and the reported object is the
                // stored instance rather than the one from the event.
                BasicResource user = collaborators.remove(item.getId());
                if (user != null) {
                    deletedUsers.add(user);
                }
            }
            Log.d(TAG, "Contacts deleted, collaborators deleted={}", CollectionUtils.toIdList(deletedUsers));
            dispatchDeleted(deletedUsers);
        }

        // Initial loads are not handled here, because register seeds the map from contacts.getData
        // instead.
        @Override
        public void onLoaded(Collection<BasicResource> items) {

        }
    };

    /**
     * A relation to a user excludes that user from the collaborators, so relation events move
     * contacts out of or back into the map.
     */
    private final ObjectListener<UserRelation> relationListener = new ObjectListener<UserRelation>() {

        @Override
        public void onCreated(Collection<UserRelation> items) {
            List<BasicResource> deletedUsers = new ArrayList<>(items.size());
            for (UserRelation relation : items) {
                // Relations carry user ids, so the contact is looked up first, and users with no
                // contact are skipped.
                BasicResource contact = contacts.getContactByUserId(relation.getUserId());
                if (contact == null) {
                    continue;
                }
                User user = collaborators.remove(contact.getId());
                if (user != null) {
                    // The contact from ContactCache is reported, not the value removed from the
                    // map.
                    deletedUsers.add(contact);
                }
            }
            Log.d(TAG, "Relations created, collaborators deleted={}", CollectionUtils.toIdList(deletedUsers));
            dispatchDeleted(deletedUsers);
        }

        @Override
        public void onUpdated(Collection<UserRelation> items) {
        }

        @Override
        public void onDeleted(Collection<UserRelation> items) {
            List<BasicResource> createdUsers = new ArrayList<>(items.size());
            for (UserRelation relation : items) {
                BasicResource contact = contacts.getContactByUserId(relation.getUserId());
                if (contact == null) {
                    continue;
                }
                // Removing a relation lets the contact back in only if it is now visible and not
                // already mapped, so a repeated event produces no second notification.
                boolean visible = isVisible(contact);
                if (!visible) {
                    continue;
                }
                if (collaborators.containsKey(contact.getId())) {
                    continue;
                }
                collaborators.put(contact.getId(), contact);
                createdUsers.add(contact);
            }
            Log.d(TAG, "Relations deleted, collaborators created={}", CollectionUtils.toIdList(createdUsers));
            dispatchCreated(createdUsers);
        }

        @Override
        public void onLoaded(Collection<UserRelation> items) {

        }
    };

    CollaboratorCache(RelationCache relations, ContactCache contacts) {
        this.contacts = contacts;
        this.relations = relations;
        register();
    }

    /**
     * Listeners are iterated over a copy so one may add or remove listeners during dispatch. Each
     * listener receives its own copy of the items.
     */
    private void dispatchCreated(Collection<BasicResource> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        Collection<ObjectListener<BasicResource>> listeners = new ArrayList<>(this.listeners);
        for (ObjectListener<BasicResource> listener : listeners) {
            Collection<BasicResource> list = new ArrayList<>(items);
            listener.onCreated(list);
        }
    }

    /**
     * Visible means no relation exists for the item's user id and either the signed-in user or the
     * item is a guest. For example, a guest contact with no relation is visible to anyone, while a
     * non-guest contact is visible only when the current user is a guest.
     */
    private boolean isVisible(BasicResource item) {
        UserRelation relation = relations.findByUserId(item.getUserId());
        if (relation != null) {
            // users with a relation are not collaborators
            return false;
        }
        BoardFlowService myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor.getCurrentUser().isGuestUser() || item.isGuestUser()) {
            return true;
        }
        return false;
    }

    private void dispatchDeleted(Collection<BasicResource> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        Collection<ObjectListener<BasicResource>> listeners = new ArrayList<>(this.listeners);
        for (ObjectListener<BasicResource> listener : listeners) {
            Collection<BasicResource> list = new ArrayList<>(items);
            listener.onDeleted(list);
        }
    }

    private void dispatchUpdated(Collection<BasicResource> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        Collection<ObjectListener<BasicResource>> listeners = new ArrayList<>(this.listeners);
        for (ObjectListener<BasicResource> listener : listeners) {
            Collection<BasicResource> list = new ArrayList<>(items);
            listener.onUpdated(list);
        }
    }

    /**
     * Listeners are attached before the snapshot is scanned, so later changes are routed through
     * them. The scan fills the map without notifying anyone.
     */
    private void register() {
        contacts.addListener(contactListener);
        relations.addListener(relationListener);

        Collection<BasicResource> all = contacts.getData();
        for (BasicResource item : all) {
            boolean visible = isVisible(item);
            if (visible) {
                collaborators.put(item.getId(), item);
            }
        }

        initialized = true;
    }

    /**
     * Returns null when the user has no contact or when the contact is not a collaborator.
     */
    BasicResource getCollaborator(String userId) {
        Entity contact = contacts.getContactByUserId(userId);
        return contact == null ? null : collaborators.get(contact.getId());
    }

    boolean isCollaborator(User item) {
        BasicResource collaborator = getCollaborator(item.getUserId());
        return collaborator != null;
    }

    /**
     * Detaches from both sources and clears the map and listeners. It also clears the ContactCache
     * passed to the constructor.
     */
    void dispose() {
        relations.removeListener(relationListener);
        contacts.removeListener(contactListener);

        contacts.clear();
        collaborators.clear();
        listeners.clear();
        initialized = false;
    }

    void addListener(ObjectListener<BasicResource> listener) {
        listeners.add(listener);
    }

    void removeListener(ObjectListener<BasicResource> listener) {
        listeners.remove(listener);
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    List<BasicResource> getCollaborators() {
        return new ArrayList<>(collaborators.values());
    }
}
