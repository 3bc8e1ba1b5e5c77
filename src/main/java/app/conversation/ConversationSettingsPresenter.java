/*
 * Backs a conversation settings screen: it tracks one user binder, loads its collaborators into
 * grouped lists for a BinderListView, and sends the user's settings actions to interactors,
 * reporting each result back to the view. initialize stores the binder, builds the helper objects
 * and registers the event bus and relation listeners; attachView then stores the view, joins the
 * board and adds the team and presence listeners; cleanup removes what both registered. Flow
 * events from binderManager mark the data as loaded and trigger member reloads, which run
 * applyMembers, then rebuildList, then one of the split methods. The upToDate flag chooses whether
 * most queries read the conversation board or the user binder. Every asynchronous callback checks
 * view for null because detachView can clear it while requests are still running.
 */
package app.conversation;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.belrazo.mepsdk.timeline.TimelineUtil;
import com.belrazo.util.Log;

import app.media2.ActionEntry;
import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.WorkflowUtil;

import app.livechat.MEPClientDelegate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.FeedItem;
import app.model2.KeyValue;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ChatLifecycle;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserRelationInteractorImpl;

import app.binder2.CollectionListener;
import app.binder2.GroupRepository;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.PinManager;
import app.binder2.PresenceManager;
import app.binder2.RelationManager;

import app.binder.share.AccountInfo;
import app.binder.share.ItemsListener;

import app.chat3.ChatController;
import app.chat3.ChatImpl;

import app.session.UserSession;

import app.entity.ChatContract;

import app.model.Payload;

import app.interactor.AppContext;
import app.res.FeatureFlags;
import app.res.MEPClient;

import app.workflow.ServiceLocator;

import app.core.InteractorFactory;
import app.core.ValueCache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.board.LocalBoardManager;

public class ConversationSettingsPresenter implements BinderItemView, BoardFlowApi.FlowMoveListener, BoardFlowApi.FlowEventListener, PresenceManager.PresenceListener {

    private static final String TAG = "ConversationSettings";
    /**
     * False until binderListener reports a load; attachView resets it. While false, the query
     * methods read binder, and once it is true they read conversation.
     */
    private boolean upToDate = false;
    private BinderListView view;
    /**
     * User binder passed to initialize. attachView and most queries read it directly, so
     * initialize is expected to run before them.
     */
    private UserBinder binder;
    /**
     * Collaborators that applyMembers keeps aside: those that are not group members, plus
     * read-only users in an inbox. rebuildList passes its size as the count to the split methods,
     * and getItemCount reports it.
     */
    private final List<BoardCollaborator> members = new ArrayList<>();
    /**
     * Shared users of the conversation that pass the filter in applyMembers, plus active guests
     * when the board is a channel room.
     */
    private final List<BoardCollaborator> extraMembers = new ArrayList<>();
    /**
     * Action map for the conversation. rebuildList rebuilds it, but only while a view is attached;
     * getParticipants returns this same instance.
     */
    private final HashMap<String, ActionEntry> userMap = new HashMap<>();
    private Board conversation;
    /**
     * Starts true and initialize sets it to true again. While it is true, collaborators from a
     * team are left out of the member lists and the teams list is shown in their place.
     */
    private boolean showTeams = true;
    /**
     * loadTeams replaces the whole list; onAdded and onRemoved change it in place.
     */
    private List<BoardCollaborator> teams = new ArrayList<>();

    private final BoardFlowApi binderManager;
    private final AccountInfo inviteManager;
    private final PresenceManager presenceManager;
    private final RelationManager chatManager;

    private final ChatLifecycle notificationManager;
    /**
     * The relation for the binder. It is looked up only when the binder is a relation, so it stays
     * null otherwise.
     */
    private UserRelation chatBinder;
    private GroupRepository chatSubscription;
    /**
     * Created in initialize for this board id. Its item count is the starting value for
     * memberCount, and cleanup resets it and sets it to null.
     */
    private PinManager memberLoader;
    /**
     * Seeded from memberLoader when the binder comes online, then changed by countListener: up on
     * creations, down on deletions.
     */
    private int memberCount;
    /**
     * Set in applyMembers from the current user's isFromTeam flag. While it is true, isPinned
     * returns false.
     */
    private boolean selfRestricted = false;

    /**
     * Read once in the constructor from the current profile. The member filter and most visibility
     * rules depend on it.
     */
    private final boolean clientUser;
    private ChatController chatController;
    private UserRelationInteractorImpl fileManager;
    /**
     * Set only by handleSocialStatus. refreshActions, isDirty and the view's search mode read it.
     */
    private boolean socialSuspended;
    /**
     * Last list passed to setItems. onPresenceUpdated writes presence status into these same
     * objects.
     */
    List<BoardCollaborator> presenceMembers;

