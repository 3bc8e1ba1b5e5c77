/*
 * Builds and maintains the set of pending invites shown by an ItemView from two sources:
 * conversation (binder) events delivered to this object and user-relation events delivered to
 * relationListener. Each event batch adds or removes ListItems in a shared HashSet, then
 * refreshView copies the set, sorts it by descending total size and pushes it to the view.
 * onLoaded rebuilds the set from scratch and may fetch group details before refreshing. Clicks
 * confirm or resend an invite through a helper that initialize must create first; attachView
 * registers the listeners and cleanup drops the view and helper.
 */
package app.ui;

import app.interactor.AppContext;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.binder2.ConversationManager;
import app.binder2.GroupRepository;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.RelationManager;
import app.page.BaseView;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.livechat.MEPClientDelegate;
import app.model2.BoardCollaborator;
import app.model2.GroupMember;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.workflow.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the binder listener itself, so registering this object with the conversation store
 * routes binder events to onLoaded, onCreated, onUpdated and onDeleted below.
 */
public class PendingInvitesPresenter implements ItemPresenter, ObjectListener<UserBinder> {
    /**
     * Conversation store: source of binder events and of the batched lookups by binder ID.
     */
    private final ConversationManager binderStore = MepCoreManager.getInstance().getMessageManager();
    /**
     * Set by initialize; the fragment passes null, so refreshView skips the count callback there.
     */
    private CountListener listener;
    /**
     * Current invite rows. HashSet add and remove go by ListItem equals and hashCode, so a freshly
     * built item removes a stored one only when those match.
     */
    private final Set<ListItem> items = new HashSet<>();
    /**
     * Non-null only between initialize and cleanup; onItemClick ignores taps while it is null.
     */
    private UserRelationInteractorImpl relationHelper;
    /**
     * Handles user-relation events. Each pending relation becomes a row, with collaborator stats
     * taken from the first matching conversation when one exists.
     */
    private final ObjectListener<UserRelation> relationListener = new ObjectListener<UserRelation>() {
        @Override
        public void onLoaded(Collection<UserRelation> collection) {
        }

        @Override
        public void onCreated(Collection<UserRelation> collection) {
            Log.d("PendingInvitesPresenter", "onCreated(), relationList={}", collection);
            // Keyed by binder ID, so when two pending relations share a binder, the later one in
            // the batch replaces the earlier.
            HashMap map = new HashMap();
            if (!collection.isEmpty()) {
                for (UserRelation userRelation : collection) {
                    if (PendingInvitesPresenter.this.isPendingInvite(userRelation)) {
                        map.put(userRelation.getBinderId(), userRelation);
                    }
                }
            }
            if (map.size() > 0) {
                // One batched lookup for all IDs; an ID with no entry yields null, which
                // firstPendingBinder treats as no match, so the row is kept without stats.
                Map<String, Collection<UserBinder>> boardsByIds = PendingInvitesPresenter.this.binderStore.getConversationsByIds(map.keySet());
                for (String binderId : (Set<String>) map.keySet()) {
                    UserRelation userRelation2 = (UserRelation) map.get(binderId);
                    UserBinder userBinderFirstPendingBinder = PendingInvitesPresenter.this.firstPendingBinder(boardsByIds.get(binderId));
                    ListItem listItem = new ListItem(userRelation2);
                    if (userBinderFirstPendingBinder != null) {
                        listItem.setStats(RelationManager.findPrimaryRelationForBoard(userBinderFirstPendingBinder));
                    }
                    PendingInvitesPresenter.this.items.add(listItem);
                }
                // The view is refreshed only when at least one pending relation arrived.
                PendingInvitesPresenter.this.refreshView();
            }
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            Log.d("PendingInvitesPresenter", "onUpdated(), relationList={}", collection);
            HashMap map = new HashMap();
            if (!collection.isEmpty()) {
                for (UserRelation userRelation : collection) {
                    if (PendingInvitesPresenter.this.isPendingInvite(userRelation)) {
                        map.put(userRelation.getBinderId(), userRelation);
                    } else {
                        // A relation that is no longer pending is removed through an equal item
                        // built from it.
                        PendingInvitesPresenter.this.items.remove(new ListItem(userRelation));
                    }
                }
            }
            if (map.size() > 0) {
                Map<String, Collection<UserBinder>> boardsByIds = PendingInvitesPresenter.this.binderStore.getConversationsByIds(map.keySet());
                for (String binderId : (Set<String>) map.keySet()) {
                    UserRelation userRelation2 = (UserRelation) map.get(binderId);
                    UserBinder userBinderFirstPendingBinder = PendingInvitesPresenter.this.firstPendingBinder(boardsByIds.get(binderId));
                    ListItem listItem = new ListItem(userRelation2);
                    if (userBinderFirstPendingBinder != null) {
                        listItem.setStats(RelationManager.findPrimaryRelationForBoard(userBinderFirstPendingBinder));
                    }
                    PendingInvitesPresenter.this.items.add(listItem);
                }
                // refreshView runs only when the batch held a pending relation; a batch that only
                // removes rows changes the set without pushing it.
                PendingInvitesPresenter.this.refreshView();
            }
        }

        @Override
        public void onDeleted(Collection<UserRelation> collection) {
            Log.d("PendingInvitesPresenter", "onDeleted(), relationList={}", collection);
            if (!collection.isEmpty()) {
                for (UserRelation userRelation : collection) {
                    // Only relations that still pass isPendingInvite are removed; any non-empty
                    // batch refreshes the view.
                    if (PendingInvitesPresenter.this.isPendingInvite(userRelation)) {
                        PendingInvitesPresenter.this.items.remove(new ListItem(userRelation));
                    }
                }
                PendingInvitesPresenter.this.refreshView();
            }
        }
    };
    /**
     * Used by findPendingInfo to check that the primary collaborator's user has a relation.
     */
    private final RelationManager relationStore = MepCoreManager.getInstance().getStatus();
    /**
     * Source of pending member relations and relation events; loadBinders fetches groups from the
     * same connection manager.
     */
    private final GroupRepository inviteStore = MepCoreManager.getInstance().getConnectionManager();
    private ItemView view;
    /**
     * Sort order applied by refreshView; see compareItems.
     */
    private final Comparator<ListItem> itemOrder = (listItem, listItem2) -> compareItems(listItem, listItem2);

