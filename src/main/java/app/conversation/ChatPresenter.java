/*
 * Presenter connecting a ChatView to a board's member repository, the presence manager and the
 * live-meet services. initialize builds a Board holding only the binder's board id, creates the
 * repository and registers for EventBus payloads; onOnlineChanged then wires member, flow and
 * presence listeners. startAudioCall and startNavigateToCall first sync a local board through
 * BoardSyncCallback and BinderQueryCallback and return, and startMeetAction re-enters them with
 * the sync flag set. Most view calls are null-checked because detachView can clear view while
 * requests are pending. cleanup releases the repository, workflow controller, presence listener
 * and EventBus registration, and needs initialize to have run.
 */
package app.conversation;

import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.PresenceManager;
import app.binder2.RelationManager;
import app.board.LocalBoardManager;
import app.board.MemberFilter;
import app.call.CallManager;
import app.callback.BooleanCallback;
import app.core.UserModel;
import app.interactor.BoardCreator;
import app.interactor.BinderWorkflowInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.WorkflowController;
import app.media2.ActionDispatcher;
import app.media2.ActionListener;
import app.media2.BinderUtil;
import app.meet.MeetServiceOptions;
import app.model.ActionRequest;
import app.model.Payload;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.Presenter;
import app.meet.MeetRoleChecker;
import app.request.ChatSearchRequest;
import app.res.FeatureFlags;
import calls.CallListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The flow-change and refresh listener interfaces let the repository call back into this object,
 * since initialize and onOnlineChanged register it; several of those callbacks are left empty.
 */
public class ChatPresenter implements Presenter<ChatView, UserBinder>, BoardFlowApi.FlowChangeListener, BoardFlowApi.FlowRefreshListener {
    private final static String TAG = "ChatContract.Presenter";
    /**
     * Binder given to initialize; when initialize gets null, this field, binderObject and
     * memberRepository are left unset.
     */
    private UserBinder binder;
    ChatView view;
    /**
     * Package-visible because BoardSyncCallback and BinderQueryCallback read it and view directly.
     * initialize sets it to a new Board given only the binder's board id.
     */
    Board binderObject;
    /**
     * Created only in onOnlineChanged for type-one-hundred boards; cleanup calls registerAll on it
     * when present.
     */
    private ActionDispatcher presenceHelper;
    /**
     * Created and initialised with the board's last workflow in onOnlineChanged for
     * type-one-hundred boards; destroyed and nulled in cleanup.
     */
    private WorkflowController teamLoader;
    /**
     * Makes syncLocalBoard start at most one sync until cleanup resets it; startMeetAction also
     * sets it so a resumed action skips the sync. If a sync fails it stays true, so later actions
     * proceed without syncing.
     */
    private boolean boardSyncStarted;
    /**
     * Created in initialize through createMemberRepository, released and nulled in cleanup;
     * loadMembers, filterMembersRefresh, getMembers, attachView and updateAcdRequest check it for
     * null first.
     */
    private BoardFlowApi memberRepository;
    /**
     * Added in onOnlineChanged only when the current user has joined the board; added, changed and
     * removed collaborators all just refresh the view.
     */
    private BoardFlowApi.FlowEventListener memberListener = new BoardFlowApi.FlowEventListener() {
        @Override
        public void onAdded(List<BoardCollaborator> boardCollaborators) {
            if (view != null) {
                view.refreshView();
            }
        }

        @Override
        public void onChanged(List<BoardCollaborator> boardCollaborators) {
            if (view != null) {
                view.refreshView();
            }
        }

        @Override
        public void onRemoved(List<BoardCollaborator> boardCollaborators) {
            if (view != null) {
                view.refreshView();
            }
        }
    };

