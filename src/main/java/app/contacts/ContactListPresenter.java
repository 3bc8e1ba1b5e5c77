/*
 * Loads a board's contacts, sorts them by display name, optionally fills in each member's group
 * role, and keeps the merged list so later presence pushes can update each contact's order in
 * place. attachBoard must run before attachView, since only it sets the presence manager that
 * attachView and detachView use. Loads start from onLoadContacts, and the attached view gets
 * loading indicators and the resulting items. Every callback checks the view for null because
 * detachView can clear it while a request is in flight. After release, loads return at once.
 */
package app.contacts;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.interactor.BoardCreator;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.BoardFlowApi;
import app.interactor.GroupInteractor;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.GroupMember;
import app.model2.User;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @brief The presenter that loads the contact list, the members' roles and their presence.
 */
public class ContactListPresenter implements BaseActivity, BoardFlowApi.FlowChangeListener, PresenceManager.PresenceListener {
    private static final String TAG = "p";

    /**
     * Source of contact lists and flow updates; null before attachBoard and after release, which
     * makes loadContacts return without doing anything.
     */
    private BoardFlowApi contactManager;
    /**
     * Looks up group members to assign roles in loadPresence; released and nulled by release.
     */
    private GroupInteractor contactInfoTask;
    private PresenceManager presenceManager;

    BinderFolder view;
    private Board contactStore;

    /**
     * Passed to getContacts on every load; changed only through setFetchAll.
     */
    private boolean fetchAll = true;
    /**
     * When true, a successful load goes through loadPresence for roles before the view gets the
     * list; when false the sorted list is shown directly.
     */
    private boolean fetchPresence = false;

    /**
     * Latest merged and sorted contact list, replaced on each successful load and searched by
     * onPresenceUpdated; empty until the first load succeeds.
     */
    private List<User> contacts = new ArrayList<>();

    @Override
    public void attachBoard(Board obj) {
        // Set only here, so attachView and detachView depend on this call having run first.
        presenceManager = MepCoreManager.getInstance().getPinManager();

        this.contactStore = obj;
        // Built through a package-visible factory method that a subclass can override to supply
        // another BoardFlowApi.
        contactManager = createContactManager();
        contactInfoTask = new BizGroupInteractorImpl();
    }

    @Override
    public void onLoadContacts(boolean fetchAll) {
        loadContacts();
    }

    @Override
    public void setFetchAll(boolean all) {
        fetchAll = all;
    }

    @Override
    public void setFetchPresence(boolean isFetchPresence) {
        fetchPresence = isFetchPresence;
    }

    @Override
    public void attachView(BinderFolder view) {
        this.view = view;
        // Subscribes to the board's flow only when attachBoard has supplied both the store and the
        // manager.
        if (contactManager != null && contactStore != null) {
            contactManager.addFlowChangeListener(this);
            contactManager.subscribe(contactStore.getId(), null);
        }
        // Presence pushes reach onPresenceUpdated only between attachView and detachView.
        presenceManager.addPresenceListener(this);
    }

    @Override
    public void detachView() {
        view = null;
        presenceManager.removePresenceListener(this);
    }

    @Override
    public void release() {
        // Each interactor is nulled after release, so a second release call skips it and
        // loadContacts stops at its null check.
        if (contactManager != null) {
            contactManager.release();
            contactManager = null;
        }

        if (contactInfoTask != null) {
            contactInfoTask.release();
            contactInfoTask = null;
        }
    }

    @Override
    public void onRequestFailed(int errCode, String errMsg) {}

    @Override
    public void onError(int errCode, String errMsg) {}

    @Override
    public void onLoadStarted() {}

    @Override
    public void onFailure(int errCode, String errMsg) {}

    @Override
    public void onCompleted() {}

    @Override
    public void onCancelled() {}

