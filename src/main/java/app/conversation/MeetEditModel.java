/*
 * Keeps the member list of one binder for a settings view. Flow-change events from the
 * BoardFlowApi service reload the members; owners are split off, and a candidate list is built
 * from the shared users. Members, candidates and, when includeTeams is set, team entries are
 * merged into one sorted list. That list is cut down by binder kind, or to the remaining members
 * in restricted mode, before it goes to the view. initialize must run before attachView, because
 * attachView joins the binder stored there and the list code reads board and boardSession.
 */
package app.conversation;

import app.model.Payload;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.WorkflowStep;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;

import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.ActionEntry;

import androidx.collection.ArraySet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.DialogInterface;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads, filters and sorts the members of a binder for the settings view.
 */
public class MeetEditModel implements ConversationMembersPresenter, BoardFlowApi.FlowEventListener, PresenceManager.PresenceListener {

    private static final String TAG = "x";

    /** Whether the feed is still inside the window (ms) after it was made; a window of -1 has no limit. */
    public static boolean isExpiryValid(app.model2.Feed feed, long window) {
        if (feed == null) return false;
        // The age is measured against the current user's server time, not the device clock.
        long now = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getAppproxyServerTime();
        // Math.abs makes a creation time ahead of now count the same as one behind it; for
        // example, window 60000 with a feed created 30000 ms after now gives 30000, which is
        // valid. A window of -1 short-circuits before the difference is checked.
        return window == -1 || Math.abs(now - feed.getCreatedTime()) <= window;
    }

    /** Only the user's own messages can be edited. */
    public static boolean canEdit(app.model2.Feed feed) {
        // A null, deleted or recalled feed gives false even when the user created it.
        return feed != null && feed.isCreatedByMe() && !feed.isDeleted() && !feed.isRecalled();
    }

    /** Only the user's own messages can be deleted. */
    public static boolean canDelete(app.model2.Feed feed) {
        // Unlike canEdit, a recalled message that is not yet deleted still passes.
        return feed != null && feed.isCreatedByMe() && !feed.isDeleted();
    }

    /**
     * Set by attachView and cleared by detachView; async callbacks that can arrive after detaching
     * check it for null before use.
     */
    private ConversationSettingsView view;

    // binder info given by bindBoard
    private UserBinder board;

    // binder session built from the binder's id
    private Board boardSession;

    /**
     * Set to true by refresh and online-change events, and reset to false by attachView.
     * isBoardEmpty uses it to choose between the live session's self user and the UserBinder
     * status, and isBinderGroup returns it.
     */
    private boolean refreshed = false;

    // members of the given binder
    private final List<BoardCollaborator> members = new ArrayList<>();

    // candidate members of the given binder
    private final List<BoardCollaborator> candidates = new ArrayList<>();

    // team members of the given binder
    private boolean includeTeams = true;
    /**
     * Not final because subscribeTeams replaces it with the list its callback receives; onAdded
     * and onRemoved then edit that list in place.
     */
    private List<BoardCollaborator> teams = new ArrayList<>();

    /**
     * Members currently displayed on the screen, for presence data lookup
     */
    private final List<BoardCollaborator> shownMembers = new ArrayList<>();

    /**
     * Member info by user id
     */
    private final HashMap<String, ActionEntry> presences = new HashMap<>();

    /**
     * Looked up once here; attachView adds this object as a presence listener and detachView
     * removes it.
     */
    private final PresenceManager presenceManager;

    /**
     * The field initializers for service and serviceListener run before this body, so both are
     * already set here even though service is declared further down.
     */
    public MeetEditModel() {
        // Registered at construction, so refresh, sync and collaborator events trigger reloads
        // whether or not a view is attached.
        service.addFlowChangeListener(serviceListener);
        presenceManager = MepCoreManager.getInstance().getPinManager();
    }