    /**
     * Registered with binderManager in the constructor. Load, refresh, cancel and collaborator
     * events each lead to a member reload or a view reset.
     */
    private final BoardFlowApi.FlowChangeListener binderListener = new BoardFlowApi.FlowChangeAdapter() {
        @Override
        public void onLoadStarted() {
            Log.d(TAG, "onBinderUpToDate");
            upToDate = true;
            reloadMembers(false);
            autoAcceptBinder(binder);
        }

        @Override
        public void onRefreshed() {
            Log.d(TAG, "onBinderUpdated");
            if (view != null) {
                view.clearList();
                view.showEmptyView();
                view.dismissSpinner();
                refreshActions();
                view.openBinder(conversation);
                view.dismissDialog();
            }
        }

        @Override
        public void onOnlineChanged(boolean hasMore) {
            Log.d(TAG, "onBinderLoadSuccess, upToDate={}", hasMore);
            upToDate = true;
            binderManager.fetchSocialStatus(new ResultCallback<List<KeyValue>>() {
                @Override
                public void onSuccess(List<KeyValue> result) {
                    handleSocialStatus(result);
                }

                @Override
                public void onError2(int code, String content) {
                }
            });
            // The listener is registered before the count is read. Later created and deleted
            // callbacks then adjust from this starting value.
            memberLoader.addListener(countListener);
            memberCount = memberLoader.getItems().size();
            if (view != null) {
                view.setPage(memberCount);
            }
            autoAcceptBinder(binder);
            if (view != null) {
                view.clearList();
                view.showEmptyView();
                view.dismissSpinner();
                view.dismissDialog();
                view.showSpinner();
                // loadMembers leads to applyMembers and then rebuildList, which publishes the
                // grouped list.
                loadMembers();
                // Teams are fetched only while they are shown; otherwise rebuildList has no teams
                // to include.
                if (showTeams) {
                    loadTeams();
                }
                refreshActions();
                view.openBinder(conversation);
            }
        }

        @Override
        public void onCancelled() {
            // The view's onStart2 is the same call that follows a successful leave or delete in
            // refresh and clearSelection.
            Log.d(TAG, "onBinderDeleted");
            if (view != null) {
                view.onStart2();
            }
        }

        @Override
        public void onCollaboratorsAdded(List<BoardCollaborator> participants) {
            Log.d(TAG, "onBinderMembersCreated()");
            reloadMembers(false);
        }

        @Override
        public void onCollaboratorsUpdated(List<BoardCollaborator> participants) {
            Log.d(TAG, "onBinderMembersUpdated()");
            if (view != null) {
                view.clearList();
            }
            reloadMembers(false);
            refreshActions();
        }

        @Override
        public void onCollaboratorsRemoved(List<BoardCollaborator> participants) {
            Log.d(TAG, "onBinderMembersDeleted()");
            boolean isLeft = false;
            for (Iterator<BoardCollaborator> i = participants.iterator(); i.hasNext(); ) {
                BoardCollaborator p = i.next();
                if (p.isMyself2()) {
                    isLeft = true;
                    break;
                }
            }
            Log.d(TAG, "isLeft = {}", isLeft);
            reloadMembers(isLeft);
        }
    };

    /**
     * Wraps compareListItems so Collections.sort can use it in rebuildList.
     */
    private final Comparator<BinderFolder> itemComparator = (lhs, rhs) -> compareListItems(lhs, rhs);