    /**
     * Always returns false, so the fragment falls through to its normal click handling.
     */
    @Override
    public boolean onItemLongClick(ListItem listItem) {
        ((MEPClientDelegate) AppContext.getMepClientDelegate()).getResendInvitationListener();
        listItem.getFolder();
        return false;
    }

    @Override
    public void onCreated(Collection<UserBinder> collection) {
        for (UserBinder userBinder : collection) {
            BoardCollaborator boardCollaboratorFindPendingInfo = findPendingInfo(userBinder);
            if (boardCollaboratorFindPendingInfo != null) {
                this.items.add(new ListItem(userBinder, boardCollaboratorFindPendingInfo));
            }
        }
        refreshView();
    }

    @Override
    public void onLoaded(Collection<UserBinder> collection) {
        // A full load discards every row, including relation rows, and rebuilds both kinds below.
        this.items.clear();
        ArrayList arrayList = new ArrayList();
        // Adds binder rows and gathers the binder IDs that still need group details.
        collectPending(collection, arrayList);
        List<UserRelation> members = this.inviteStore.getMembers();
        HashMap map = new HashMap();
        if (!members.isEmpty()) {
            for (UserRelation userRelation : members) {
                if (isPendingInvite(userRelation)) {
                    map.put(userRelation.getBinderId(), userRelation);
                }
            }
        }
        // Unlike the listener paths, this lookup runs even when map is empty.
        Map<String, Collection<UserBinder>> boardsByIds = this.binderStore.getConversationsByIds(map.keySet());
        for (String binderId : (Set<String>) map.keySet()) {
            UserRelation userRelation2 = (UserRelation) map.get(binderId);
            UserBinder userBinderFirstPendingBinder = firstPendingBinder(boardsByIds.get(binderId));
            ListItem listItem = new ListItem(userRelation2);
            if (userBinderFirstPendingBinder != null) {
                listItem.setStats(RelationManager.findPrimaryRelationForBoard(userBinderFirstPendingBinder));
            }
            this.items.add(listItem);
        }
        // With IDs to fetch, the refresh waits for loadBinders' callback; otherwise it happens
        // now.
        if (arrayList.isEmpty()) {
            refreshView();
        } else {
            loadBinders(arrayList);
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> collection) {
        for (UserBinder userBinder : collection) {
            BoardCollaborator boardCollaboratorFindPendingInfo = findPendingInfo(userBinder);
            // The item is built even with null info because removal only needs an equal item.
            ListItem listItem = new ListItem(userBinder, boardCollaboratorFindPendingInfo);
            if (boardCollaboratorFindPendingInfo != null) {
                this.items.add(listItem);
            } else {
                this.items.remove(listItem);
            }
        }
        refreshView();
    }

    @Override
    public void onDeleted(Collection<UserBinder> collection) {
        for (UserBinder userBinder : collection) {
            // Built with null info, since removal only needs an equal item.
            this.items.remove(new ListItem(userBinder, null));
        }
        refreshView();
    }

    @Override
    public void cleanup() {
        // Clearing the view first makes callbacks still in flight skip their UI updates.
        this.view = null;
        this.binderStore.removeRelationListener(this);
        UserRelationInteractorImpl userRelationInteractorImpl = this.relationHelper;
        if (userRelationInteractorImpl != null) {
            // init is called on the helper before it is dropped.
            userRelationInteractorImpl.init();
            this.relationHelper = null;
        }
    }

    @Override
    public void detachView() {
        this.binderStore.removeRelationListener(this);
        this.inviteStore.addChatListener(this.relationListener);
    }

    @Override
    public void attachView(ItemView itemView) {
        // Called at the end of the fragment's onViewCreated; both store listeners are registered
        // here.
        this.view = itemView;
        this.binderStore.addRelationListener(this);
        this.inviteStore.addMemberListener(this.relationListener);
    }

    @Override
    public void onItemClick(final ListItem listItem) {
        // Clicks do nothing until init has created the helper, and after cleanup has cleared it.
        if (this.relationHelper == null) {
            return;
        }
        // A row carries a relation document or a folder; the document is checked first.
        UserRelation document = listItem.getDocument();
        UserBinder folder = listItem.getFolder();
        if (document != null) {
            // When the group disallows direct invitations or the relation has no email, the
            // contact input screen opens instead of confirming.
            if (isAccountRestricted() || TextUtils.isEmpty(document.getEmail())) {
                ItemView itemView = this.view;
                if (itemView != null) {
                    itemView.showDocument(document);
                    return;
                }
                return;
            }
            confirmInvite(listItem, document);
            return;
        }
        if (folder != null) {
            BoardCollaborator boardCollaboratorStats = listItem.getStats();
            // A folder row without collaborator stats cannot be resent, so it is reported as
            // failed at once.
            if (boardCollaboratorStats == null) {
                notifyItemStatus(listItem, false);
            } else {
                // Resends to the stored user ID, email and phone using the folder's social type.
                this.relationHelper.resendSocialInvitation(boardCollaboratorStats.getUserId(), boardCollaboratorStats.getEmail(), boardCollaboratorStats.getPhoneNumber(), folder.getSocialType(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void r2) {
                        PendingInvitesPresenter.this.notifyItemStatus(listItem, true);
                    }

                    @Override
                    public void onError2(int i, String str) {
                        // On error the row is marked failed and the error code goes to showItemAt,
                        // which opens the fragment's dialog.
                        if (PendingInvitesPresenter.this.view != null) {
                            PendingInvitesPresenter.this.view.showItemState(listItem, false);
                            PendingInvitesPresenter.this.view.showItemAt(i, listItem);
                        }
                    }
                });
            }
        }
    }