    /**
     * Ordering for member rows: pinned first, then team entries
     * (regular before admins/guests), then remaining by name.
     */
    private final Comparator<BinderFolder> memberOrder = (row1, row2) -> compareRows(row1, row2);

    /**
     * Listener for binder changes.
     */
    private final BoardFlowApi.FlowChangeListener serviceListener = new BoardFlowApi.FlowChangeAdapter() {

        @Override
        public void onRefreshed() {
            // Set before the async reload, so later isBoardEmpty calls read the self user from the
            // live session instead of the UserBinder.
            refreshed = true;
            reloadMembers();
        }

        @Override
        public void onSynced() {
            // A sync reloads the members but leaves refreshed unchanged.
            reloadMembers();
        }

        @Override
        public void onOnlineChanged(boolean fromServer) {
            // Going online uses the fuller subscribeMembersInternal reload. It then re-subscribes
            // teams, which empties teams until the team callback rebuilds the list.
            refreshed = true;
            reloadAll();
            if (includeTeams) {
                subscribeTeams();
            }
        }

        @Override
        public void onCollaboratorsAdded(List<BoardCollaborator> collaborators) {
            // Each collaborator event ignores the list it is given and reloads every member from
            // the service.
            reloadMembers();
        }

        @Override
        public void onCollaboratorsUpdated(List<BoardCollaborator> collaborators) {
            reloadMembers();
        }

        @Override
        public void onCollaboratorsRemoved(List<BoardCollaborator> collaborators) {
            reloadMembers();
        }
    };

    /**
     * Set by setGuest. When true, filterAndShow and filterByTeams show the members their filter
     * leaves out instead of the ones it picks.
     */
    private boolean restricted = false;

    private final BoardFlowApi service = new BoardCreator();