    /**
     * Added to the message manager in initialize and removed in cleanup. From each batch it takes
     * only the first entry for this board id and passes its archive flag, and on updates its
     * favorite flag, to the view.
     */
    private final ObjectListener<UserBinder> binderUpdateListener = new ObjectListener<UserBinder>() {
        @Override
        public void onLoaded(Collection<UserBinder> objects) {

        }

        @Override
        public void onCreated(Collection<UserBinder> objects) {
            for (UserBinder userBinder : objects) {
                if (view != null && userBinder.getBoardId().equals(binder.getBoardId())) {
                    view.setLoading(userBinder.isArchive());
                    break;
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> objects) {

        }

        @Override
        public void onUpdated(Collection<UserBinder> objects) {
            for (UserBinder userBinder : objects) {
                if (view != null && userBinder.getBoardId().equals(binder.getBoardId())) {
                    view.setLoading(userBinder.isArchive());
                    view.setActionsEnabled(TimelineUtil.toTimelineBinder(binder), userBinder.isFavorite());
                    break;
                }
            }
        }
    };

    /**
     * Attached only when the binder is a relation and its relation was found. An update rebuilds
     * the list and the actions; a deletion refreshes the actions only.
     */
    private final RelationManager.RelationListener chatListener = new RelationManager.RelationListener() {
        @Override
        public void onRelationUpdated(UserRelation chat) {
            if (view != null) {
                view.clearList();
                rebuildList();
                refreshActions();
            }
        }

        @Override
        public void onRelationDeleted(UserRelation chat) {
            refreshActions();
        }
    };

    /**
     * Passed to AccountInfo in the constructor. Collaborators it reports are copied into a new
     * list before being appended to the view.
     */
    private final ItemsListener memberListener = new ItemsListener() {
        @Override
        public void onItemsAdded(List<? extends BoardCollaborator> members) {
            if (view != null) {
                view.appendItems(new ArrayList<>(members));
            }
        }
    };

    /**
     * Keeps memberCount in step with the feed items. For example, a count of 5 becomes 7 after
     * onCreated with 2 items and 6 after onDeleted with 1, and the view then gets setPage(6).
     * Updates do not change the count.
     */
    private CollectionListener<FeedItem> countListener = new CollectionListener<FeedItem>() {
        @Override
        public void onCreated(Collection<FeedItem> objects) {
            memberCount += objects.size();
            if (view != null) {
                view.setPage(memberCount);
            }
        }

        @Override
        public void onUpdated(Collection<FeedItem> objects) {

        }

        @Override
        public void onDeleted(Collection<FeedItem> objects) {
            memberCount -= objects.size();
            if (view != null) {
                view.setPage(memberCount);
            }
        }
    };

    /**
     * The flow listeners are registered on binderManager before AccountInfo wraps it. The presence
     * manager comes from the core manager's getPinManager, and the relation manager comes from
     * getStatus.
     */
    public ConversationSettingsPresenter() {
        clientUser = MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser();
        notificationManager = new UserBindersInteractorImpl();
        binderManager = new BoardCreator();
        binderManager.addListeners(binderListener, this);
        inviteManager = new AccountInfo(binderManager, memberListener);
        presenceManager = MepCoreManager.getInstance().getPinManager();
        chatManager = MepCoreManager.getInstance().getStatus();
    }

    /**
     * Teams are removed by equality, and the list is then rebuilt so the view stops showing them.
     */
    @Override
    public void onRemoved(List<BoardCollaborator> teams) {
        this.teams.removeAll(teams);
        rebuildList();
    }

    @Override
    public void onAdded(List<BoardCollaborator> teams) {
        this.teams.addAll(teams);
        rebuildList();
    }

    @Override
    public void onChanged(List<BoardCollaborator> participants) {
        rebuildList();
    }

    /**
     * Merges members, extraMembers and, when shown, teams into sorted BinderFolder wrappers, then
     * hands them to the view grouped by binder kind. For example, members [A from a team, B],
     * extras [C] and teams [T1] with showTeams set give B, C and T1 before sorting. With no view
     * attached nothing is published, and userMap is not rebuilt either.
     */
    private void rebuildList() {
        ArrayList<BinderFolder> items = new ArrayList<>();
        List<BoardCollaborator> others = new ArrayList<>();
        for (BoardCollaborator user : members) {
            if (showTeams && user.isFromTeam()) {
                continue;
            }

            others.add(user);
            BinderFolder folder = BinderFolder.wrap(user);
            // Each wrapper is marked selected while it is built and sorted, and the mark is
            // cleared after sorting.
            folder.setSelected(true);

            items.add(folder);
        }

        for (BoardCollaborator user : extraMembers) {
            if (showTeams && user.isFromTeam()) {
                continue;
            }

            BinderFolder folder = BinderFolder.wrap(user);
            folder.setSelected(true);

            items.add(folder);
        }

        if (showTeams) {
            for (BoardCollaborator team : teams) {
                BinderFolder folder = BinderFolder.wrap(team);
                folder.setSelected(true);

                items.add(folder);
            }
        }

        if (view != null) {
            // Sorting with compareListItems places the current user first, then active entries,
            // then orders by title.
            Collections.sort(items, itemComparator);

            List<BoardCollaborator> collaborators = new ArrayList<>();
            for (BinderFolder folder : items) {
                folder.setSelected(false);
                collaborators.add(folder.getBinderItem());
            }

            userMap.clear();
            userMap.putAll(BinderActionUtil.buildActionMap(conversation));

            // The count passed to each branch is the size of members only, not of the merged list.
            if (binder.isRelation() ||
                binder.isInbox() ||
                BinderUtil.isMultiPartyMeet(binder)) {
                // Relations, inboxes and multi-party meets are split by read-only and guest flags.
                splitMembers(collaborators, members.size());
            } else if (binder.isBoardType100()) {
                // Type-100 boards are split by the participant ids of the last workflow.
                splitMembersByIds(collaborators, members.size());
            } else {
                // Any other kind of binder is shown as one group with no second list.
                view.showDiff(collaborators, members.size(), null, 0);
            }

            view.hideProgress();
        }
    }

    /**
     * Applies only to relation conversations. The flag is true when the conversation is not local
     * and its social type is 10 or 20, or when social is suspended and the conversation is not
     * inactive. For example, type 30, suspended and active gives true, while type 10 on a local
     * board gives false.
     */
    private void refreshActions() {
        if (view != null && conversation != null && conversation.isRelation()) {
            int type = conversation.getSocialType();
            boolean visible = !conversation.isLocal() && (type == 10 ||
                    type == 20 || (socialSuspended && !conversation.isInactive()));
            view.setRefreshing(visible);
        }
    }

    /**
     * Checks whether a status equals 0. After loading it uses the current user's board entry in
     * conversation, and returns false if that entry is missing; before loading it uses the
     * binder's own status.
     */
    private boolean hasNoMembers() {
        if (upToDate) {
            BoardCollaborator current = conversation.getSelfBoardUser();
            return (current != null) &&
                (current.getStatus() == 0);
        }
        else {
            return binder.getStatus() == 0;
        }
    }

    /**
     * Looks for the first entry whose key is the social-suspension key. A value of "1" sets the
     * flag and any other value, including null, clears it. If no such key is present, the flag
     * keeps its old value and nothing is refreshed.
     */
    private void handleSocialStatus(List<KeyValue> data) {
        if (data != null) {
            for (KeyValue item : data) {
                if (item.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(item.getValue());
                    if (view != null) {
                        view.setSearchMode(socialSuspended);
                    }
                    rebuildList();
                    refreshActions();
                    break;
                }
            }
        }
    }

    /**
     * Fetches the members again. With needExit set, the list is applied only if the current user
     * is still in it; otherwise the view's onStart2 is called and the list is not applied. Errors
     * are ignored, so the previous list stays on screen.
     */
    private void reloadMembers(boolean needExit) {
        if (binderManager != null) {
            binderManager.requestMembers(false, new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(List<BoardCollaborator> result) {
                    if (needExit) {
                        for (Iterator<BoardCollaborator> i = result.iterator();
                             i.hasNext(); ) {
                            BoardCollaborator p = i.next();
                            if (p.isMyself2()) {
                                applyMembers(result);
                                return;
                            }
                        }

                        Log.i(TAG, "I was deleted or leave from this binder");
                        if (view != null) {
                            view.onStart2();
                        }
                    } else {
                        applyMembers(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        }
    }

    /**
     * Navigator for chat controllers built in initialize. It calls the client delegate's
     * handleChatError only when a user is given, and it always returns false.
     */
    private static boolean onChatError(ChatContract eventSource, User user) {
        if (user != null) {
            ((MEPClientDelegate) AppContext.getMepClientDelegate()).handleChatError();
        }

        return false;
    }

    /**
     * Sends an accept request only for a binder whose status is 10. The result is only logged.
     * Both onLoadStarted and onOnlineChanged call this, and the status check is its only guard.
     */
    private void autoAcceptBinder(final UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d("ConversationSettings", "acceptBinder(): auto join to the binder");
            InteractorFactory.getInstance()
                .createBinderInteractor()
                .acceptBinder(binder, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.i("ConversationSettings", "acceptBinder: success");
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.w("ConversationSettings", "acceptBinder: errorCode={}, message={}", errorCode, errorMsg);
                    }
                });
        }
    }

    /**
     * Returns true unconditionally. initialize installs it as the visibility handler of chat
     * controllers it builds itself.
     */
    private static boolean canJoin() {
        return true;
    }

    /**
     * Builds the link from the session host, the board's workspace id and the invite code. The
     * code is encoded as UTF-8, then Base64 without line breaks, then URI-escaped, so characters
     * such as '=' and '/' survive in the query. For example, "ab" becomes "YWI=" and then
     * "YWI%3D". Callers check first that both fields are non-empty.
     */
    private static String buildWebSocketUrl(final Board board) {
        String url = String.format("https://%s/ws?id=%s&pwd=%s", UserSession.getInstance().getHost(),
            board.getWorkspaceId(),
            Uri.encode(Base64.encodeToString(board.getInviteCode().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

        return url;
    }

    /**
     * On success the result goes through applyMembers; on failure the spinner is dismissed and the
     * error is shown.
     */
    private void loadMembers() {
        binderManager.getMembers(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> result) {
                applyMembers(result);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.dismissSpinner();
                    view.showErrorMessage(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Moves read-only and guest users out of the list into a first group. A moved user counts as
     * active unless deleted; a guest in a channel meet counts even when deleted. For example, with
     * count 2 and the list [A read-only, B deleted guest outside a channel meet, C], the view gets
     * [A, B] with 1 and [C] with 1. A null or empty list shows nothing.
     */
    private void splitMembers(List<BoardCollaborator> members, int count) {
        if (members != null && !members.isEmpty()) {
            List<BoardCollaborator> movers = new ArrayList<>();
            int activeCount = 0;

            for (BoardCollaborator user : members) {
                if (user.isReadOnly() || user.isGuestUser()) {
                    movers.add(user);
                    if (!user.isBoardUserDeleted() || (user.isGuestUser() && BinderUtil.isChannelMeet(binder))) {
                        ++activeCount;
                    }
                }
            }

            members.removeAll(movers);
            if (view != null) {
                view.showDiff(movers, activeCount, members, count - activeCount);
            }
        }
    }

    /**
     * Moves members whose user id is among the participant ids of the last workflow into the first
     * group, keeping the list order. With ids {u1, u2} and members [u1, u3, u2, u4], the moved
     * group is [u1, u2] and u4 is never checked. An empty id set breaks at once and moves nobody.
     */
    private void splitMembersByIds(List<BoardCollaborator> members, int count) {
        if (members != null && !members.isEmpty()) {
            Set<String> collaborators = WorkflowUtil
                .getParticipantIds(conversation.getLastWorkflow());
            List<BoardCollaborator> movers = new ArrayList<>();
            int activeCount = 0;

            mark: for (BoardCollaborator user : members) {
                // Stops scanning once every participant id has been matched.
                if (movers.size() == collaborators.size()) {
                    break;
                }

                for (String uid : collaborators) {
                    if (uid.equals(user.getUserId())) {
                        movers.add(user);

                        if (!user.isBoardUserDeleted()) {
                            ++activeCount;
                        }

                        // Moves on to the next member after the first matching id, so a user is
                        // added at most once for each time they appear in the list.
                        continue mark;
                    }
                }
            }

            members.removeAll(movers);
            if (view != null) {
                view.showDiff(movers, activeCount, members, count - activeCount);
            }
        }
    }

    /**
     * Needs both fileManager and binder, so it returns null after cleanup. Social type 0 takes the
     * binder's relation from the relation manager; any other type takes the primary relation of
     * the board.
     */
    private User resolveChat() {
        if (fileManager != null && binder != null) {
            return binder.getSocialType() == 0 ?
                MepCoreManager.getInstance().getStatus().getBoardRelation(binder) :
                RelationManager.findPrimaryRelationForBoard(binder);
        }
        return null;
    }

    /**
     * Ordering: the current user comes first, then active before inactive. Among two active
     * entries, admins and owners come after the others. Ties fall back to the title, ignoring
     * case. For example, active admin "Ann" against active member "Bob" returns 1, so Bob is
     * placed before Ann.
     */
    private static int compareListItems(BinderFolder lhs, BinderFolder rhs) {
        if (lhs.isSelf()) {
            return -1;
        } else if (rhs.isSelf()) {
            return 1;
        }

        if (lhs.isActive() && !rhs.isActive()) {
            return -1;
        } else if (!lhs.isActive() && rhs.isActive()) {
            return 1;
        }

        if (lhs.isActive() && rhs.isActive()) {
            if ((lhs.isAdmin() || lhs.isOwner()) && !rhs.isAdmin() && !rhs.isOwner()) {
                return 1;
            } else if (!lhs.isAdmin() && !lhs.isOwner() && (rhs.isAdmin() || rhs.isOwner())) {
                return -1;
            }
        }

        return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
    }

    /**
     * Splits the fetched collaborators. Group members go straight to the view through showItems,
     * and the rest are kept in members. It then rebuilds extraMembers from the conversation's
     * shared users and rebuilds the grouped list. A null input clears members but still rebuilds.
     */
    private void applyMembers(List<BoardCollaborator> values) {
        List<BoardCollaborator> collaborators = new ArrayList<>();
        List<BoardCollaborator> external = new ArrayList<>();
        if (values != null) {
            for (BoardCollaborator collaborator : values) {
                if (!collaborator.isGroupMember() ||
                    (conversation.isInbox() && collaborator.isReadOnly())) {
                    external.add(collaborator);
                } else {
                    collaborators.add(collaborator);
                }

                // The current user's team flag decides selfRestricted, which isPinned reads.
                if (collaborator.isMyself2()) {
                    selfRestricted = collaborator.isFromTeam();
                }
            }
        }

        if (view != null) {
            view.showItems(collaborators, collaborators.size());
        }

        members.clear();
        members.addAll(external);

        extraMembers.clear();
        // The iterator below removes every shared user that does not reach a continue, so each
        // continue marks a user to keep.
        List<BoardCollaborator> shared = conversation.getSharedUsers();

        for (Iterator<BoardCollaborator> i = shared.iterator(); i.hasNext();) {
            BoardCollaborator b = i.next();
            // Relation conversations keep only guests.
            if (conversation.isRelation()) {
                if (b.isGuestUser()) {
                    continue;
                }
            } else {
                // Other kinds keep read-only users. A plain conversation also keeps the peer
                // contact; an inbox keeps guests when the current user is not a client user; a
                // type-100 board keeps workflow participants.
                if (b.isReadOnly()) {
                    continue;
                } else if (isAvailable()) {
                    BoardCollaborator c = BinderUtil.findPeerContact(conversation);
                    if (b.getUserId().equals(c.getUserId())) {
                        continue;
                    }
                } else if (conversation.isInbox()) {
                    if (!clientUser && b.isGuestUser()) {
                        continue;
                    }
                } else if (conversation.isTypeOneHundred() && isInTeamIds(b)) {
                    continue;
                }
            }

            i.remove();
        }

        extraMembers.addAll(shared);
        // Channel rooms also list their active guests, skipping any already present by equality.
        if (BinderUtil.isChannelRoom(conversation)) {
            final List<BoardCollaborator> active = conversation.getActiveUsers();
            for (BoardCollaborator a : active) {
                if (!extraMembers.contains(a) && a.isGuestUser()) {
                    extraMembers.add(a);
                }
            }
        }

        // The list is rebuilt before the view reset below, so the data is already in place when
        // the view is cleared.
        rebuildList();

        if (view != null) {
            view.clearList();
            view.dismissDialog();
            view.showSpinner();
        }
    }

    /**
     * Clears the old teams first, so until the subscription answers none are shown. On success the
     * result list becomes the field itself; errors leave the list empty.
     */
    private void loadTeams() {
        teams.clear();
        binderManager.subscribeTeams(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                teams = result;
                rebuildList();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Linear scan of the participant ids of the last workflow. The set is built again on every
     * call, and applyMembers calls this once for each shared user checked.
     */
    private boolean isInTeamIds(BoardCollaborator user) {
        if (conversation.isTypeOneHundred()) {
            Set<String> collaborators = WorkflowUtil
                .getParticipantIds((conversation.getLastWorkflow()));
            for (String uid : collaborators) {
                if (user.getUserId().equals(uid)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int getItemCount() {
        // Counts only members; extras and teams are not included.
        return members.size();
    }

    @Override
    public boolean isExpanded() {
        // True only for users who are not client users, on relations, inboxes, multi-party chats
        // or type-100 boards. The kind is read from conversation after loading and from binder
        // before.
        return upToDate ?
            (!clientUser &&
             (conversation.isRelation() ||
              conversation.isInbox() ||
              BinderUtil.isMultiPartyChat(conversation) ||
              conversation.isTypeOneHundred())) :
            (!clientUser &&
             (binder.isRelation() ||
              binder.isInbox() ||
              BinderUtil.isMultiPartyMeet(binder) ||
              binder.isBoardType100()));
    }

    @Override
    public boolean isEditable() {
        // A chat controller whose visibility handler reports not visible blocks editing before the
        // availability checks run.
        if (chatController != null && chatController.getVisibilityHandler() != null &&
            !chatController.getVisibilityHandler().isVisible()) {
            return false;
        }

        // conversation is checked before binder; after initialize it is set, so the binder branch
        // runs only without initialize.
        if (conversation != null) {
            return !BinderUtil.isUnavailableChat(conversation);
        } else if (binder != null) {
            return !BinderUtil.isUnavailableMeet(binder);
        }

        // With neither a conversation nor a binder, editing is allowed.
        return true;
    }

    @Override
    public boolean isAvailable() {
        // Whether the current source is a plain conversation. applyMembers and isDirty both branch
        // on this.
        return upToDate ?
               conversation.isConversation() :
               binder.isConversation();
    }

    @Override
    public void showTooltip(final View anchor, final String content) {
        // Acts only for channel meets while fileManager exists. Failure reopens the chat with
        // false and offers a confirm dialog that retries with the same anchor and content.
        if (fileManager != null && BinderUtil.isChannelMeet(binder)) {
            fileManager.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(), content,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (view != null) {
                            view.openChat(binder, true);
                        }
                    }

                    @Override
                    public void onError2(final int errorCode, final String errorMsg) {
                        if (view != null) {
                            view.openChat(binder, false);
                            view.showConfirm(errorCode,
                                (dialog, which) -> showTooltip(anchor, content));
                        }
                    }
                });
        }
    }

    @Override
    public void showMenu(final View anchor) {
        // Social type 0: org admins, or a relation with an empty social URL, get the popup;
        // otherwise the relation flag is updated. Any other type resends the invitation to the
        // primary relation's id, email and phone. Each failure offers a retry through showMenu.
        if (fileManager != null && binder != null) {
            if (binder.getSocialType() == 0) {
                if (isAllowedSharing() ||
                    TextUtils.isEmpty(chatBinder.getSocialUrl())) {
                    if (view != null) {
                        view.showPopup(anchor);
                    }
                } else {
                    fileManager.updateFlagById(MepCoreManager.getInstance().getStatus().getBoardRelation(binder), true,
                        new ResultCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                if (view != null) {
                                    view.openChat(binder, true);
                                }
                            }

                            @Override
                            public void onError2(final int errorCode, final String errorMsg) {
                                if (view != null) {
                                    view.openChat(binder, false);
                                    view.showConfirm(errorCode,
                                        (dialog, which) -> showMenu(anchor));
                                }
                            }
                        });
                }
            } else {
                BoardCollaborator user = RelationManager.findPrimaryRelationForBoard(binder);
                // Without a primary relation nothing is sent and the chat opens with false.
                if (user == null) {
                    if (view != null) {
                        view.openChat(binder, false);
                    }
                } else {
                    fileManager.resendSocialInvitation(user.getUserId(),
                        user.getEmail(), user.getPhoneNumber(), binder.getSocialType(),
                        new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            if (view != null) {
                                view.openChat(binder, true);
                            }
                        }

                        @Override
                        public void onError2(final int errorCode, final String errorMsg) {
                            if (view != null) {
                                view.openChat(binder, false);
                                view.showConfirm(errorCode,
                                    (dialog, which) -> showMenu(anchor));
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void removeItem(final BoardCollaborator user) {
        // Sends updateMember for the user. Progress is hidden on both outcomes, and a failure
        // offers a retry with the same user.
        view.showProgress();

        binderManager.updateMember(user, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showConfirm(errorCode,
                        (dialog, which) -> removeItem(user));
                }
            }
        });
    }

    @Override
    public void deleteItem(BoardCollaborator user) {
        // A null user is ignored without any request.
        if (user == null) {
            return;
        }

        binderManager.removeMember(user, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "removeMember: completed");
                // Once removal succeeds, boards that pass isNotRestricted also check the owner
                // capability map. The tip is shown only when its delegate flag is present and
                // true; an error there is ignored.
                if (BinderUtil.isNotRestricted(conversation)) {
                    binderManager.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> result) {
                            if (result.containsKey("has_board_owner_delegate")) {
                                boolean b = (boolean) result.get("has_board_owner_delegate");
                                Log.i(TAG, "fetchOwnerCap: value={}", b);
                                if (view != null && b) {
                                    view.showTip();
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                        }
                    });
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.showConfirm(errorCode,
                        (dialog, which) -> deleteItem(user));
                }
            }
        });
    }

    @Override
    public void updateItem(BoardCollaborator user) {
        if (view != null) {
            view.showProgress();
        }

        // Resends the invitation. Success shows count 100, error 2407241 shows 110, and any other
        // error only hides progress.
        inviteManager.resendInvitation(user, true, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    view.hideProgress();
                    view.showCount(100);
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 2407241) {
                        view.showCount(110);
                    }
                }
            }
        });
    }

    @Override
    public void setItems(List<BoardCollaborator> items) {
        // The list is kept before the request, so onPresenceUpdated can update these objects even
        // if the request fails. A failure is only logged.
        presenceMembers = items;
        presenceManager.refreshPresence(items, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.showCandidates(items);
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void hideKeyboard() {
        // Shared by both renewal requests below. It reads the two fields again and shows the link
        // only once both are non-empty, so with both missing, the first answer may show nothing.
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view == null) {
                    return;
                }

                if (TextUtils.isEmpty(conversation.getWorkspaceId()) ||
                    TextUtils.isEmpty(conversation.getInviteCode())) {
                    return;
                }

                view.showTitle(buildWebSocketUrl(conversation));
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                // do nothing
            }
        };

        boolean existWorkspaceId = !TextUtils.isEmpty(conversation.getWorkspaceId());
        boolean existInviteCode = !TextUtils.isEmpty(conversation.getInviteCode());
        // Each missing field gets its own request. If both fields are present, the link is shown
        // at once without any request.
        if (!existWorkspaceId || !existInviteCode) {
            if (!existWorkspaceId) {
                binderManager.renewWorkspaceId(null, callback);
            }

            if (!existInviteCode) {
                binderManager.resetInviteCode(callback);
            }
        } else {
            if (view != null) {
                view.showTitle(buildWebSocketUrl(conversation));
            }
        }
    }

    @Override
    public boolean isChecked() {
        // Reports whether the binder flow has reported a load.
        return upToDate;
    }

    @Override
    public boolean isReadOnly() {
        // Each gate returns false in turn: not loaded, sharing disabled, not a type-100 or plain
        // conversation, notifications disabled. After those, it requires that the current user
        // owns the conversation or is not a client user.
        if (!upToDate) {
            return false;
        }

        if (!MepCoreManager.getInstance().getSessionManager().getUserSession().isChatSharingEnabled()) {
            return false;
        }

        if (!conversation.isTypeOneHundred() && !BinderUtil.isPlainConversation(conversation)) {
            return false;
        }

        if (!MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            return false;
        }

        return conversation.getOwner().isMyself2() || !clientUser;
    }

    @Override
    public boolean isCollapsed() {
        // True only when live sessions are on, sharing is allowed, the conversation is not an
        // inbox, the user is not a client user, and the binder is a plain conversation that is
        // neither a live meet nor a type-100 board.
        boolean conf = MEPClient.isLiveSessionEnabled();
        boolean allow = MepCoreManager.getInstance()
                .getNotificationManager().isSharingAllowed();
        boolean busy = conversation != null &&
                (conversation.isInbox());

        return !clientUser &&
                BinderUtil.isPlainConversation(conversation) &&
                !binder.isLiveMeet() && conf && allow && !busy && !binder.isBoardType100();
    }

    @Override
    public boolean isPinned() {
        // Requires the feature flag, a non-client user, no team restriction, and that isLoading is
        // false, which here means the current user is not the owner.
        if (FeatureFlags.isFeatureEnabled() &&
                !clientUser &&
                !selfRestricted &&
                !isLoading()) {
            if (BinderUtil.isUnavailableChat(conversation)) {
                return false;
            } else if (conversation != null) {
                // A loaded conversation still returns false for multi-party chats.
                return !BinderUtil.isMultiPartyChat(conversation);
            } else {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isLocked() {
        // Prefix for the log lines below.
        final String TIP = "showClientNotificationSettings: ";

        if (FeatureFlags.isNotificationFeatureDisabled()) {
            Log.d(TAG, TIP + "disabled in feature config");
            return false;
        }

        if (!MepCoreManager.getInstance().getSessionManager().getUserSession().isNotificationSettingsChecked()) {
            Log.d(TAG, TIP + "client notification settings is unchecked");
            return false;
        }

        // After both gates, only conversations, inboxes, relations, shared channels and type-100
        // boards return true.
        if (binder != null &&
            (binder.isConversation() ||
             binder.isInbox() ||
             binder.isRelation() ||
             binder.isSharedChannel() ||
             binder.isBoardType100())) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isArchived() {
        // False for channel meets and type-100 boards, true for every other binder.
        return !BinderUtil.isChannelMeet(binder) && !binder.isBoardType100();
    }

    @Override
    public boolean isFavorite() {
        // Returns the client-user flag read in the constructor.
        return clientUser;
    }

    @Override
    public Board getBinder() {
        // Returns the board held by binderManager, not the conversation field.
        if (binderManager == null) {
            return null;
        }

        return binderManager.getBinder();
    }

    @Override
    public boolean isDirty() {
        // When notifications are disabled this is false before any other check.
        if (!MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            return false;
        }

        // Both branches check the same chain on their own source: the binder is available and not
        // an active channel, social is not suspended, it is not a one-to-one conversation, and
        // hasNoMembers is true. Client users must also own the binder, and client users on
        // relations always get false.
        if (upToDate) {
            return !BinderUtil.isUnavailableChat(conversation) &&
                    !BinderUtil.isActiveChannel(conversation) &&
                    !socialSuspended &&
                    !(isAvailable() &&
                            !BinderUtil.isMultiPartyChat(conversation)) &&
                    hasNoMembers() &&
                    (!clientUser || conversation.getOwner()
                            .isMyself2()) &&
                    !(conversation.isRelation() &&
                            clientUser);
        }
        else {
            return !BinderUtil.isUnavailableMeet(binder) &&
                    !BinderUtil.isActiveMeet(binder) &&
                    !socialSuspended &&
                    !(isAvailable() &&
                            !BinderUtil.isMultiPartyMeet(binder)) &&
                    hasNoMembers() &&
                    (!clientUser || binder.isOwner()) &&
                    !(binder.isRelation() &&
                            clientUser);
        }
    }

    @Override
    public boolean isRecording() {
        // Client users need a verified email and then one of four binder kinds. Everyone else gets
        // the email-enabled setting.
        if (clientUser) {
            if (!MepCoreManager.getInstance().getSessionManager().getUserSession().hasVerifiedEmail()) {
                Log.d(TAG, "showEmail: conversation email address for client users is unchecked");
                return false;
            }

            if (binder != null &&
                    (binder.isConversation() ||
                            binder.isRelation() ||
                            binder.isSharedChannel() ||
                            binder.isBoardType100())) {
                return true;
            }

            return false;
        }

        return MepCoreManager.getInstance().getNotificationManager().isEmailEnabled();
    }

    @Override
    public boolean isSelecting() {
        // Channel check on whichever source upToDate selects.
        return upToDate ?
                BinderUtil.isChannelRoom(conversation) :
                BinderUtil.isChannelMeet(binder);
    }

    /**
     * Org admins skip the relation flag update in showMenu and get the popup instead.
     */
    public boolean isAllowedSharing() {
        return MepCoreManager.getInstance()
            .getSessionManager()
            .getUserSession()
            .isOrgAdmin();
    }

    @Override
    public Map<String, ActionEntry> getParticipants() {
        // Returns the field itself, so callers see later rebuilds of the map by rebuildList.
        return userMap;
    }

    @Override
    public List<BoardCollaborator> getItems() {
        // Builds a new list each call: members followed by teams when they are shown. Extra
        // members are not included.
        List<BoardCollaborator> result = new ArrayList<>();
        result.addAll(members);
        if (showTeams) {
            result.addAll(teams);
        }
        return result;
    }

    @Override
    public boolean getSelectedItems() {
        // Needs a controller with a navigator and a resolved relation; the navigator's canOpen
        // then decides.
        if (chatController != null && chatController.getNavigator() != null) {
            User chat = resolveChat();
            return (chat != null) &&
                    chatController.getNavigator()
                            .canOpen(new ChatImpl(binder), chat);
        }

        return false;
    }

    @Override
    public boolean isOnline() {
        return BinderUtil.isChatRestricted(binder);
    }

    @Override
    public boolean isLoading() {
        // Once loaded, a known conversation owner decides. Otherwise, including when that owner is
        // null, the binder's own owner flag is used, so the result reports whether the current
        // user owns the binder.
        if (upToDate) {
            BoardCollaborator owner = conversation.getOwner();
            if (owner != null) {
                return owner.isMyself2();
            }
        }

        return binder.isOwner();
    }

    @Override
    public String getTitle() {
        return upToDate ?
                BinderUtil.getChatTitle(conversation) :
                BinderUtil.getMeetTitle(binder);
    }

    @Override
    public String getSubtitle() {
        return conversation.getEmailAddress();
    }

    @Override
    public boolean isMuted() {
        // True for owners of binders that are neither conversations nor relations.
        return isLoading() &&
                !binder.isConversation() &&
                !binder.isRelation();
    }

    @Override
    public int getUnreadCount() {
        // Returns the binder's push notification level; setColor compares new values against it.
        return binder.getPushNotificationLevel();
    }

    @Override
    public void showMessage(String name) {
        if (view != null) {
            view.showProgress();
        }

        Log.d(TAG, "renameConversation(), name: {}", name);
        // Renames the binder through binderManager. Success clears the view list; failure only
        // hides progress.
        binderManager.renameBinder(name, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "rename conversation[binder={}, name={}] successfully.", binder.getBoardId(), name);
                if (view != null) {
                    view.clearList();
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                Log.d(TAG, "rename conversation[binder={}, name={}] failed, error={}, msg={}.", binder.getBoardId(),
                        name, errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void setColor(int value) {
        // For example, if the current level is 2 and value is 2, nothing is shown and no request
        // is sent.
        if (getUnreadCount() == value) {
            return; /* don't send request to update from backend */
        }

        if (view != null) {
            view.showProgress();
        }

        notificationManager.setNotificationLevel(binder, value, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "update notification level[binder={}, level={}] successfully.", binder.getBoardId(), value);
                if (view != null) {
                    view.showEmptyView();
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                Log.d(TAG, "update notification level[binder={}, level={}] failed, error={}, msg={}",
                        binder.getBoardId(), value, errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void setRead(boolean read) {
        // Success is silent; only failures reach the view.
        notificationManager.setRead(binder, read, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                if (view != null) {
                    view.showErrorMessage(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void setEnabledState(final boolean enable) {
        if (view != null) {
            view.showProgress();
        }

        // Both outcomes push the binder's current favorite flag back to the view, so the toggle
        // matches the binder's state after the request. Failure also offers a retry with the same
        // value.
        notificationManager.markBinderAsFavorite(binder, enable, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.setActionsEnabled(TimelineUtil.toTimelineBinder(binder), binder.isFavorite());
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.setActionsEnabled(TimelineUtil.toTimelineBinder(binder), binder.isFavorite());
                    view.showConfirm(errorCode,
                        (dialog, which) -> setEnabledState(enable));
                }
            }
        });
    }

    @Override
    public void setSelectionState(final boolean pinned, final boolean near) {
        // Only this binder's id is sent in the archive request.
        List<String> ids = new ArrayList<>();
        ids.add(binder.getId());

        if (notificationManager != null) {
            notificationManager.markBindersAsArchived(ids, pinned, near, new ResultCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> result) {
                    if (view != null) {
                        view.hideEmptyView();
                    }
                }

                @Override
                public void onError2(final int errorCode, final String errorMsg) {
                    if (view != null) {
                        // A failure offers a retry with the same pinned and near flags.
                        view.showConfirm(errorCode,
                            (dialog, which) -> setSelectionState(pinned, near));
                    }
                }
            });
        }
    }

    @Override
    public void setVisible(final boolean visible) {
        // Becoming hidden does nothing; becoming visible rebuilds from the current fields and
        // resets the view.
        if (visible) {
            rebuildList();
            if (view != null) {
                view.clearList();
                view.showEmptyView();
                view.dismissDialog();
                view.showSpinner();
            }
        }
    }

    @Override
    public void attachView(BinderListView view) {
        // The view is used directly here, so it must not be null.
        this.view = view;
        this.view.showProgress();

        // Queries read binder until the flow reports a new load.
        upToDate = false;
        BinderUtil.openConversation(binder);
        // Opens the conversation and joins the board; the resulting flow events drive loading
        // through binderListener.
        binderManager.joinBoardByUserBinder(binder, null);

        if (showTeams) {
            // Team events are listened for only while teams are shown.
            binderManager.addFlowEventListener(this);
        }

        if (presenceManager != null) {
            presenceManager.addPresenceListener(this);
        }
    }

    @Override
    public void detachView() {
        // Only the view reference is cleared; listeners stay registered until cleanup, and every
        // callback checks view for null.
        this.view = null;
    }

    @Override
    public void addItem(BoardCollaborator user) {
        if (view != null) {
            view.showProgress();
        }

        // Success shows count 200; failure shows the server error.
        inviteManager.inviteMember(user, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showCount(200);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showErrorMessage(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Local conversations are deleted through LocalBoardManager by board id; any other
        // conversation is left through binderManager. In both cases success calls the view's
        // onStart2.
        if (conversation != null && conversation.isLocal()) {
            LocalBoardManager
                .deleteBoard(conversation.getId(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.i(TAG, "deleteLocalBoard: ");
                        if (view != null) {
                            view.onStart2();
                        }
                    }

                    @Override
                    public void onError2(final int errorCode, final String errorMsg) {
                        Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
                    }
                });
        } else {
            if (view != null) {
                view.showProgress();
            }

            binderManager.leaveBinder(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "deleteBinder: ");
                    if (view != null) {
                        view.hideProgress();
                        view.onStart2();
                    }
                }

                @Override
                public void onError2(final int errorCode, final String errorMsg) {
                    Log.e(TAG, "deleteBinder: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void clearSelection() {
        if (view != null) {
            view.showProgress();
        }

        // Leaves the binder; on success the view's onStart2 is called, and failure only hides
        // progress.
        binderManager.leaveBinder(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());
                if (view != null) {
                    view.hideProgress();
                    view.onStart2();
                }
            }

            @Override
            public void onError2(final int errorCode, final String errorMsg) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.", binder.getBoardId(), errorCode,
                        errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Undoes the registrations from initialize and attachView. fileManager and memberLoader
        // are set to null afterwards, so resolveChat, showTooltip and showMenu do nothing once
        // this has run.
        MepCoreManager.getInstance().getMessageManager().removeRelationListener(binderUpdateListener);
        EventBus.getDefault().unregister(this);
        inviteManager.release();
        binderManager.release();
        if (chatBinder != null) {
            chatManager.removeListener(chatBinder, chatListener);
        }
        if (fileManager != null) {
            // init is called on the interactor before the reference is dropped.
            fileManager.init();
            fileManager = null;
        }
        if (memberLoader != null) {
            memberLoader.reset();
            memberLoader = null;
        }
        if (presenceManager != null) {
            presenceManager.removePresenceListener(this);
        }

        chatController = null;
    }

    @Override
    public void initialize(UserBinder binder) {
        // Must run before attachView, which joins the board stored here.
        this.binder = binder;
        this.showTeams = true;
        // For relations, the relation is looked up and listened to. A connection-manager listener
        // also looks the relation up again on creations while its status is 0.
        if (binder.isRelation()) {
            chatBinder = chatManager.getBoardRelation(this.binder);
            if (chatBinder != null) {
                chatManager.addListener(chatBinder, chatListener);
            }
            chatSubscription = MepCoreManager.getInstance().getConnectionManager();
            chatSubscription.addMemberListener(new ObjectListener<UserRelation>() {
                @Override
                public void onLoaded(Collection<UserRelation> objects) {

                }

                @Override
                public void onCreated(Collection<UserRelation> objects) {
                    if (chatBinder != null &&
                        chatBinder.getRelationStatus() == 0) {
                        chatBinder = chatManager.getBoardRelation(ConversationSettingsPresenter.this.binder);
                    }
                    if (view != null) {
                        view.clearList();
                    }
                }

                @Override
                public void onUpdated(Collection<UserRelation> objects) {

                }

                @Override
                public void onDeleted(Collection<UserRelation> objects) {

                }
            });
        }

        // A new board that holds only this binder's id.
        conversation = new Board();
        conversation.setBoardId(this.binder.getBoardId());

        fileManager = new UserRelationInteractorImpl();
        fileManager.sendRequest(ServiceLocator.getSdkClient(), null);
        // A controller cached under this board id is reused. Otherwise a new one is built with
        // onChatError and canJoin as handlers; it is not put into the cache.
        chatController = (ChatController) ValueCache.getInstance().get(this.binder.getBoardId(), "ChatController");
        if (chatController == null) {
            chatController = new ChatController(new ChatImpl(this.binder), false);
            chatController.setNavigator((eventSource, payload) -> onChatError(eventSource, payload));
            chatController.setVisibilityHandler(() -> canJoin());
        }

        memberLoader = new PinManager(ServiceLocator.getSdkClient(), this.binder.getBoardId());

        // Both registrations are removed in cleanup.
        EventBus.getDefault().register(this);
        MepCoreManager.getInstance().getMessageManager().addRelationListener(binderUpdateListener);
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Only code 221 reacts, reloading members without the exit check.
        switch (payload.getCode()) {
            case 221:
                reloadMembers(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onMoved(List<KeyValue> data) {
        handleSocialStatus(data);
    }

    @Override
    public void onMoveStarted(List<KeyValue> data) {
        handleSocialStatus(data);
    }

    @Override
    public void onMoveFailed(List<KeyValue> data) {
        handleSocialStatus(data);
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        // For each presence entry, the first member with the same user id gets the entry's status.
        // For example, data [{u2, s}] with members [u1, u2] calls setOrder(s) on u2 only. The view
        // refreshes its candidates even when nothing matched.
        if (presenceMembers != null && presenceMembers.size() > 0) {
            for (PresenceInteractor.PresenceData order : data) {
                for (User user : presenceMembers) {
                    if (order.userId.equals(user.getUserId())) {
                        user.setOrder(order.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            view.showCandidates(null);
        }
    }
}