    @Override
    public void onPaused() {}

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> contacts) {}

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder flowHolder) {}

    @Override
    public void onRefreshed() {}

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> contacts) {}

    @Override
    public void onCollaboratorUpdated(BoardCollaborator contact, long onlineTime) {}

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> contactList) {}

    @Override
    public void onCountChanged(int count) {}

    @Override
    public void onStarted() {}

    @Override
    public void onSynced() {}

    @Override
    public void onOnlineChanged(boolean online) {}

    BoardFlowApi createContactManager() {
        return new BoardCreator();
    }

    private void loadContacts() {
        if (contactManager == null) {
            return;
        }

        if (view != null) {
            view.showLoading();
        }
        // The callback may fire after detachView, so the view is checked again inside it.
        contactManager.getContacts(fetchAll, new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> contacts) {
                // Add the board's users that are not disabled to the fetched contacts
                List<BoardCollaborator> all = contactStore.getActiveUsers();
                // Copies the fetched list so appending board users leaves the callback's list
                // untouched; a user found in both lists appears twice.
                List<BoardCollaborator> adds = new ArrayList<>(contacts);
                for (BoardCollaborator user : all) {
                    if (!user.isDisabled()) {
                        adds.add(user);
                    }
                }
                // Sorting happens before roles are looked up, so the view receives the list in
                // name order either way.
                Collections.sort(adds, nameComparator);
                if (fetchPresence) {
                    // Hiding the loading indicator is left to loadPresence's callbacks on this
                    // path.
                    loadPresence(adds);
                } else if (view != null) {
                    view.hideLoading();
                    view.setListItems(adds);
                }
                // Replaces earlier loads; onPresenceChanged updates order on these same objects.
                ContactListPresenter.this.contacts.clear();
                // Stored even when no view is attached, so presence pushes still update these
                // objects.
                ContactListPresenter.this.contacts.addAll(adds);
            }

            @Override
            public void onError2(int i, String s) {
                // On failure the indicator is cleared, while the view's items and the stored
                // contacts stay as they were.
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    private void loadPresence(List<BoardCollaborator> contacts) {
        // One user id per contact, in list order and including repeats, forms the lookup query.
        List<String> userList = new ArrayList<>();
        for (BoardCollaborator contact : contacts) {
            userList.add(contact.getUserId());
        }
        contactInfoTask.searchGroupMembersByUserIds(userList, new ResultCallback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> groupMembers) {
                // For each contact, the first group member with an equal user id supplies the
                // role; contacts without a match keep their current role. Three contacts and two
                // members take at most six comparisons.
                for (BoardCollaborator user : contacts) {
                    for (GroupMember member : groupMembers) {
                        if (user.getUserId().equals(member.getUserId())) {
                            user.setRole(member.getRole());
                            break;
                        }
                    }
                }
                if (view != null) {
                    view.hideLoading();
                    view.setListItems(contacts);
                }
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    // On lookup failure the list is still shown, only without updated roles.
                    view.setListItems(contacts);
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Orders by display name with String.compareTo, which is case-sensitive: "Zoe" sorts before
     * "adam" because uppercase letters have lower code points.
     */
    private final Comparator<BoardCollaborator> nameComparator = (c1, c2) -> ContactListPresenter.compareContacts(c1, c2);

    private static int compareContacts(BoardCollaborator c1, BoardCollaborator c2) {
        String name1 = DisplayNames.contactDisplayName(c1);
        String name2 = DisplayNames.contactDisplayName(c2);
        return name1.compareTo(name2);
    }

    @Override
    public void refreshPresence(List<BoardCollaborator> contacts) {
        // On success the view redraws its existing items rather than receiving a new list.
        presenceManager.refreshPresence(contacts, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.refreshList();
                    view.hideLoading();
                }
            }

            @Override
            public void onError2(int code, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", code, errorMessage);
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presenceDataList) {
        // Each pushed entry updates the first stored contact with the same user id; entries for
        // unknown users are ignored, and an empty collection causes no redraw.
        boolean changed = false;
        for (PresenceInteractor.PresenceData data : presenceDataList) {
            for (User user : contacts) {
                if (data.userId.equals(user.getUserId())) {
                    int order = data.order;
                    changed = true;
                    // The order is written into the same objects the view was given, so
                    // refreshList shows it without a new list or a re-sort.
                    user.setOrder(order);
                    break;
                }
            }
        }
        if (changed && view != null) {
            view.refreshList();
        }
    }
}