    /**
     * Reloads the team list
     */
    private void subscribeTeams() {
        // Until onSuccess runs, teams stays empty. On error it stays empty, and success rebuilds
        // the list so the new teams show up at once.
        teams.clear();
        service.subscribeTeams(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
            }

            @Override
            public void onSuccess(List<BoardCollaborator> members) {
                Log.d(TAG, "subscribeTeams teams = {}", members);
                // The callback's list becomes the field itself, so onAdded and onRemoved later
                // change this same list.
                teams = members;
                rebuildList();
            }
        });
    }

    /**
     * Rebuild member list
     */
    private void rebuildList() {
        // Each collaborator is wrapped in a row with sort mode on so compareRows can read its sort
        // keys; sort mode is switched off again once sorting is done.
        List<BinderFolder> mixed = new ArrayList<>();
        for (BoardCollaborator member : members) {
            // With teams included, team-derived members are skipped here so they appear only
            // through the team entries added below; candidates get the same treatment.
            if (includeTeams && member.isFromTeam()) {
                continue;
            }
            BinderFolder row = BinderFolder.of(member);
            row.setSortMode(true);
            mixed.add(row);
        }
        for (BoardCollaborator member : candidates) {
            if (includeTeams && member.isFromTeam()) {
                continue;
            }
            BinderFolder row = BinderFolder.of(member);
            row.setSortMode(true);
            mixed.add(row);
        }
        if (includeTeams) {
            for (BoardCollaborator member : teams) {
                BinderFolder row = BinderFolder.of(member);
                row.setSortMode(true);
                mixed.add(row);
            }
        }
        Collections.sort(mixed, memberOrder);
        List<BoardCollaborator> sorted = new ArrayList<>();
        for (BinderFolder row : mixed) {
            row.setSortMode(false);
            sorted.add(row.getCollaborator());
        }

        // The count passed on is the size of the members list alone, without candidates or team
        // entries.
        if ((board.isRelation() || board.isConversation() || board.isInbox())) {
            // filter read-only and guest members for rel, chat or inbox
            filterAndShow(sorted, members.size());
        } else if (board.isBoardType100()) {
            // filter workflow assignees for type 100 binders
            filterByTeams(sorted, members.size());
        } else {
            // show all members of the board normally
            showMembers(sorted, members.size());
        }
    }

    /**
     * Displays the given members and remembers them for presence lookups.
     */
    private void showMembers(List<BoardCollaborator> sorted, int nonTeamMemberCount) {
        // The presence map is rebuilt from the session only while a view is attached, but
        // shownMembers is updated either way.
        if (view != null) {
            presences.clear();
            presences.putAll(BinderActionUtil.buildActionMap(boardSession));
            view.showMembers(sorted, nonTeamMemberCount);
        }
        shownMembers.clear();
        // shownMembers holds the same collaborator objects the view got, so onPresenceUpdated
        // changes the order values of what is on screen.
        shownMembers.addAll(sorted);
    }

    /**
     * Displays only the assignees of the binder's workflow, or in restricted
     * mode every other member.
     */
    private void filterByTeams(List<BoardCollaborator> sorted, int memberCount) {
        // On an empty list this returns without calling showMembers, so the view keeps its
        // previous list.
        if (sorted == null || sorted.isEmpty()) {
            return;
        }
        // Gives an empty list when the session has no last workflow, so nothing is picked.
        List<String> teamUserIds = teamMemberNames(boardSession.getLastWorkflow());
        List<BoardCollaborator> filtered = new ArrayList<>();
        int activeSize = 0;
        for (BoardCollaborator user : sorted) {
            // Scanning stops once as many members were picked as there are distinct assignee ids;
            // for example, with 2 ids and 5 sorted members, the loop ends after the second match.
            if (filtered.size() == teamUserIds.size()) {
                break;
            }
            for (String userId : teamUserIds) {
                if (userId.equals(user.getUserId())) {
                    filtered.add(user);
                    // Deleted assignees are still listed but not counted as active.
                    if (!user.isBoardUserDeleted()) {
                        activeSize++;
                    }
                }
            }
        }
        sorted.removeAll(filtered);
        if (restricted) {
            // Restricted mode shows the non-assignees, counted as memberCount minus active
            // assignees; for example, 8 members with 3 active assignees gives 5.
            showMembers(sorted, memberCount - activeSize);
        } else {
            // The count shown is the number of distinct assignee ids, not the number of rows
            // actually matched.
            showMembers(filtered, teamUserIds.size());
        }
    }

    /**
     * Gets the user ids of every member assigned to the steps of
     * the given workflow, duplicates dropped.
     */
    private List<String> teamMemberNames(Workflow flow) {
        if (flow == null) {
            return Collections.emptyList();
        }
        // A set is used so that a user assigned to several active steps appears only once.
        ArraySet<String> userIds = new ArraySet<>();

        List<WorkflowStep> steps = flow.getActiveSteps();
        for (WorkflowStep step : steps) {
            List<BoardCollaborator> assignees = step.getAssignees();
            for (BoardCollaborator assignee : assignees) {
                userIds.add(assignee.getUserId());
            }
        }
        return new ArrayList<>(userIds);
    }

    /**
     * Row comparator — pinned rows first, then team entries
     * (regular members before admins/guests), then name order.
     */
    private static int compareRows(BinderFolder row1, BinderFolder row2) {
        // Tiers in order: pinned, then team rows, then inside the team tier regular before admin
        // or guest, then names. For example, a team admin row and a team regular row give 1, so
        // the regular row comes first.
        if (row1.isPinned() && !row2.isPinned()) {
            return -1;
        } else if (!row1.isPinned() && row2.isPinned()) {
            return 1;
        }

        if (row1.isTeamRow() && !row2.isTeamRow()) {
            return -1;
        } else if (!row1.isTeamRow() && row2.isTeamRow()) {
            return 1;
        }

        // two both team members
        if (row1.isTeamRow() && row2.isTeamRow()) {
            // admin or guest last
            if ((row1.isAdminRow() || row1.isGuestRow())
                    && !row2.isAdminRow() && !row2.isGuestRow()) {
                return 1;
            } else if ((!row1.isAdminRow() && !row1.isGuestRow())
                    && (row2.isAdminRow() || row2.isGuestRow())) {
                return -1;
            }
        }

        // Also breaks ties within a tier, case-insensitively, so "alice" sorts before "Bob".
        return row1.getSortName().compareToIgnoreCase(row2.getSortName());
    }

    /**
     * Shows only the read-only and guest members, or in restricted mode
     * every other member.
     */
    private void filterAndShow(List<BoardCollaborator> sorted, int memberCount) {
        if (sorted == null || sorted.isEmpty()) {
            return;
        }
        List<BoardCollaborator> guests = new ArrayList<>();
        int activeSize = 0;
        for (BoardCollaborator user : sorted) {
            // A member who is both read-only and a guest is added once.
            if (user.isReadOnly() || user.isGuestUser()) {
                guests.add(user);
                // A deleted member counts as active only when it is a guest in a channel meet
                // binder; deleted read-only members never count.
                if (!user.isBoardUserDeleted() || (user.isGuestUser() && BinderUtil.isChannelMeet(board))) {
                    activeSize++;
                }
            }
        }
        sorted.removeAll(guests);
        if (restricted) {
            showMembers(sorted, memberCount - activeSize);
            return;
        }
        // Outside restricted mode only read-only and guest members are shown, with the active
        // count computed above.
        showMembers(guests, activeSize);
    }

    /**
     * Splits owners off the loaded members, collects the candidates from the
     * shared users, then rebuilds the list.
     */
    private void onMembersLoaded(List<BoardCollaborator> allMembers) {
        // This local list shadows the field of the same name until it is copied in below.
        List<BoardCollaborator> members = new ArrayList<>();
        List<BoardCollaborator> owners = new ArrayList<>();

        if (allMembers != null) {
            for (BoardCollaborator member : allMembers) {
                // Non-owners are kept, and in inbox binders read-only owners are kept too; every
                // other owner is set aside.
                if (!member.isOwnerUserType() || (boardSession.isInbox() && member.isReadOnly())) {
                    members.add(member);
                } else {
                    owners.add(member);
                }
            }
        }

        this.members.clear();
        this.members.addAll(members);

        // Candidates are rebuilt from scratch on every load.
        candidates.clear();

        // update candidates: keep only the matching shared users
        final boolean isChat = boardSession.isConversation();
        final boolean isRel = boardSession.isRelation();
        final boolean isSelfInternalUser = MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser();
        List<BoardCollaborator> sharedUsers = boardSession.getSharedUsers();
        // A continue keeps the shared user and reaching remove drops it. The survivors are guests
        // for relations; otherwise read-only users, the chat peer, guests in inboxes when the
        // current user is internal, and workflow assignees in type-100 binders. Removal edits the
        // list returned by getSharedUsers.
        Iterator<BoardCollaborator> sharedIter = sharedUsers.iterator();
        while (sharedIter.hasNext()) {
            BoardCollaborator sharedUser = sharedIter.next();
            if (isRel) {
                if (sharedUser.isGuestUser()) {
                    continue;
                }
            } else {
                if (sharedUser.isReadOnly()) {
                    continue;
                }

                if (isChat) {
                    // The peer is looked up again for each shared user in a chat.
                    BoardCollaborator peerUser = BinderUtil.findPeerContact(boardSession);
                    if (sharedUser.getUserId().equals(peerUser.getUserId())) {
                        continue;
                    }
                } else if (boardSession.isInbox()) {
                    if (isSelfInternalUser && sharedUser.isGuestUser()) {
                        continue;
                    }
                } else if (boardSession.isTypeOneHundred() && isTeamMember(sharedUser)) {
                    continue;
                }
            }
            sharedIter.remove();
        }
        candidates.addAll(sharedUsers);

        // In channel rooms, guests among the active users are added when not already a candidate;
        // the match uses contains, so it relies on equals.
        if (BinderUtil.isChannelRoom(boardSession)) {
            List<BoardCollaborator> activeUsers = boardSession.getActiveUsers();
            Iterator<BoardCollaborator> activeIter = activeUsers.iterator();
            while (activeIter.hasNext()) {
                BoardCollaborator user = activeIter.next();
                if (!candidates.contains(user) && user.isGuestUser()) {
                    candidates.add(user);
                }
            }
        }
        rebuildList();
    }

    /**
     * Reloads the binder's members and rebuilds the list.
     */
    private void reloadMembers() {
        if (service != null) {
            // Errors are ignored, so the list on screen stays as it was until the next successful
            // load.
            service.requestMembers(true, new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(List<BoardCollaborator> allMembers) {
                    onMembersLoaded(allMembers);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Reloads the binder's members in detail and rebuilds the list.
     */
    private void reloadAll() {
        if (service != null) {
            // Used on the online-change path instead of requestMembers; the result goes through
            // the same onMembersLoaded path.
            service.subscribeMembersInternal(true, new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(List<BoardCollaborator> allMembers) {
                    onMembersLoaded(allMembers);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Checks whether the given member is assigned to the binder's workflow.
     */
    private boolean isTeamMember(BoardCollaborator member) {
        // Recomputes the assignee ids on each call, so onMembersLoaded rebuilds them once for each
        // shared user it checks.
        if (boardSession.isTypeOneHundred()) {
            List<String> userIds = teamMemberNames(boardSession.getLastWorkflow());
            if (userIds != null) {
                for (String id : userIds) {
                    if (member.getUserId().equals(id)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the own status in the binder is 0.
     */
    private boolean isBoardEmpty() {
        // After a refresh, a missing self user gives false; before one, the UserBinder's own
        // status decides.
        if (refreshed) {
            BoardCollaborator selfUser = boardSession.getSelfBoardUser();
            if (selfUser != null && selfUser.getStatus() == 0) {
                return true;
            }
        } else {
            return board.getStatus() == 0;
        }

        return false;
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presences2) {
        // Each presence entry is matched to a shown member by user id, and only the first match
        // gets the status as its order. Entries for members not on screen are ignored.
        for (PresenceInteractor.PresenceData data : presences2) {
            for (User contact : shownMembers) {
                if (data.userId.equals(contact.getUserId())) {
                    contact.setOrder(data.status);
                    break;
                }
            }
        }
        if (view != null) {
            view.refreshMembers(null);
        }
    }

    @Override
    public void promoteMember(final BoardCollaborator member) {
        // Progress is shown before the request and hidden on success or on error, as long as a
        // view is still attached.
        view.showProgress();

        service.setMemberAsOwner(member, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // The retry handler ignores the dialog and button and just calls promoteMember
                // again with the same member.
                view.showConfirmDialog(errorCode, (dialog, which) -> retry(member, dialog, which));
            }

            private void retry(BoardCollaborator guest, DialogInterface dialog, int which) {
                promoteMember(guest);
            }
        });
    }

    @Override
    public boolean isBinderGroup() {
        return refreshed;
    }

    @Override
    public void cleanup() {
        // Undoes the registration made in initialize; the presence listener is removed in
        // detachView instead.
        EventBus.getDefault().unregister(this);
        service.release();
    }

    @Override
    public Map<String, ActionEntry> getMembersById() {
        // Returns the field itself, which showMembers clears and refills each time it runs with a
        // view attached.
        return presences;
    }

    @Override
    public void detachView() {
        view = null;
        if (presenceManager != null) {
            presenceManager.removePresenceListener(this);
        }
    }

    @Override
    public Board getBinderInfo() {
        return service == null ? null : service.getBinder();
    }

    @Override
    public void onAdded(List<BoardCollaborator> teams) {
        // Appends without a duplicate check, then rebuilds the list from every current source.
        this.teams.addAll(teams);
        rebuildList();
    }

    @Override
    public void setGuest(boolean guest) {
        restricted = guest;
    }

    @Override
    public List<BoardCollaborator> getMembers() {
        // Builds a new list each time from members followed by teams; candidates are never
        // included.
        List<BoardCollaborator> members = new ArrayList<>();
        members.addAll(this.members);
        if (includeTeams) {
            members.addAll(this.teams);
        }
        return members;
    }

    @Override
    public void initialize(UserBinder board) {
        // init board info first
        this.board = board;
        // The session starts out with only the binder id. onMembersLoaded, the filters and
        // isBoardEmpty read it later.
        this.boardSession = new Board();
        boardSession.setBoardId(board.getBoardId());

        includeTeams = true;

        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(ConversationSettingsView view) {
        this.view = view;

        // Team add, change and remove events are received only while teams are included.
        if (includeTeams) {
            service.addFlowEventListener(this);
        }
        // Reset so isBoardEmpty reads the UserBinder status until the next refresh event.
        refreshed = false;
        // No callback is passed; results arrive through the flow-change listener registered in the
        // constructor.
        service.joinBoardByUserBinder(board, null);
        presenceManager.addPresenceListener(this);
    }

    @Override
    public <T extends User> void queryPresence(final List<T> users) {
        // On success only the queried users are refreshed in the view; failures are only logged.
        presenceManager.refreshPresence(users, new ResultCallback<Void>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.refreshMembers(users);
                }
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Only this payload code triggers a reload; every other event is ignored.
        if (payload.getCode() == 221) {
            reloadMembers();
        }
    }

    @Override
    public void removeMember(BoardCollaborator member) {
        if (member == null) {
            return;
        }

        if (service != null) {
            service.removeMember(member, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "removeMember: completed");
                    // After a removal, the owner capability is fetched only when
                    // BinderUtil.isNotRestricted holds for the session.
                    if (service != null && BinderUtil.isNotRestricted(boardSession)) {
                        service.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                            @Override
                            public void onSuccess(Map<String, Object> data) {
                                // The delegate prompt appears only when the key is present, its
                                // value is true and a view is attached.
                                if (data.containsKey("has_board_owner_delegate")) {
                                    boolean value = (boolean) data.get("has_board_owner_delegate");
                                    Log.i(TAG, "fetchOwnerCap: value={}", value);
                                    if (view != null && value) {
                                        view.promptOwnerDelegate();
                                    }
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {

                            }
                        });
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        // The retry handler calls removeMember again with the same member.
                        view.showConfirmDialog(errorCode, (dialog, which) -> retry(member, dialog, which));
                    }
                }

                private void retry(BoardCollaborator member, DialogInterface dialog, int which) {
                    removeMember(member);
                }
            });
        }
    }

    @Override
    public boolean canAddMembers() {
        // The checks run in order and the first one that fails returns false; true needs every
        // check to pass.
        AclManager aclManager = MepCoreManager.getInstance().getNotificationManager();
        if (board.isInactive()) { //inactive
            return false;
        } else if (BinderUtil.isActiveMeet(board)) { //meet is started
            return false;
        } else if (board.isConversation() && !BinderUtil.isMultiPartyMeet(board)) {
            return false;
        } else if (!isBoardEmpty()) { //board not empty
            return false;
        } else if (!aclManager.canEditMembers()) { //no acl
            return false;
        } else if (MyProfileInteractorImpl.getInstance().getCurrentUser().isGuestUser()
                && !board.isOwner()) { //guest but not the owner
            return false;
        } else if (board.isRelation()
                && !MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            return false;
        }
        return true;
    }

    @Override
    public void onChanged(List<BoardCollaborator> members) {
        // The changed list is ignored; the rebuild reads the current members, candidates and
        // teams.
        rebuildList();
    }

    @Override
    public void onRemoved(List<BoardCollaborator> teams) {
        // Team entries are removed by equals, then the list is rebuilt.
        this.teams.removeAll(teams);
        rebuildList();
    }
}