    public boolean isAccountRestricted() {
        // True when the current group does not enable direct invitations.
        return !MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isDirectInvitationEnabled();
    }

    @Override
    public void initialize(CountListener countListener) {
        this.listener = countListener;
        // Creating the helper here is what lets onItemClick act.
        this.relationHelper = new UserRelationInteractorImpl();
        this.relationHelper.sendRequest(ServiceLocator.getSdkClient(), null);
    }

    /**
     * Shows progress during the group fetch and hides it on either outcome. Both outcomes refresh,
     * so a failed fetch still shows rows, just without participant details.
     */
    private void loadBinders(List<String> list) {
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.showProgress();
        }
        MepCoreManager.getInstance().getConnectionManager().fetchGroupsByIds(list, new ResultCallback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> list2) {
                if (PendingInvitesPresenter.this.view != null) {
                    PendingInvitesPresenter.this.view.hideProgress();
                    PendingInvitesPresenter.this.view.showParticipants(list2);
                }
                PendingInvitesPresenter.this.refreshView();
            }

            @Override
            public void onError2(int i, String str) {
                if (PendingInvitesPresenter.this.view != null) {
                    PendingInvitesPresenter.this.view.hideProgress();
                }
                PendingInvitesPresenter.this.refreshView();
            }
        });
    }

    /**
     * Returns the first conversation with social type 0 that is not inactive, or null for a null
     * or unmatched collection.
     */
    private UserBinder firstPendingBinder(Collection<UserBinder> collection) {
        if (collection != null) {
            for (UserBinder userBinder : collection) {
                if (userBinder.getSocialType() == 0 && !userBinder.isInactive()) {
                    return userBinder;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Pending means present, not a group admin, and status 0 or 100.
     */
    private boolean isPendingInvite(UserRelation userRelation) {
        return userRelation != null && !userRelation.isGroupAdmin() && (userRelation.getRelationStatus() == 0 || userRelation.getRelationStatus() == 100);
    }

    /**
     * Keeps only active channel conversations whose primary collaborator exists, is not deleted,
     * has nonzero status and has a relation in relationStore. It returns that collaborator,
     * otherwise null.
     */
    private BoardCollaborator findPendingInfo(UserBinder userBinder) {
        if (userBinder.isInactive()) {
            return null;
        }
        if (!BinderUtil.isChannelMeet(userBinder)) {
            return null;
        }
        BoardCollaborator boardCollaboratorFindPrimaryRelationForBoard = RelationManager.findPrimaryRelationForBoard(userBinder);
        if (boardCollaboratorFindPrimaryRelationForBoard == null || boardCollaboratorFindPrimaryRelationForBoard.isBoardUserDeleted() || boardCollaboratorFindPrimaryRelationForBoard.getStatus() == 0) {
            return null;
        }
        return this.relationStore.getRelationById(boardCollaboratorFindPrimaryRelationForBoard.getUserId()) == null ? null : boardCollaboratorFindPrimaryRelationForBoard;
    }

    /**
     * Each binder with pending info becomes a row; its binder ID is queued for loadBinders only
     * when its board relation exists with status 0.
     */
    private void collectPending(Collection<UserBinder> collection, List<String> list) {
        for (UserBinder userBinder : collection) {
            BoardCollaborator boardCollaboratorFindPendingInfo = findPendingInfo(userBinder);
            if (boardCollaboratorFindPendingInfo != null) {
                this.items.add(new ListItem(userBinder, boardCollaboratorFindPendingInfo));
                UserRelation boardRelation = MepCoreManager.getInstance().getStatus().getBoardRelation(userBinder);
                if (BinderUtil.isChannelMeet(userBinder) && boardRelation != null && boardRelation.getRelationStatus() == 0) {
                    list.add(boardRelation.getBinderId());
                }
            }
        }
    }

    private void confirmInvite(final ListItem listItem, UserRelation userRelation) {
        // Sets the relation's flag to true; success marks the row done, and failure marks it
        // failed and forwards the error code.
        this.relationHelper.updateFlagById(userRelation, true, new ResultCallback<String>() {
            @Override
            public void onSuccess(String str) {
                PendingInvitesPresenter.this.notifyItemStatus(listItem, true);
            }

            @Override
            public void onError2(int i, String str) {
                if (PendingInvitesPresenter.this.view != null) {
                    PendingInvitesPresenter.this.view.showItemState(listItem, false);
                    PendingInvitesPresenter.this.view.showItemAt(i, listItem);
                }
            }
        });
    }

    /**
     * Dropped when no view is attached.
     */
    private void notifyItemStatus(ListItem listItem, boolean succeeded) {
        ItemView itemView = this.view;
        if (itemView != null) {
            itemView.showItemState(listItem, succeeded);
        }
    }

    /**
     * The count listener gets the set size, and the view gets a sorted copy, so later set changes
     * do not alter a list already handed over.
     */
    private void refreshView() {
        CountListener countListener = this.listener;
        if (countListener != null) {
            countListener.onCount(this.items.size());
        }
        if (this.view != null) {
            ArrayList arrayList = new ArrayList(this.items);
            Collections.sort(arrayList, this.itemOrder);
            this.view.showItems(arrayList);
        }
    }

    // Orders items by descending total size.
    private static int compareItems(ListItem listItem, ListItem listItem2) {
        // Example: sizes 5 and 3 give -1, placing 5 first; equal sizes or a null item give 0.
        return (listItem == null || listItem2 == null) ? 0 : listItem.getTotalSize() < listItem2.getTotalSize() ? 1 : listItem.getTotalSize() > listItem2.getTotalSize() ? -1 : 0;
    }
}