    /**
     * Only removals are handled. This listener is handed to the ActionDispatcher created in
     * onOnlineChanged.
     */
    private final ActionListener teamListener = new ActionListener() {
        @Override
        public void onActionsRemoved(List<? extends Entity> actions) {
            if (view != null) {
                view.refreshView();
            }
        }
    };
    /**
     * Set in initialize even when the binder is null; cleanup and the presence paths call it
     * without a null check, so initialize must run before them.
     */
    private PresenceManager presenceManager;
    /**
     * Forwards only entries whose user id equals presenceUser's: for a batch of three updates
     * where one matches, the view gets one updatePresence call, and with presenceUser null it gets
     * none.
     */
    private PresenceManager.PresenceListener presenceListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presenceList) {
            for (PresenceInteractor.PresenceData presenceData : presenceList) {
                if (presenceUser != null && presenceData.userId.equals(presenceUser.getUserId())) {
                    Log.d(TAG, "Presence changed, user={}, data={}", presenceUser, presenceData);
                    if (view != null) {
                        view.updatePresence(presenceData);
                    }
                }
            }
        }
    };
    /**
     * Peer whose presence is tracked; set by onOnlineChanged, onCollaboratorsRemoved and
     * updatePresenceUser, and read by presenceListener and queryPresence.
     */
    private User presenceUser;
    /**
     * Other participant chosen by startAudioCall or startNavigateToCall; only cleanup resets it to
     * null, and the owner scan in startAudioCall fills it only while it is still null.
     */
    private BoardCollaborator peerMember;

    /**
     * Left empty, so load start, start, refresh start and pause events change nothing here.
     */
    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onRefreshStart() {

    }

    @Override
    public void onPaused() {

    }

    /**
     * Fetches the full member list, drops entries with MemberFilter, removes group-excluded users
     * when calls are enabled for the current group, then appends team collaborators and shows the
     * result via showMembers. Does nothing before initialize with a binder or after cleanup.
     */
    private void loadMembers() {
        if (memberRepository != null) {
            memberRepository.loadMembers(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess( List<BoardCollaborator> boardCollaborators) {
                    boardCollaborators = MemberFilter.filter(boardCollaborators);
                    if (isFeatureEnabled()) {
                        // removeInactiveMembers reports a failed group fetch through onSuccess
                        // with the unfiltered list, so this empty onError2 is not reached from it.
                        removeInactiveMembers(boardCollaborators, new ResultCallback<List<BoardCollaborator>>() {
                            @Override
                            public void onSuccess( List<BoardCollaborator> boardCollaborators) {
                                notifyMembersWithTeams(boardCollaborators);
                            }

                            @Override
                            public void onError2(int errorCode, String message) {

                            }
                        });
                    } else {
                        notifyMembersWithTeams(boardCollaborators);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "retrieveMembers errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Members come first in the shown list, followed by the collaborators from loadCollaborators;
     * if that second load fails nothing is shown and the error is only logged.
     */
    private void notifyMembersWithTeams(List<BoardCollaborator> boardCollaborators) {
        memberRepository.loadCollaborators(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> teams) {
                List<BoardCollaborator> dest = new ArrayList<>();
                dest.addAll(boardCollaborators);
                dest.addAll(teams);
                if (view != null) {
                    view.showMembers(dest, binderObject);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "retrieveTeams errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Returns an empty immutable list when no repository exists, that is before initialize with a
     * binder or after cleanup.
     */
    public List<BoardCollaborator> getMembers() {
        if (memberRepository == null) {
            return Collections.emptyList();
        } else {
            return memberRepository.getMembers();
        }
    }

    public void onConnectionRetry(int type) {

    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator boardCollaborator, long l) {

    }

    /**
     * Id of a local board awaiting deletion, set by startMeetAction; null or empty means nothing
     * to delete.
     */
    private String localBoardId;

    /**
     * Clears localBoardId right after issuing the delete, without waiting for the callback, so the
     * later calls from onOnlineChanged, onError or onFailure issue at most one delete per stored
     * id; a delete failure is only logged.
     */
    private void deleteLocalBoard() {
        if (!TextUtils.isEmpty(localBoardId)) {
            LocalBoardManager.deleteBoard(localBoardId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void o) {
                    Log.i(TAG, "deleteLocalBoard: ");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.w(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
            localBoardId = null;
        }
    }

    /**
     * Indexes users by user id, dropping any with an empty id and keeping only the last of
     * duplicate ids, then fetches those ids as groups and removes each reported member flagged
     * excluded. For input A(u1), B(empty id), C(u2) with u2 excluded, the result is [A]. Output
     * order follows the HashMap, not the input.
     */
    private void removeInactiveMembers(List<BoardCollaborator> userList, final ResultCallback<List<BoardCollaborator>> callback) {
        final Map<String, BoardCollaborator> map = new HashMap<>();
        for (BoardCollaborator user : userList) {
            final String userId = user.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                map.put(userId, user);
            }
        }

        MepCoreManager.getInstance().getConnectionManager().fetchGroupsByIds(new ArrayList<String>(map.keySet()),
                new ResultCallback<List<GroupMember>>() {
                    @Override
                    public void onSuccess(List<GroupMember> list) {
                        for (GroupMember member : list) {
                            if (member.isExcluded()) {
                                map.remove(member.getUserId());
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(new ArrayList<>(map.values()));
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        // On a failed fetch the caller still gets onSuccess, with the original
                        // list untouched, including entries with empty ids.
                        if (callback != null) {
                            callback.onSuccess(userList);
                        }
                    }
                });
    }

    @Override
    public void onRefreshError() {

    }

    @Override
    public void onRefreshComplete() {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder flowHolder) {

    }

    @Override
    public void onRequestFailed(int errorCode, String errorMessage) {

    }

    /**
     * Same merge as notifyMembersWithTeams, but the members-then-collaborators list goes to
     * showFilteredMembers.
     */
    private void notifyFilteredMembers(List<BoardCollaborator> boardCollaborators) {
        memberRepository.loadCollaborators(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> teams) {
                List<BoardCollaborator> dest = new ArrayList<>();
                dest.addAll(boardCollaborators);
                dest.addAll(teams);
                if (view != null) {
                    view.showFilteredMembers(dest);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "retrieveTeams errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Like loadMembers, but starts from loadActiveMembers instead of loadMembers.
     */
    public void filterMembersRefresh() {
        if (memberRepository != null) {
            memberRepository.loadActiveMembers(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(List<BoardCollaborator> boardCollaborators) {
                    boardCollaborators = MemberFilter.filter(boardCollaborators);
                    if (isFeatureEnabled()) {
                        removeInactiveMembers(boardCollaborators, new ResultCallback<List<BoardCollaborator>>() {
                            @Override
                            public void onSuccess(List<BoardCollaborator> boardCollaborators) {
                                notifyFilteredMembers(boardCollaborators);
                            }

                            @Override
                            public void onError2(int errorCode, String message) {

                            }
                        });
                    } else {
                        notifyFilteredMembers(boardCollaborators);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "filterOutPendingUser errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Takes contacts from binderObject's users, or from the binder's recording settings when
     * binderObject is null, and the meet peer from the binder in both cases. Returns true when any
     * contact is joined, not read-only and has a user id different from the peer's; with no peer,
     * a new empty BoardCollaborator supplies the id compared against. Each contact needs a
     * non-null user id, since equals is called on it.
     */
    private boolean hasOtherActiveMember() {
        Board board = binderObject;
        List<BoardCollaborator> contacts;
        BoardCollaborator peer;
        if (board != null) {
            contacts = board.getUsers();
            peer = BinderUtil.findMeetPeerContact(binder);
        } else if (binder != null) {
            contacts = binder.getRecordingSettings().getUsers();
            peer = BinderUtil.findMeetPeerContact(binder);
        } else {
            contacts = Collections.emptyList();
            peer = null;
        }

        if (peer == null) {
            peer = new BoardCollaborator();
        }
        for (BoardCollaborator contact : contacts) {
            if (contact.isJoined() && !contact.isReadOnly() && !contact.getUserId().equals(peer.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the feature flag on, a non-local board qualifies when it is active, or when the current
     * user is related and it is not a channel room; && binds tighter than ||, so the channel check
     * applies only to the relation case. A joined, writable member other than the peer then blocks
     * the call. Example: non-local, inactive, related, channel room gives false. With neither
     * binderObject nor binder set, it returns true.
     */
    public boolean canStartCall() {
        if (!FeatureFlags.isEnabled()) {
            return false;
        }

        boolean ret = false;
        if (binderObject != null) {
            ret = !binderObject.isLocal() &&
                    (ConversationManager.isActiveBoard(binderObject) || RelationManager.isCurrentUserRelated(binderObject)
                            && !BinderUtil.isChannelRoom(binderObject)) && !hasOtherActiveMember();
        } else if (binder != null) {
            ret = !binder.isLocal() &&
                    (ConversationManager.isActiveConversation(binder) || ConversationManager.isRelationConversation(binder)
                            && !BinderUtil.isChannelMeet(binder)) && !hasOtherActiveMember();
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Conversation boards are tested first, so a board that is both conversation and relation
     * resolves through resolvePeerContact; relation boards that are channel rooms and all other
     * boards give null.
     */
    private User findPresenceUser(Board boardObject) {
        Log.d(TAG, "findPresenceUser(), binderObject={}", boardObject);
        if (boardObject != null) {
            if (boardObject.isConversation()) {
                return BinderUtil.resolvePeerContact(boardObject);
            }
            if (boardObject.isRelation() && !BinderUtil.isChannelRoom(boardObject)) {
                return BinderUtil.resolveChannelPeer(boardObject);
            }
        }

        Log.w(TAG, "findPresenceUser(), presence user is null");
        return null;
    }


    /**
     * Asks the presence manager once for presenceUser and forwards the reply to the view if
     * attached; errors are only logged, and nothing happens when presenceUser is null.
     */
    public void queryPresence() {
        final User user = presenceUser;
        if (user != null) {
            Log.d(TAG, "queryPresence(), user={}", user);
            presenceManager.queryPresence(presenceUser, new ResultCallback<PresenceInteractor.PresenceData>() {
                @Override
                public void onSuccess( PresenceInteractor.PresenceData data) {
                    Log.d(TAG, "queryPresence() onCompleted, presence={}", data);
                    if (view != null) {
                        view.updatePresence(data);
                    }
                }

                @Override
                public void onError2(int errorCode, String msg) {
                    Log.e(TAG, "queryPresence() onError, errorCode={}, msg={}", errorCode, msg);
                }
            });
        }

    }

    /**
     * Only applies when canStartCall is true; the UserRelation becomes the presence user. A null
     * relation clears presenceUser without removing presenceListener, which then forwards nothing
     * because it checks presenceUser for null.
     */
    public void updatePresenceUser(UserRelation relation) {
        if (canStartCall()) {
            presenceUser = relation;
            if (relation != null) {
                presenceManager.addPresenceListener(presenceListener);
                queryPresence();
            }
        }
    }

    /**
     * Dereferences memberRepository without a check, so it relies on initialize having received a
     * non-null binder and on cleanup not having run. For type-one-hundred boards it first starts
     * the workflow controller, subscribes to refreshes, syncs the board and builds the
     * ActionDispatcher. It then deletes any pending local board, reloads active members with no
     * callback and adds a new member listener that refreshes on create, update and delete.
     */
    @Override
    public void onOnlineChanged(final boolean init) {
        Log.d(TAG, "onBinderLoadSuccess(), upToDate={}", init);
        Board boardObject = memberRepository.getBoardInfo();
        if (boardObject != null && (boardObject.isTypeOneHundred())) {
            teamLoader = new BinderWorkflowInteractor();
            teamLoader.init(boardObject.getLastWorkflow(), null, null);

            memberRepository.addRefreshListener(this);
            memberRepository.syncBoard();
            presenceHelper = new ActionDispatcher(boardObject, teamListener);
            // Paired with registerAll in cleanup.
            presenceHelper.unregisterAll();
        }
        deleteLocalBoard();
        memberRepository.loadActiveMembers(null);
        memberRepository.addMemberListener(new ObjectListener<BoardCollaborator>() {
            @Override
            public void onCreated(Collection<BoardCollaborator> list) {
                if (view != null) {
                    view.refreshView();
                }
            }

            @Override
            public void onLoaded(Collection<BoardCollaborator> list) {

            }

            @Override
            public void onUpdated(Collection<BoardCollaborator> list) {
                if (view != null) {
                    view.refreshView();
                }
            }

            @Override
            public void onDeleted(Collection<BoardCollaborator> list) {
                if (view != null) {
                    view.refreshView();
                }
            }
        });
        // Flow event listeners are added only when the current user's board user exists and has
        // joined.
        if (boardObject != null && boardObject.getSelfBoardUser() != null && boardObject.getSelfBoardUser().isJoined()) {
            memberRepository.addFlowEventListener(memberListener);
            memberRepository.addFlowUpdateListener(null);
        }
        if (view != null) {
            view.resetState();
            view.refreshView();

        }

        // Presence starts only when calls are possible: the peer from findPresenceUser gets a
        // listener and an immediate query, and the view's presence display is switched on even
        // when no peer was found.
        if (canStartCall()) {
            presenceUser = findPresenceUser(binderObject);
            if (presenceUser != null) {
                presenceManager.addPresenceListener(presenceListener);
                queryPresence();
            }

            if (view != null) {
                view.setPresenceEnabled(true);
            }
        }
    }

    @Override
    public void onSynced() {

    }

    /**
     * Both error callbacks discard a pending local board, as onOnlineChanged does on success.
     */
    @Override
    public void onError(int errorCode, String message) {
        deleteLocalBoard();
    }

    @Override
    public void onFailure(int errorCode, String message) {
        deleteLocalBoard();
    }

    /**
     * Resets the sync flag and peer, undoes the dispatcher's unregisterAll with registerAll,
     * releases and nulls the repository and workflow controller, then removes the presence
     * listener and unregisters from EventBus; view is left to detachView. presenceManager must
     * have been set by initialize.
     */
    @Override
    public void cleanup() {
        peerMember = null;
        boardSyncStarted = false;
        if (presenceHelper != null) {
            presenceHelper.registerAll();
        }
        if (memberRepository != null) {
            memberRepository.release();
            memberRepository = null;
        }
        if (teamLoader != null) {
            teamLoader.destroy();
            teamLoader = null;
        }

        presenceManager.removePresenceListener(presenceListener);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * When a repository and binder exist, attaching also requests the meet result for the binder's
     * board, passing a null callback.
     */
    public void attachView(ChatView view) {
        this.view = view;
        if (memberRepository != null && binder != null) {
            memberRepository.loadMeetResult(binder.getBoardId(), null);
        }
    }

    /**
     * A null binder still fetches presenceManager and registers with EventBus. greenrobot EventBus
     * throws if an object registers twice, so initialize must not run again without cleanup in
     * between.
     */
    public void initialize(UserBinder binder) {
        if (binder != null) {
            this.binder = binder;
            binderObject = new Board();
            binderObject.setObjectId(this.binder.getBoardId());
            memberRepository = createMemberRepository();
            memberRepository.addFlowChangeListener(this);
        }
        presenceManager = MepCoreManager.getInstance().getPinManager();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRefreshed() {
        if (view != null) {
            view.refreshView();
        }
    }

    // Syncs a local board once; the action resumes after the synced binder is posted
    private boolean syncLocalBoard(ActionRequest.ActionKind actionKind) {
        // Returns true when it started a sync, and the caller must then stop; BoardSyncCallback
        // and BinderQueryCallback carry the action kind through to the ActionRequest post. Needs
        // binderObject to be non-null.
        if (!boardSyncStarted && binderObject.isLocal()) {
            LocalBoardManager.syncBoard(binderObject.getId(), new BoardSyncCallback(this, actionKind));
            boardSyncStarted = true;
            return true;
        }
        return false;
    }

    /**
     * Chooses between a direct call, a meet with an invitation, or the member list. Local unsynced
     * boards are synced and the call resumes later. For conversations the first non-self user
     * becomes the peer; then, with exactly two members, the direct or meet path runs only when a
     * peer exists, no member is owner and the group service type is SERVICE_DEFAULT, and every
     * other case falls back to loadMembers.
     */
    public void startAudioCall(final boolean video) {
        if (binderObject == null) {
            Log.w(TAG, "startAudioCall: no binder object!");
            return;
        }
        if (syncLocalBoard(video ? ActionRequest.ActionKind.VIDEO_MEET_NOW : ActionRequest.ActionKind.VOICE_MEET_NOW)) {
            return;
        }
        if (binderObject.isConversation()) {
            List<BoardCollaborator> members = binderObject.getUsers();
            for (BoardCollaborator member : members) {
                if (!member.isMyself2()) {
                    peerMember = member;
                    break;
                }
            }
        }

        Log.d(TAG, "startAudioCall: begin");
        if (binderObject != null) {
            // Example: a board with three members skips the call and shows the member list through
            // loadMembers.
            if (binderObject.getMembersCount() == 2) {
                final boolean notifyEnabled = MepCoreManager.getInstance().getNotificationManager().canNotify();
                List<BoardCollaborator> members = binderObject.getUsers(true);
                boolean isOwner = false;
                if (members != null) {
                    // isOwner is tested before isMyself2, so an owner flag on any member, the
                    // current user included, sets isOwner; a non-owner, non-self member becomes
                    // the peer only if none is chosen yet.
                    for (BoardCollaborator member : members) {
                        if (member.isOwner()) {
                            isOwner = true;
                        } else if (!member.isMyself2()) {
                            if (peerMember == null) {
                                peerMember = member;
                            }
                        }
                    }
                }
                String meetServiceType = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSessionServiceType();
                Log.d(TAG, "startAudioCall: mPeerMember={}, meetServiceType={}", peerMember, meetServiceType);
                if (peerMember != null && !isOwner && "SERVICE_DEFAULT".equals(meetServiceType)) {
                    // When the role check allows a meet the peer is called directly; otherwise a
                    // meet is started from the account and the peer is invited once it has an id.
                    if (MeetRoleChecker.isMeetAllowed()) {
                        view.showPreparing();
                        MeetServiceOptions.MeetOptions options = new MeetServiceOptions.MeetOptions();
                        options.audio = true;
                        options.video = video;
                        options.notifyEnabled = notifyEnabled;
                        options.binder = binder;
                        options.skipConfirm = false;
                        LiveMeetManager.getInstance().startAudioCallNow(BinderUtil.getDisplayTitle(binderObject), new UserModel(peerMember), options, new BooleanCallback<CallListener>() {
                            @Override
                            public void onSuccess(CallListener call) {
                                // The call is registered with CallManager before the view shows
                                // the peer, and the view is updated only if still attached.
                                CallManager.getInstance().setCurrentCall(call);
                                if (view != null) {
                                    view.showPeerMember(peerMember);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.showError();
                                    view.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showConnecting();
                        }
                        // Starts with no invitees; the peer is invited in onStarted once the meet
                        // id exists.
                        LiveMeetManager.getInstance().startMeetFromAccount(BinderUtil.getDisplayTitle(binderObject), Collections.<UserModel>emptyList(), notifyEnabled, new LiveMeetManager.MeetStartListener() {
                            @Override
                            public void onStarted(String mid) {
                                ChatSearchRequest request = new ChatSearchRequest();
                                List<String> ids = new ArrayList<>();
                                // The user id is preferred; the email goes into the request only
                                // when the id is empty. Example: a peer with an empty id and an
                                // email gives a request with no ids and one email.
                                if (!TextUtils.isEmpty(peerMember.getUserId())) {
                                    ids.add(peerMember.getUserId());
                                }
                                request.setUserIds(ids);
                                if (ids.isEmpty()) {
                                    List<String> emails = new ArrayList<>();
                                    emails.add(peerMember.getEmail());
                                    request.setEmails(emails);
                                }
                                LiveMeetManager.getInstance().inviteToMeetFrom(request, null, null);
                                if (view != null) {
                                    view.showMeetId(mid);
                                    view.hideProgress();
                                }
                            }

                            // A failed start only hides progress; unlike the direct-call path, no
                            // error is shown.
                            @Override
                            public void onStartFailed(int status, String message) {
                                if (view != null) {
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                } else {
                    loadMembers();
                }
            } else {
                loadMembers();
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    @Override
    public void onCountChanged(int type) {

    }

    /**
     * Reads isCallEnabled from the current group; loadMembers and filterMembersRefresh use it to
     * decide whether to drop group-excluded users.
     */
    public boolean isFeatureEnabled() {
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isCallEnabled();
    }

    /**
     * Conversation and relation boards with exactly two users show the non-self user alone via
     * showMembers without any load; other boards go through loadMembers. binderObject must be
     * non-null here, since it is used without a check.
     */
    public void startNavigateToCall() {
        if (syncLocalBoard(ActionRequest.ActionKind.NAVIGATE_TO_CALL_NOW)) {
            return;
        }

        if (binderObject.isConversation() || binderObject.isRelation()) {
            List<BoardCollaborator> users = binderObject.getUsers();
            if (users.size() == 2) {
                for (BoardCollaborator user : users) {
                    if (!user.isMyself2()) {
                        peerMember = user;
                        break;
                    }
                }
                if (view != null) {
                    List<BoardCollaborator> contacts = new ArrayList<>();
                    contacts.add(peerMember);
                    view.showMembers(contacts, binderObject);
                }
                return;
            }
        }
        loadMembers();
    }

    /**
     * Re-enters an action after a local board sync; with the flag set, syncLocalBoard returns
     * false and the action runs at once. The stored id is deleted by the next onOnlineChanged,
     * onError or onFailure. Action kinds other than the three listed only store the id and flag.
     */
    public void startMeetAction(String localBoardId, ActionRequest.ActionKind actionKind) {
        this.localBoardId = localBoardId;//If LocalBoardId is not NULL, do delete board action.
        boardSyncStarted = true;//Set true, doNot do queryBinder once again
        if (actionKind == ActionRequest.ActionKind.VIDEO_MEET_NOW) {
            startAudioCall(true);//Do start audio call.
        } else if (actionKind == ActionRequest.ActionKind.VOICE_MEET_NOW) {
            startAudioCall(false);
        } else if (actionKind == ActionRequest.ActionKind.NAVIGATE_TO_CALL_NOW){
            startNavigateToCall();
        }
    }

    /**
     * Package-private factory, called from initialize, so code in this package can supply a
     * different BoardFlowApi.
     */
    BoardFlowApi createMemberRepository() {
        return new BoardCreator();
    }

    /**
     * Codes 214 and 237 also remove the (sticky) payload from the EventBus after notifying the view; the
     * other codes only notify the view.
     */
    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // With no threadMode given, greenrobot EventBus delivers on the posting thread, so these
        // view calls run wherever the payload was posted.
        switch (payload.getCode()) {
            case 214:
                if (view != null) {
                    view.onBoardClosed();
                }
                EventBus.getDefault().removeStickyEvent(payload);
                break;
            case 237:
                if (view != null) {
                    view.onCallRinging();
                }
                EventBus.getDefault().removeStickyEvent(payload);
                break;
            case 217:
                if(view != null){
                    view.onMeetUpdated();
                }
                break;
            case 233:
                if (view != null) {
                    view.onTeamChanged();
                }
                break;
            case 228:
                if (view != null) {
                    view.onJoinRequested();
                }
                break;
            case 229:
                if (view != null) {
                    view.onRequestAccepted();
                }
                break;
            case 220:
                // The target is cast to a raw Collection; the view hears of it only when that
                // collection contains this presenter's binder and the binder is type 100.
                if (((Collection) payload.getTarget()).contains(binder) && binder.isBoardType100()) {
                    if (view != null) {
                        view.onAcdUpdated();
                    }
                }
                break;
            case 230:
                if (view != null) {
                    view.onSessionStarted();
                }
                break;
            case 231:
                if (view != null) {
                    view.onSessionEnded();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelled() {
        if (view != null) {
            view.onConnectionLost();
        }
    }

    /**
     * Sends status 10 when the given binder's status is 30 and 40 otherwise, with the title from
     * the presenter's own binder and the description from binderObject. On success the given
     * binder's status is read again, so onAcdAccepted fires only if it is 40 by then; example:
     * status 30 sends 10 and fires nothing unless the status has changed.
     */
    public void updateAcdRequest(final UserBinder binder) {
        if (memberRepository != null) {
            final int status = (binder.getAcdSrStatus() == 30) ? 10 : 40;
            memberRepository.updateRole(status, BinderUtil.getMeetTitle(this.binder),
                    binderObject.getDescription(), false, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (binder.getAcdSrStatus() == 40) {
                                if (view != null) {
                                    view.onAcdAccepted();
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "updateACDRequest errorCode={}, message={}", errorCode, message);
                        }
                    });

        }
    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> boardCollaborators) {
        if (view != null) {
            view.refreshView();
        }

        // Losing call eligibility stops presence here. Regaining it is handled only in
        // onCollaboratorsRemoved and onOnlineChanged.
        if (!canStartCall()) {
            presenceManager.removePresenceListener(presenceListener);
            if(view != null) {
                view.setPresenceEnabled(false);
            }
        }
    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> boardCollaborators) {
        if (view != null) {
            view.refreshView();
        }
    }

    /**
     * Removing collaborators can turn hasOtherActiveMember false, so call eligibility and presence
     * are re-checked here the same way onOnlineChanged does.
     */
    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> boardCollaborators) {
        if (view != null) {
            view.refreshView();
        }

        if (canStartCall()) {
            presenceUser = findPresenceUser(binderObject);
            if (presenceUser != null) {
                presenceManager.addPresenceListener(presenceListener);
                queryPresence();
            }

            if (view != null) {
                view.setPresenceEnabled(true);
            }
        }
    }

    @Override
    public void onCompleted() {
        if(view != null){
            view.hideLoading();
        }
    }
}
