/*
 * Drives a contact picker view: it loads contacts, teams, clients and search results from the
 * repository set in initialize, filters them, keeps paging state and sends the outcome to the
 * attached ContactListView. The calls run in this order: initialize, then attachView, then
 * setScope, updateSelectionState or onContactSelected for a first page. After that, setEmptyState,
 * setRefreshing or showError fetch later pages, and all of these share nextStartSequence,
 * lastRequestedSequence and hasMore. Repository change events for relations and collaborators edit
 * the cachedUsers map and send deltas to the view, and presence updates write status into cached
 * users. searchMode, set through setMultiSelect, decides whether page loads or search responses
 * are kept, and subclasses supply setTeams and fetchSubscribedContacts.
 */
package app.contacts2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.os.Bundle;
import android.text.TextUtils;

import app.binder2.AclManager;
import app.binder2.GroupRepository;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.PresenceManager;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.GroupInteractor;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.PresenceService;
import app.interactor.ResultCallback;
import app.interactor.UserContactsInteractorImpl;
import app.interactor.UserListInteractor;
import app.interactor.UserTeamsInteractor;
import app.model.Payload;
import app.model2.BasicResource;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;
import app.model2.UserRelation;
import app.text.StringUtils;
import app.workflow.ServiceLocator;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ContactsPresenter
        implements ContactListPresenter,
        PresenceService.ServiceCallback,
        PresenceManager.PresenceListener,
        ObjectListener<UserRelation>,
        GroupInteractor.GroupListener {
    protected static final String TAG = "f";

    private PresenceService userRelationLoader;
    protected UserListInteractor teamLoader;

    protected PresenceManager presenceManager;
    protected GroupRepository contactRepository;
    protected ContactListView view;
    protected ContactScope contactType;

    private GroupInteractor publicTeamLoader;

    /**
     * Holds the contacts from the last setScope page plus every page appended by setEmptyState;
     * onPresenceUpdated reads it together with cachedUsers.
     */
    private List<User> cachedContacts = new ArrayList<>();
    /**
     * Cursor sent with the next request. Every accepted page or search response overwrites it with
     * the sequence the repository returns, and setScope and onContactSelected reset it to 0.
     */
    private long nextStartSequence = 0;
    /**
     * Sequence of the last next-page request. When it equals nextStartSequence the next-page
     * methods refuse to fire, so a repeated scroll before the response arrives sends no second
     * request for the same cursor.
     */
    private long lastRequestedSequence = 0;
    /**
     * Cleared by a response that reports no further pages; after that, the next-page methods only
     * disable the view's action.
     */
    private boolean hasMore = true;
    /**
     * Set by setMultiSelect. When true, plain page loads discard their results; when false,
     * keyword search responses are discarded.
     */
    protected boolean searchMode;
    /**
     * Set by setSelectAll; lets the user's own profile pass the filters and, for guest users, be
     * appended to external lists.
     */
    protected boolean includeExternal = false;
    /**
     * Set by setLoading; when true, disabled users pass the filters and stay cached when an update
     * disables them.
     */
    private boolean includeInactive = false;
    private boolean availableClientsOnly = false;
    /**
     * Latest search keyword, also read by KeywordSearchCallback; search callbacks compare it with
     * the keyword they captured and ignore responses that no longer match.
     */
    String keyword;
    /**
     * Keyed by getId(). It stays null until fetchRelationContacts22 creates it, which is why the
     * create, update and delete handlers check for null.
     */
    private Map<String, User> cachedUsers;
    /**
     * Set by onIdsSelected; when non-empty, RelationFilter admits guest users only if their userId
     * is in it.
     */
    private List<String> filterKeys;

    /**
     * Applies collaborator changes with the same rules as the UserRelation handlers below.
     * onCreated and onUpdated hop to the main thread; the others run on the caller's thread.
     */
    ObjectListener<BasicResource> collaboratorListener = new ObjectListener<BasicResource>() {

        // Keeps only enabled items and caches them once the map exists; disabled ones are neither
        // cached nor shown.
        private void handleCreated(Collection<BasicResource> items) {
            Log.d(TAG, "Collaborators 2 onCreated: {}", items);
            List<BasicResource> users = new ArrayList<BasicResource>();
            if (items != null) {
                for (BasicResource item : items) {
                    if (item.isDisabled()) {
                        continue;
                    }
                    users.add(item);
                    if (cachedUsers != null)
                        cachedUsers.put(item.getId(), item);
                }
            }

            if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClientsOnly) {
                view.showContacts(users, true);
            }
        }

        @Override
        public void onCreated(Collection<BasicResource> items) {
            Log.d(TAG, "Collaborators onCreated: {}", items);
            AppExecutors.mainHandler().post(() -> {
                handleCreated(items);
            });
        }

        @Override
        public void onUpdated(Collection<BasicResource> items) {
            Log.d(TAG, "Collaborators onUpdated: {}", items);
            AppExecutors.mainHandler().post(() -> {
            if (cachedUsers == null) {
                return;
            }
            // An enabled item that is already cached counts as nothing new, so an item whose
            // fields merely changed is neither re-added nor redrawn.
            List<BasicResource> removed = new ArrayList<BasicResource>();
            List<BasicResource> added = new ArrayList<BasicResource>();
            if (items != null) {
                for (BasicResource item : items) {
                    if (item.isDisabled()) {
                        if (!includeInactive && cachedUsers.containsKey(item.getId())) {
                            removed.add(item);
                            cachedUsers.remove(item.getId());
                        }
                    } else {
                        if (!cachedUsers.containsKey(item.getId())) {
                            added.add(item);
                            cachedUsers.put(item.getId(), item);
                        }
                    }
                }
            }
            if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClientsOnly) {
                // Removed entries go to showSearchResults, the same call onDeleted uses for
                // deletions. Then new entries go to showContacts.
                view.showSearchResults(removed);
                view.showContacts(added, true);
            }
            });
        }

        @Override
        public void onDeleted(Collection<BasicResource> items) {
            Log.d(TAG, "Collaborators onDeleted: {}", items);
            if (items != null) {
                for (BasicResource item : items) {
                    if (cachedUsers != null) {
                        cachedUsers.remove(item.getId());
                    }
                }
            }
            // Unlike create and update, deletions reach the view in any scope and in search mode,
            // blocked only by available-clients mode.
            if (view != null && !availableClientsOnly) {
                List<BasicResource> removed = new ArrayList<>(items);
                view.showSearchResults(removed);
            }
        }

        @Override
        public void onLoaded(Collection<BasicResource> items) {
        }
    };

    /**
     * Starts a keyword search from nextStartSequence. The callback captures the presenter's
     * keyword and contactType as they are now, so a response is used only if neither has changed
     * by the time it arrives; localSearch becomes filterLocally and decides whether flow members
     * are merged in.
     */
    private void startSearch(final ContactScope scope, final String keyword, GroupRepository.ItemFilter filter, boolean includeClient, boolean includeTeam,
                             boolean includeRelation, boolean includeCollaborator, boolean fullScan, boolean localSearch) {
        if (view != null) {
            view.showProgress();
        }
        contactRepository.searchChats(
                keyword,
                filter,
                nextStartSequence,
                includeClient,
                includeTeam,
                includeRelation,
                includeCollaborator,
                new KeywordSearchCallback(this, this.keyword, this.contactType, scope, keyword, localSearch, fullScan));
    }

    /**
     * Does nothing until initialize has created publicTeamLoader, or after cleanup has released
     * it. The presenter registers itself as the loader's GroupListener before subscribing, and the
     * teams end in splitTeams.
     */
    private void fetchTeamsFromOrg() {
        Log.d(TAG, "fetchTeamListFormOrg");
        if (publicTeamLoader != null) {
            publicTeamLoader.setListener(this);
            publicTeamLoader.subscribePublicTeams(new ResultCallback<Collection<Team>>() {
                @Override
                public void onSuccess(Collection<Team> teams) {
                    Log.d(TAG, "subscribePublicTeam teams = {}", teams);
                    splitTeams(teams);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribePublicTeam errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    private void fetchTeamsFromUser() {
        Log.d(TAG, "fetchTeamListFormUser");

        // The loader is created on the first call and reused afterwards.
        if (this.teamLoader == null) {
            this.teamLoader = new UserTeamsInteractor();
            this.teamLoader.setOnUserTeamsChangedListener(null);
        }
        this.teamLoader.subscribe(new ResultCallback<Collection<Team>>() {
            @Override
            public void onSuccess(Collection<Team> result) {

                Log.d(TAG, "fetchTeamListFormUser teams = {}", result);
                splitTeams(result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * When includeUnavailable is true, users are keyed by userId, so a user with an empty userId
     * is dropped and duplicates keep the last one; the member lookup then drops every disabled
     * member. Example: A, B and a blank id with B disabled give only A. The result comes from a
     * HashMap, so input order is lost. If the lookup fails, or the flag is false, the original
     * list is passed on unchanged.
     */
    private <T extends User> void removeUnavailable(List<T> users, boolean includeUnavailable, ResultCallback<List<T>> cb) {
        if (includeUnavailable) {
            final Map<String, T> map = new HashMap<String, T>();
            for (T user : users) {
                String userId = user.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    map.put(userId, user);
                }
            }
            contactRepository.fetchGroupsByIds(new ArrayList<>(map.keySet()), new ResultCallback<List<GroupMember>>() {
                @Override
                public void onSuccess(List<GroupMember> result) {
                    for (GroupMember member : result) {
                        if (member.isDisabled()) {
                            map.remove(member.getUserId());
                        }
                    }
                    if (cb != null)
                        cb.onSuccess(new ArrayList<T>(map.values()));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (cb != null)
                        cb.onSuccess(users);
                }
            });
        } else if (cb != null) {
            cb.onSuccess(users);
        }
    }

    /**
     * Called by KeywordSearchCallback and FilteredListCallback when a first search page is ready.
     * It replaces the view's list instead of appending, and it stores the cursor so that showError
     * can fetch the following page.
     */
    final void onSearchResultsLoaded(List<User> items, long nextStartSequence, boolean hasMore, String keyword, boolean fullScan) {
        if (view != null) {
            view.hideProgress();
            view.setListItems(items);
        }
        this.nextStartSequence = nextStartSequence;
        this.hasMore = hasMore;
        if (view != null) {
            view.setActionEnabled(this.hasMore);
        }
    }

    /**
     * Wraps each user with a precomputed key so displayName runs once per user, then sorts
     * case-insensitively and returns a new list. Collections.sort is stable, so users with equal
     * keys keep their input order.
     */
    protected static <T extends User> List<T> sortByName(Collection<T> users) {
        List<SortableContact> contacts = new ArrayList<>(users.size());
        for (T user : users) {
            contacts.add(new SortableContact<T>(user));
        }
        Collections.sort(contacts, (o1, o2) -> compareByName(o1, o2));
        List<T> items = new ArrayList<>(users.size());
        for (SortableContact item : contacts) {
            items.add((T) item.user);
        }
        return items;
    }

    /**
     * Mutates the given collection, since archived or deleted teams are removed from it. Of the
     * rest, type 10 goes to the first list passed to setTeams, type 20 to the second, and any
     * other type to neither.
     */
    private void splitTeams(Collection<Team> teams) {
        List<Team> primary = new ArrayList<>();
        List<Team> secondary = new ArrayList<>();

        for (Iterator<Team> t = teams.iterator(); t.hasNext(); ) {
            Team team = t.next();
            if (team.isArchived() || team.isDeleted()) {
                t.remove();
            } else if (team.getTeamType() == 10) {
                primary.add(team);
            } else if (team.getTeamType() == 20) {
                secondary.add(team);
            }
        }
        setTeams(primary, secondary);
    }

    /**
     * True only when the current group allows collaborators and the scope is ALL.
     */
    private boolean includeCollaborators() {
        if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isCollaboratorDisabled()) {
            return false;
        }
        return includeRelations();
    }

    private boolean includeRelations() {
        return contactType == ContactScope.ALL;
    }

    /**
     * Returns on the first of nine fields, checked in the order shown, that contains the keyword
     * under StringUtils.contains.
     */
    protected static boolean matchesKeyword(String keyword, User o) {
        if (StringUtils.contains(o.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getDisplayName(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.contains(o.getWorkPhoneNumber(), keyword)) {
            return true;
        }
        return false;
    }

    /**
     * Receives the type-10 and type-20 teams from splitTeams, after archived and deleted ones have
     * been removed.
     */
    abstract void setTeams(List<Team> workspaces, List<Team> teams);

    private static int compareByName(SortableContact o1, SortableContact o2) {
        // Ignoring case, "ana" and "Ana" compare equal and keep their input order.
        int result = o1.sortKey.compareToIgnoreCase(o2.sortKey);

        return result;
    }

    /**
     * Chain on success: removeUnavailable, then drop disabled users unless includeInactive, then
     * drop own profile unless includeExternal, then cache the rest. cachedUsers must exist before
     * a success arrives. The list is edited in place, so it must be mutable. On fetch error the
     * progress is hidden and the callback's onError2 is called.
     */
    private void loadClients(long start, final boolean includeUnavailable, final ResultCallback<List<User>> callback) {
        // Collaborators are requested whenever the current group allows them, whatever the scope.
        boolean includeCollaborator = !MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isCollaboratorDisabled();
        contactRepository.fetchAllChats(start, true, includeCollaborator, new GroupRepository.ListCallback() {
            @Override
            public void onError(int arg0, String arg1) {
                if (view != null) {
                    view.hideProgress();
                }
                if (callback != null) {
                    callback.onError2(arg0, arg1);
                }
            }

            @Override
            public void onSuccess(List<User> users, boolean hasMore, long nextStartSequence) {
                removeUnavailable(users, includeUnavailable, new ResultCallback<List<User>>() {
                    @Override
                    public void onSuccess(List<User> users) {
                        if (view != null) {
                            view.hideProgress();
                        }
                        // In search mode the page is dropped and the callback is not called at
                        // all, so the caller gets neither success nor error.
                        if (searchMode) {
                            Log.d(TAG, "retrieveAllClientsBySequence : " + "mIsSearchModel" + searchMode);
                            return;
                        }

                        // Edits the delivered list in place, so the callback receives the filtered
                        // list itself.
                        for (Iterator<User> iterator = users.iterator(); iterator.hasNext(); ) {
                            User user = iterator.next();
                            if (!includeInactive && user.isDisabled()) {
                                iterator.remove();
                            } else if (!includeExternal && user.isMyself2()) {
                                iterator.remove();
                            } else {
                                cachedUsers.put(user.getId(), user);
                            }
                        }

                        ContactsPresenter.this.nextStartSequence = nextStartSequence;
                        ContactsPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setActionEnabled(ContactsPresenter.this.hasMore);
                        }
                        if (callback != null) {
                            callback.onSuccess(users);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        });
    }


    /**
     * Pairs a user with the display-name key used by sortByName; the key is computed once, in the
     * constructor.
     */
    public static class SortableContact<T extends User> {
        T user;
        String sortKey;

        SortableContact(T u) {
            user = u;
            sortKey = displayName(u);
        }

        /**
         * Falls back in this order: first plus last name, first name alone, getName, email, then
         * the empty string. Example: first name "Ana" with an empty last name gives "Ana". An
         * email that is empty but not null is still used.
         */
        public static String displayName(User u) {
            String name;
            String firstName = u.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                String lastName = u.getLastName();
                if (TextUtils.isEmpty(lastName)) {
                    name = firstName;
                } else {
                    name = firstName + " " + lastName;
                }
            } else if (!TextUtils.isEmpty(name = u.getName())) {
                // Use this one
            } else if ((name = u.getEmail()) != null) {
                // Use this one
            } else {
                name = "";
            }
            return name;
        }
    }

    @Override
    public void updateSelectionState(boolean isMember, boolean multiSelect, boolean availableClients) {
        Log.d(TAG, "fetchRelationContacts availableClients = {}", availableClients);
        if (contactRepository == null) {
            return;
        }
        this.contactType = ContactScope.EXTERNAL;
        this.availableClientsOnly = availableClients;
        if (this.view != null) {
            this.view.showProgress();
        }
        if (this.availableClientsOnly) {
            fetchSubscribedContacts(null, multiSelect);
        } else {
            this.fetchRelationContacts22(isMember, new ResultCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> result) {
                    // The scope may have changed while the load ran, so the list is shown only if
                    // it is still external.
                    if (contactType == ContactScope.EXTERNAL) {
                        User myProfile = MyProfileInteractorImpl.getInstance().getCurrentUser();
                        // A guest user gets their own profile appended when includeExternal is
                        // set, and their list is then sorted by name; other users keep the
                        // repository order.
                        if (includeExternal) {
                            if (myProfile.isGuestUser()) {
                                result.add(myProfile);
                            }
                        }
                        User user = myProfile;
                        List<User> contacts = result;
                        if (user.isGuestUser()) {
                            contacts = sortByName(result);
                        }
                        // multiSelect is passed as isFlowMember, so when it is false setListItems
                        // first appends the flow members.
                        setListItems(contacts, multiSelect);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                        // On failure the view gets an empty list instead of keeping the old
                        // contents.
                        view.setListItems(new ArrayList<>());
                    }
                }
            });
        }
    }

    @Override
    public void onContactSelected(final String keyword, boolean multiSelect, boolean matchAll, ContactScope contactType, boolean availableClients) {
        Log.d(TAG, "search: start keyword =" + keyword + " type = " + contactType + " availableClients = " + availableClients);
        this.contactType = contactType;
        this.keyword = keyword;
        if (contactRepository == null) {
            return;
        }
        this.nextStartSequence = 0;
        // External search asks for clients, relations and, if the group allows, collaborators,
        // with disabled users hidden unless includeInactive. Other scopes ask for teams and use
        // RelationFilter.
        if (contactType == ContactScope.EXTERNAL) {
            this.availableClientsOnly = availableClients;
            if (this.view != null) {
                this.view.showProgress();
            }
            if (this.availableClientsOnly) {
                fetchSubscribedContacts(this.keyword, matchAll);
            } else {
                boolean includeCollaborator = !MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isCollaboratorDisabled();
                startSearch(contactType, keyword, new ActiveUserFilter(), true, false, true, includeCollaborator, multiSelect, matchAll);
            }
        } else {
            boolean includeRelation = includeRelations();
            boolean includeCollaborator = includeCollaborators();
            startSearch(contactType, keyword, new RelationFilter(includeRelation), false, true, includeRelation, includeCollaborator, multiSelect, matchAll);
        }
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presenceData) {
        Log.i(TAG, "PresenceData: " + presenceData);
        if (searchMode) {
            if (view != null) {
                view.showMembers(presenceData);
            }
            return;
        }
        List<User> allUsers = new ArrayList<>();
        if (cachedUsers != null) {
            allUsers.addAll(cachedUsers.values());
        }
        if (cachedContacts != null) {
            allUsers.addAll(cachedContacts);
        }

        for (PresenceInteractor.PresenceData data : presenceData) {
            for (Iterator<User> iterator = allUsers.iterator(); iterator.hasNext(); ) {
                User user = iterator.next();
                if (data.userId.equals(user.getUserId())) {
                    user.setOrder(data.status);
                    iterator.remove();
                }
            }
        }
        if (view != null) {
            view.showSelected(null);
        }
    }

    @Override
    public void onCreated(Collection<UserRelation> userRelations) {
        Log.d(TAG, "UserRelation onCreated: {}", userRelations);
        List<UserRelation> users = new ArrayList<>();
        if (userRelations != null) {
            for (UserRelation item : userRelations) {
                if (item.isDisabled()) {
                    continue;
                }
                users.add(item);
                if (cachedUsers != null)
                    cachedUsers.put(item.getId(), item);
            }
        }

        if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClientsOnly) {
            view.showContacts(users, true);
        }
    }

    /**
     * With isFlowMember true the list is shown as it is. Otherwise flow members are appended to
     * the given list, which must therefore be mutable, and the method calls itself once more with
     * true. If that load fails, the list is shown without them.
     */
    protected void setListItems(List<User> contacts, boolean isFlowMember) {
        Log.d(TAG, "setListItems: {}", contacts);
        if (isFlowMember) {
            if (view != null) {
                view.hideProgress();
                view.setListItems(contacts);
            }
        } else {
            BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
            interactor.loadFlowMembers(new ResultCallback<List<GroupMember>>() {
                @Override
                public void onSuccess(List<GroupMember> e) {
                    contacts.addAll(e);
                    setListItems(contacts, true);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    setListItems(contacts, true);
                }
            });
        }
    }

    @Override
    public void onLoaded(Collection<UserRelation> collection) {
    }

    @Override
    public void onUpdated(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onUpdated: {}", items);
        if (cachedUsers == null) {
            return;
        }
        List<UserRelation> removed = new ArrayList<>();
        List<UserRelation> added = new ArrayList<>();
        if (items != null) {
            for (UserRelation item : items) {
                if (item.isDisabled()) {
                    if (!includeInactive && cachedUsers.containsKey(item.getId())) {
                        removed.add(item);
                        cachedUsers.remove(item.getId());
                    }
                } else {
                    if (!cachedUsers.containsKey(item.getId())) {
                        added.add(item);
                        cachedUsers.put(item.getId(), item);
                    }
                }
            }
        }

        if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClientsOnly) {
            view.showSearchResults(removed);
            view.showContacts(added, true);
        }
    }

    @Override
    public void setLoading(boolean value) {
        this.includeInactive = value;
    }

    @Override
    public void cleanup() {
        if (cachedUsers != null) {
            cachedUsers.clear();
        }
        if (userRelationLoader != null) {
            userRelationLoader.clear();
            userRelationLoader = null;
        }
        if (publicTeamLoader != null) {
            publicTeamLoader.release();
            publicTeamLoader = null;
        }
        if (contactRepository != null) {
            contactRepository.addChatListener(this);
            contactRepository.addTeamListener(collaboratorListener);
        }
        if (teamLoader != null) {
            teamLoader.cleanup();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every callback checks the view for null, so responses that arrive after detachView change
     * nothing on screen.
     */
    @Override
    public void detachView() {
        view = null;
        if (presenceManager != null) {
            presenceManager.removePresenceListener(this);
        }
    }

    @Override
    public void showError(String keyword, boolean matchAll) {
        if (!hasMore || lastRequestedSequence == this.nextStartSequence) {
            if (view != null) {
                view.setActionEnabled(false);
            }
            return;
        }
        Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);
        lastRequestedSequence = this.nextStartSequence;
        this.keyword = keyword;
        ContactScope type = this.contactType;
        boolean includeRelation;
        boolean includeCollaborator;
        GroupRepository.ItemFilter filter;
        boolean includeClient, includeTeam;
        if (this.contactType == ContactScope.EXTERNAL) {
            includeCollaborator = !MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isCollaboratorDisabled();
            filter = null;
            includeClient = true;
            includeTeam = false;
            includeRelation = true;
        } else {
            includeRelation = includeRelations();
            includeCollaborator = includeCollaborators();
            filter = new RelationFilter(includeRelation);
            includeClient = false;
            includeTeam = true;
        }
        Log.d(TAG, "loadSearchNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        contactRepository.searchChats(
                keyword, filter, nextStartSequence, includeClient, includeTeam, includeRelation, includeCollaborator, new TeamItemBase(this.keyword, this.contactType) {
                    @Override
                    public void onError(int arg0, String arg1) {
                        Log.e(TAG, "search errorCode={},message={}", arg0, arg1);
                    }

                    @Override
                    public void onSuccess(List<User> users, boolean hasMore, long nextStartSequence) {
                        Log.d(TAG, "loadSearchNextPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                        // Outside search mode the page is dropped and only progress is hidden.
                        if (!searchMode) {
                            Log.d(TAG, "loadSearchNextPage : " + "mIsSearchModel" + searchMode);
                            if (view != null) {
                                view.hideProgress();
                            }
                            return;
                        }
                        // The page is used only if keyword and scope still match those captured
                        // when the request was made.
                        if (TextUtils.equals(ContactsPresenter.this.keyword, name) && contactType == listener) {
                            if (!users.isEmpty()) {
                                if (view != null) {
                                    // Appends instead of replacing; the second argument is true
                                    // only for the external scope with includeExternal.
                                    view.showContacts(users, contactType == ContactScope.EXTERNAL && includeExternal);
                                }
                            }

                            ContactsPresenter.this.nextStartSequence = nextStartSequence;
                            ContactsPresenter.this.hasMore = hasMore;
                            if (view != null) {
                                view.setActionEnabled(ContactsPresenter.this.hasMore);
                            }
                        } else {
                            Log.d(TAG, "loadSearchNextPage : " + "mKeyword + " + ContactsPresenter.this.keyword + " mCurrentType = " + contactType);
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void setScope(ContactScope scope, boolean fullScan, boolean multiSelect) {
        Log.d(TAG, "fetchContacts ContactType = {}", scope);
        if (contactRepository == null) {
            this.view.setListItems(null);
            return;
        }
        this.contactType = scope;
        this.nextStartSequence = 0;
        this.lastRequestedSequence = 0;
        boolean includeRelation = includeRelations();
        boolean includeCollaborator = includeCollaborators();
        Log.d(TAG, "fetchContacts: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        if (this.view != null) {
            this.view.showProgress();
        }

        Log.d(TAG, "fetchAllContacts: start");
        // Shared by both callbacks: fetchTeams fills it and fetchChats compares against it.
        List<User> cacheUsers = new ArrayList<>();
        contactRepository.fetchTeams(new RelationFilter(includeRelation),
                new GroupRepository.ListCallback() {
                    @Override
                    public void onError(int arg0, String arg1) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onSuccess(final List<User> users, boolean hasMore, long nextStartSequence) {
                        Log.d(TAG, "retrieveCache: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                        if (searchMode) {
                            Log.d(TAG, "retrieveCache : " + "mIsSearchModel" + searchMode);
                            if (view != null) {
                                view.hideProgress();
                            }
                            return;
                        }
                        if (!users.isEmpty()) {
                            cacheUsers.addAll(users);
                            Log.d(TAG, "retrieveCache: users = " + users.size());
                            cachedContacts = users;
                        }

                        ContactsPresenter.this.nextStartSequence = nextStartSequence;
                        ContactsPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setActionEnabled(ContactsPresenter.this.hasMore);
                        }
                        setListItems(users, multiSelect);
                    }
                });
        contactRepository.fetchChats(new RelationFilter(includeRelation), 0, includeRelation, includeCollaborator,
                new GroupRepository.ListCallback() {
                    @Override
                    public void onError(int arg0, String arg1) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onSuccess(List<User> users, boolean hasMore, long nextStartSequence) {
                        Log.d(TAG, "loadFirstPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (searchMode) {
                            Log.d(TAG, "loadFirstPage : " + "mIsSearchModel" + searchMode);
                            return;
                        }
                        // If fetchTeams has already delivered an equal non-empty list, the page is
                        // not shown again and the cursor set by fetchTeams stays. If fetchChats
                        // answers first, the list is still empty and both answers are shown.
                        if (cacheUsers != null) {
                            if (!cacheUsers.isEmpty() && cacheUsers.size() == users.size()
                                    && users.equals(cacheUsers)) {
                                Log.d(TAG, "loadFirstPage : " + "cacheUsers is same with user, return");
                                return;
                            }
                        }
                        if (!users.isEmpty()) {
                            cachedContacts = users;
                        }
                        ContactsPresenter.this.nextStartSequence = nextStartSequence;
                        ContactsPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setActionEnabled(ContactsPresenter.this.hasMore);
                        }
                        setListItems(users, multiSelect);
                    }
                });
    }

    /**
     * includeInactive and includeExternal are read when accept runs, not when the filter is built.
     */
    private class RelationFilter implements GroupRepository.ItemFilter {
        final boolean includeRelations;

        RelationFilter(boolean includeRelations) {
            this.includeRelations = includeRelations;
        }

        @Override
        public boolean accept(User user) {
            if (user.isDisabled() && !includeInactive) {
                return false;
            }
            if (user.isMyself2() && !includeExternal) {
                return false;
            }
            // With relations included, a guest user passes only if filterKeys is null, empty or
            // holds their userId, and every other user passes. Without relations, only internal
            // users pass.
            if (includeRelations) {
                if (user.isGuestUser() && filterKeys != null && !filterKeys.isEmpty()) {
                    if (filterKeys.contains(user.getUserId())) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            }
            return user.isInternalUser();
        }
    }

    private class ActiveUserFilter implements GroupRepository.ItemFilter {

        @Override
        public boolean accept(User user) {
            // Only disabled users are checked, and they are hidden unless includeInactive.
            if (user.isDisabled() && !includeInactive)
                return false;
            return true;
        }
    }

    @Override
    public void setMultiSelect(boolean mode) {
        this.searchMode = mode;
    }

    @Override
    public void setEmptyState(final boolean fullScan) {
        if (!hasMore || lastRequestedSequence == this.nextStartSequence) {
            if (view != null) {
                view.setActionEnabled(false);
            }
            return;
        }
        Log.d(TAG, "loadNextPage: start");
        lastRequestedSequence = this.nextStartSequence;
        boolean includeRelation = includeRelations();
        boolean includeCollaborator = includeCollaborators();
        Log.d(TAG, "loadNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        contactRepository.fetchChats(new RelationFilter(includeRelation), nextStartSequence, includeRelation, includeCollaborator,
                new GroupRepository.ListCallback() {

                    @Override
                    public void onError(int arg0, String arg1) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onSuccess(List<User> users, boolean hasMore, long nextStartSequence) {
                        Log.d(TAG, "loadNextPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                        if (searchMode) {
                            Log.d(TAG, "loadNextPage : " + "mIsSearchModel" + searchMode);
                            return;
                        }
                        List<User> notifyUsers = new ArrayList();
                        if (!users.isEmpty()) {
                            cachedContacts.addAll(users);
                            if (view != null) {
                                Log.i(TAG, "loadNextPage notifyContactsAdded");
                                view.showContacts(users, false);
                            }
                            notifyUsers.addAll(users);
                        }

                        ContactsPresenter.this.nextStartSequence = nextStartSequence;
                        ContactsPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setActionEnabled(ContactsPresenter.this.hasMore);
                        }
                    }
                });
    }

    @Override
    public void onTeamsAdded(Collection<Team> teams) {
        Log.d(TAG, "onTeamsCreated teams = {}", teams);
    }

    @Override
    public void onIdsSelected(List<String> ids) {
        filterKeys = ids;
    }

    /**
     * Until this runs, contactRepository is null and the loaders return early. attachView registers
     * for presence only if presenceManager is already set, so initialize must come first.
     */
    @Override
    public void initialize(Void arg0) {
        EventBus.getDefault().register(this);
        this.userRelationLoader = new UserContactsInteractorImpl();
        this.userRelationLoader.sendRequest(ServiceLocator.getSdkClient(), this);
        this.publicTeamLoader = new BizGroupInteractorImpl();
        contactRepository = MepCoreManager.getInstance().getConnectionManager();
        presenceManager = MepCoreManager.getInstance().getPinManager();
    }

    /**
     * Refreshes presence in batches of at most 500 users. Example: 1200 items give requests for
     * 0-500, 500-1000 and 1000-1200. Each successful batch makes the view redraw with the whole
     * list, so it may redraw three times.
     */
    @Override
    public <T extends User> void onItemsLoaded(final List<T> items) {
        if (items != null && !items.isEmpty()) {
            int pos = 0;
            int total = items.size();
            while (pos < total) {
                final int MAX_ITEMS = 500;
                final int start = pos;
                int end = Math.min(total, start + MAX_ITEMS);
                List<T> subItems = items.subList(start, end);
                Log.d(TAG, "query presence pagination, {} - {}...", start, end);
                pos = end;
                presenceManager.refreshPresence(subItems, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Log.d(TAG, "query presence pagination, {} - {} success", start, end);
                        if (view != null) {
                            view.showSelected(items);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.d(TAG, "query presence pagination, {} - {} failed, errorCode={}, message={}", start, end, errorCode, message);
                    }
                });
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        int type = payload.getCode();
        if (type == 205) {
            Bundle extras = payload.getExtras();
            if (extras != null) {
                String utcData = extras.getString("extra_arg_contacts_key");
                if (publicTeamLoader != null) {
                    ResultCallback<GroupMember> cb = new ResultCallback<GroupMember>() {

                        @Override
                        public void onSuccess(GroupMember user) {
                            if (view != null) {
                                view.showContact(user);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.d(TAG, "errorCode=" + errorCode + ",message="
                                    + message);
                        }
                    };
                    boolean isEmail = extras.getBoolean("extra_arg_is_email");
                    if (isEmail) {
                        publicTeamLoader.checkEmailRegistered3(utcData, cb);
                    } else {
                        publicTeamLoader.checkPhoneNumberRegistered3(utcData, cb);
                    }
                }
            }
        }
    }

    /**
     * Loads subscribed clients in available-clients mode; keyword is null for the plain list and
     * holds the search text for a search.
     */
    abstract void fetchSubscribedContacts(String keyword, boolean localSearch);

    @Override
    public void setRefreshing(final boolean includeUnssigned) {
        if (!hasMore || lastRequestedSequence == this.nextStartSequence) {
            if (view != null) {
                view.setActionEnabled(false);
            }
            return;
        }
        Log.d(TAG, "loadClientsNextPage: start");
        lastRequestedSequence = this.nextStartSequence;
        // loadClients reports fetch failures through onError2 below.
        loadClients(lastRequestedSequence, includeUnssigned, new ResultCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                if (view != null) {
                    Log.i(TAG, "loadClientsNextPage notifyContactsAdded");
                    view.showContacts(users, includeExternal);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "retrieveAllClientsBySequence errorCode={},message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onRefresh() {
        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        User profile = interactor.getCurrentUser();
        AclManager aclManager = MepCoreManager.getInstance().getNotificationManager();
        if (profile.isInternalUser() && !profile.isOrgAdmin() && !aclManager.canView()) {
            fetchTeamsFromUser();
        } else {
            fetchTeamsFromOrg();
        }
    }

    @Override
    public void setSelectAll(boolean value) {
        includeExternal = value;
    }

    /**
     * Rebuilds the client cache from scratch: the map is created on first use and emptied on later
     * calls, then loading starts at sequence 0. With no repository it returns without calling cb.
     */
    public void fetchRelationContacts22(boolean includeUnssigned,
                                        final ResultCallback<List<User>> cb) {
        Log.d(TAG, "fetchRelationContacts2()");
        if (contactRepository == null) {
            return;
        }

        if (this.view != null) {
            this.view.showProgress();
        }

        if (cachedUsers == null) {
            cachedUsers = new HashMap<String, User>();
        }
        cachedUsers.clear();
        loadClients(0, includeUnssigned, cb);
    }

    @Override
    public void onDeleted(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onDeleted: {}", items);
        if (items != null) {
            for (Iterator<UserRelation> t = items.iterator(); t.hasNext(); ) {
                UserRelation userRelation = t.next();
                if (cachedUsers != null) {
                    cachedUsers.remove(userRelation.getId());
                }
            }
        }
        if (view != null && !availableClientsOnly) {
            List<UserRelation> removed = new ArrayList<>(items);
            view.showSearchResults(removed);
        }
    }

    @Override
    public void onTeamsUpdated(Collection<Team> teams) {
        Log.d(TAG, "onTeamsUpdated teams = {}", teams);
    }

    @Override
    public void onTeamsRemoved(Collection<Team> teams) {
        Log.d(TAG, "onTeamsDeleted teams = {}", teams);
        for (Iterator<Team> iterator = teams.iterator(); iterator.hasNext(); ) {
            iterator.next().setDeleted(true);
        }
    }

    @Override
    public void attachView(ContactListView view) {
        this.view = view;
        if (presenceManager != null) {
            presenceManager.addPresenceListener(this);
        }
    }
}
