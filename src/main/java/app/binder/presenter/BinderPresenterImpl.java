/*
 * Drives the screen for one binder. bindData wraps the given UserBinder in a Board that carries
 * only its id, builds a controller through createBinderController, and registers this presenter as
 * the controller's flow listener and as a binder-deletion listener. bindView reads that
 * userBinder, so bindData must run first; bindView then attaches the view, picks up a cached
 * ChatController and requests meet info. Controller callbacks forward results to the view and keep
 * members and peerMember in step, and updateCallButton recomputes the call button from them. Call
 * and meet entry points go through LiveMeetManager and show progress until a callback arrives, and
 * cleanup undoes each registration made in bindData.
 */
package app.binder.presenter;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.ConnectionMonitor;
import app.media2.ErrorDialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.Payload;

import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.TaskEntity;
import app.model2.Todo;
import app.model2.UserBinder;

import app.interactor.AppContext;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;

import app.livechat.MEPClientDelegate;

import app.core.InteractorFactory;
import app.core.UserModel;
import app.core.ValueCache;

import app.text.StringUtils;

import app.res.R;

import app.call.CallManager;

import app.meet3.MeetParticipant;

import app.chat3.ChatController;
import app.chat3.ChatMemberImpl;

import addfile.AddFilePresenter;

import app.board.MemberFilter;
import app.util.BinderUtils;

import app.request.ChatSearchRequest;

import app.meet.MeetRoleChecker;

import app.chatmember.ChatMemberItem;

import app.callback.BooleanCallback;

import calls.CallListener;

import app.meetsession.MeetSessionController;

import app.meet.MeetServiceOptions;


/**
 * Binder state (userBinder, binder, view, task, pendingFileCount) lives in AddFilePresenter. This
 * class reads it from the view, controller and LiveMeetManager callbacks, and those callbacks run
 * in whatever order the library delivers them.
 */
public class BinderPresenterImpl extends AddFilePresenter<BinderView> implements AccountEvent, BoardFlowApi.FlowChangeListener {
    private static final String TAG = "BinderPresenterImpl";
    /**
     * Created in bindData and released and nulled in cleanup, so every user checks it for null
     * first.
     */
    private BoardFlowApi binderController;
    /**
     * The other participant in a two-person binder, used as the call target. onOnlineChanged or
     * startAudioCall sets it. It is cleared at cleanup, or when a conversation drops below two
     * members.
     */
    private BoardCollaborator peerMember;
    /**
     * Null until the member subscription delivers its full list or an add or remove event creates
     * it; the add and remove callbacks then patch it in place.
     */
    private List<BoardCollaborator> members;
    /**
     * Read by isBinderOptionsShown and isMeetFromBinderEnabled, where a null map counts as every
     * setting being on.
     */
    private Map<String, String> binderSettings;
    /**
     * At most one monitor is kept. A new failure stops the old one before replacing it, and a
     * successful reconnect or cleanup stops and drops it.
     */
    private ConnectionMonitor connectionCallback;
    /**
     * Only deletions are acted on: if the binder on screen is among the deleted ones, the view is
     * asked to go back. Registered in bindData and removed in cleanup.
     */
    private final ObjectListener<UserBinder> binderListener = new ObjectListener<UserBinder>() {
        @Override
        public void onCreated(Collection<UserBinder> created) {
        }

        @Override
        public void onUpdated(Collection<UserBinder> updated) {
        }

        @Override
        public void onDeleted(Collection<UserBinder> deleted) {
            // contains relies on UserBinder equality, and the null checks cover a deletion batch
            // that arrives before bindData or after the binder is gone.
            if (deleted != null && userBinder != null
                    && deleted.contains(userBinder)) {
                Log.d(TAG, "on user binder deleted");
                if (view != null) {
                    view.onBackRequested();
                }
            }
        }

        @Override
        public void onLoaded(Collection<UserBinder> loaded) {
        }
    };

    /**
     * Despite the name, this places an immediate audio call to the given member, tagged with this
     * binder through MeetOptions. On success the call is stored in CallManager before the view
     * navigates; progress is hidden on both outcomes, and only failure shows an error.
     */
    private void startChatWithMember(final BoardCollaborator member) {
        if (view != null) {
            view.showProgress();
        }
        final MeetServiceOptions.MeetOptions option = new MeetServiceOptions.MeetOptions();
        option.binder = userBinder;

        LiveMeetManager.getInstance().startAudioCallNow(null, new UserModel(member), option, new BooleanCallback<CallListener>() {
            @Override
            public void onSuccess(CallListener call) {
                CallManager.getInstance().setCurrentCall(call);
                if (view != null) {
                    view.navigateToAudioCall(member);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showError();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Starts a scheduled meet that has not begun yet. Once it starts, the flags depend on the
     * local participant's role: a host whose binder has host video on gets (true, true), and
     * everyone else gets (true, false). A failed start only hides progress and shows no error.
     */
    private void startMeetForBinder(final UserBinder meetBinder) {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startScheduledMeetSimple(meetBinder, null, new LiveMeetManager.MeetStartListener() {
            @Override
            public void onStarted(String meetId) {
                // Built from the meet binder just to read the local participant's config for the
                // host check below.
                MeetParticipant presenter = new MeetParticipant(meetBinder);

                if (presenter.getConfig().isHost() && meetBinder.isHostVideoOn()) {
                    LiveMeetManager.getInstance().updateMeetFlags(true, true);
                } else {
                    LiveMeetManager.getInstance().updateMeetFlags(true, false);
                }

                if (view != null) {
                    view.openLiveMeet(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onStartFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Brings the current user into the chat. A binder with status 10 is accepted through the
     * binder interactor. A binder never opened before (accessed time 0) that the current user does
     * not own, and that BinderUtils says needs defaults, gets default notification settings
     * applied instead. Both results are only logged, so the screen goes on either way.
     */
    private void ensureChatJoined(UserBinder acceptingBinder) {
        Log.d(TAG, "acceptBinder: ");
        if (acceptingBinder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().createBinderInteractor().acceptBinder(acceptingBinder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else if (acceptingBinder.getAccessedTime() == 0 && BinderUtils.needsDefaultNotificationSettings(acceptingBinder) && !acceptingBinder.isOwner()) {
            Log.i(TAG, "acceptBinder: already joined, but default notification settings not applied. Apply now.");
            // Passed a null callback, so the outcome of applying the defaults is not observed.
            InteractorFactory.getInstance().createBinderInteractor().applyDefaultNotificationSettings(acceptingBinder, null);
        }
    }

    /**
     * Decides whether the call button shows. It does nothing while binder, controller or view is
     * missing, and hides the button when isBinderClosed is true or exactly one member survives
     * MemberFilter. For a conversation it shows only with a peer that has a user id and the meet
     * setting on. For other binders it needs both BinderUtil.isChannelClosed and the meet setting,
     * e.g. an open group channel hides it.
     */
    private void updateCallButton() {
        if (binder == null || binderController == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }
        if (view == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }
        if (isBinderClosed()) {
            view.onVisibilityChanged(false);
            return;
        }
        if (members != null && MemberFilter.filter(members).size() == 1) {
            view.onVisibilityChanged(false);
        } else if (binder.isConversation()) {
            if (peerMember == null || StringUtils.isEmpty(peerMember.getUserId())) {
                view.onVisibilityChanged(false);
            } else {
                view.onVisibilityChanged(isMeetFromBinderEnabled());
            }
        } else {
            view.onVisibilityChanged(BinderUtil.isChannelClosed(binder) && isMeetFromBinderEnabled());
        }
    }

    /**
     * Wraps each collaborator as a ChatMemberItem with the same change type, so chat list streams
     * get one batch per event. Null or empty input yields an empty list, never null.
     */
    private List<ChatMemberItem> buildMemberItems(List<BoardCollaborator> memberList, ChatMemberItem.ChangeType changeType) {
        List<ChatMemberItem> result = new ArrayList<>();
        if (memberList == null || memberList.isEmpty()) {
            return result;
        }
        for (BoardCollaborator boardMember : memberList) {
            result.add(new ChatMemberItem(changeType, new ChatMemberImpl(boardMember)));
        }
        return result;
    }

    /**
     * A non-empty displayName always wins. Otherwise the text after the last File.separator is
     * used: for "/docs/q3/report.pdf" with no display name the result is "report.pdf". A path with
     * no separator is returned whole, and when both are empty the result is "".
     */
    public static String getDisplayName(final String filePath, final String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (!TextUtils.isEmpty(filePath)) {
            int index = filePath.lastIndexOf(File.separator);
            if (index >= 0) {
                return filePath.substring(index + 1);
            }
            return filePath;
        }
        return "";
    }

    /**
     * On when there is no settings map, the key is absent, or its value is exactly "1"; any other
     * value, e.g. "0", turns it off. The result is passed to view.onLoadingChanged in
     * onOnlineChanged.
     */
    private boolean isBinderOptionsShown() {
        return binderSettings == null
                || !binderSettings.containsKey("Show_Binder_Options")
                || binderSettings.get("Show_Binder_Options").equals("1");
    }

    /**
     * Same rule as the binder-options check: a missing map or key means enabled, and only the
     * value "1" keeps a present key enabled.
     */
    private boolean isMeetFromBinderEnabled() {
        return binderSettings == null || !binderSettings.containsKey("Start_Meet_From_Binder") || binderSettings.get("Start_Meet_From_Binder").equals("1");

    }

    /**
     * Asks the controller for meet info on the current binder with no callback. Used on bindView
     * and after the connection monitor reports back.
     */
    private void refreshBinder() {
        if (binderController != null) {
            binderController.getMeetInfo(userBinder, null);
        }
    }

    /**
     * Handles a call request for the whole binder. Only a binder with exactly two members can
     * place a direct call; any other count, or a two-member binder with no peer found or with a
     * user flagged as owner, shows the member list instead. When meets are allowed the peer gets
     * an immediate audio call; otherwise an account meet is started and the peer is invited to it.
     */
    public void startAudioCall() {
        Log.d(TAG, "startAudioCall: begin");
        if (binder != null) {
            if (binder.getMembersCount() == 2) {
                // The loop flags owner presence for any user, including the current one, and takes
                // the first non-owner who is not the current user as peer. It does so only while
                // peerMember is still null, so a peer set earlier is kept.
                List<BoardCollaborator> userList = binder.getUsers(true);
                boolean isOwnerExists = false;
                if (userList != null) {
                    for (BoardCollaborator user : userList) {
                        if (user.isOwner()) {
                            isOwnerExists = true;
                        } else if (!user.isMyself2() && peerMember == null) {
                            peerMember = user;
                        }
                    }
                }
                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);
                if (peerMember == null || isOwnerExists) {
                    view.onEntitiesLoaded(getMemberEntities());
                } else if (MeetRoleChecker.isMeetAllowed()) {
                    view.showProgress();
                    final MeetServiceOptions.MeetOptions option = new MeetServiceOptions.MeetOptions();
                    option.binder = userBinder;

                    LiveMeetManager.getInstance().startAudioCallNow(null, new UserModel(peerMember), option, new BooleanCallback<CallListener>() {
                        @Override
                        public void onSuccess(CallListener call) {
                            CallManager.getInstance().setCurrentCall(call);
                            if (view != null) {
                                view.navigateToAudioCall(peerMember);
                                BinderPresenterImpl.this.view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.showError();
                                view.hideProgress();
                            }
                        }
                    });
                } else {
                    if (view != null) {
                        view.showProgress();
                    }

                    // The meet topic is the meet_topic_format string filled with the current
                    // user's display name.
                    String meetTitle = AppContext.getFormattedString(R.string.meet_topic_format, app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());

                    LiveMeetManager.getInstance().startMeetFromAccount(meetTitle, null, false, new LiveMeetManager.MeetStartListener() {
                        @Override
                        public void onStarted(String meetId) {
                            ChatSearchRequest chatSearchRequest = new ChatSearchRequest();
                            // The peer is invited by email when it has one; only when the email
                            // list stays empty is the user id used. For example, a peer with no
                            // email is sent as an empty email list plus a one-item id list.
                            List<String> emails = new ArrayList<>();
                            if (!TextUtils.isEmpty(peerMember.getEmail())) {
                                emails.add(peerMember.getEmail());
                            }
                            chatSearchRequest.setEmails(emails);

                            if (emails.isEmpty()) {
                                List<String> ids = new ArrayList<>();
                                ids.add(peerMember.getUserId());
                                chatSearchRequest.setUserIds(ids);
                            }
                            // Called with null for both remaining arguments, so the invite result
                            // is not observed before the view opens the meet.
                            LiveMeetManager.getInstance().inviteToMeetFrom(chatSearchRequest, null, null);

                            if (view != null) {
                                view.openLiveMeet(meetId);
                                BinderPresenterImpl.this.view.hideProgress();
                            }
                        }

                        @Override
                        public void onStartFailed(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
                }
            } else {
                view.onEntitiesLoaded(getMemberEntities());
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Reached when the controller starts loading. It marks the view up to date, opens the entity
     * the screen was launched for through openEntity(null, -1L), and enables notification controls
     * only when notifications are on and the binder is not a channel room. ensureChatJoined runs
     * here only while a view is attached.
     */
    @Override
    public void onLoadStarted() {
        Log.d(TAG, "onBinderUpToDate");
        if (view != null) {
            view.onBinderUpToDate();
            view.openEntity(null, -1L);
            view.onBindersUpdated(MepCoreManager.getInstance().getNotificationManager().isEnabled() && !BinderUtil.isChannelRoom(binder));
            ensureChatJoined(userBinder);
        }
    }

    @Override
    public void onBinderTitleChanged(Payload payload) {
        UserBinder userBinder = (UserBinder) payload.getTarget();
        // Title changes for other binders are ignored; a match is decided by isSameMeet.
        if (userBinder != null && this.userBinder != null && BinderUtil.isSameMeet(userBinder, this.userBinder)) {
            // Payload data is cast to String and shown as the new page title.
            String title = (String) payload.getData();
            if (view != null) {
                view.onPageChanged(title);
            }
        }
    }

    /**
     * Guards run in order: any meet already in progress blocks the request, then a null or
     * non-meet binder is rejected. A meet already running is joined, and one not yet started is
     * started through startMeetForBinder.
     */
    public void startScheduledMeet(final UserBinder meetBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
        } else if (meetBinder == null || meetBinder.isMeet() == false) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        } else {
            if (meetBinder.isMeetStarted()) {
                joinMeet(meetBinder);
            } else {
                startMeetForBinder(meetBinder);
            }
        }
    }

    /**
     * Uses the same isSameMeet match as title changes, and passes the payload text to
     * view.onQueryChanged.
     */
    @Override
    public void onBinderNoteChanged(Payload payload) {
        UserBinder userBinder = (UserBinder) payload.getTarget();
        if (userBinder != null && this.userBinder != null && BinderUtil.isSameMeet(userBinder, this.userBinder)) {
            String text = (String) payload.getData();
            if (view != null) {
                view.onQueryChanged(text);
            }
        }
    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator member, long binderId) {
    }

    @Override
    public void onRefreshed() {
        Log.d(TAG, "onBinderUpdated");
        if (view != null) {
            view.onBinderUpdated();
        }
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder holder) {
    }


    /**
     * Only error 3000 starts reconnect handling; every other code is just logged. Any earlier
     * monitor is stopped before a new one starts, so two monitors never refresh at once.
     */
    @Override
    public void onRequestFailed(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, errorMessage);
        if (errorCode == 3000) {
            if (connectionCallback != null) {
                connectionCallback.stopListening();
            }
            connectionCallback = new ConnectionMonitor();
            connectionCallback.startListening(new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    // Only a reported value of 1 refreshes the binder and ends monitoring; other
                    // values leave the monitor listening for the next status.
                    if (result == 1) {
                        refreshBinder();
                        if (connectionCallback != null) {
                            connectionCallback.stopListening();
                            connectionCallback = null;
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "registerConnectionStatusCallback errorCode={},message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Registers with BinderPresenterRegistry, stores the binder, creates the controller and adds
     * this presenter as its listener, all before super.bindData. The relation listener is added
     * last. cleanup reverses each of these steps.
     */
    @Override
    public void bindData(UserBinder binder) {
        BinderPresenterRegistry.register();
        this.userBinder = binder;
        // The Board starts with only the board id; members, title and type come from the
        // controller's later loads.
        this.binder = new Board();
        this.binder.setBoardId(binder.getBoardId());
        binderController = createBinderController();
        binderController.addFlowChangeListener(this);

        super.bindData(binder);
        MepCoreManager.getInstance().getMessageManager().addRelationListener(binderListener);
    }

    /**
     * Package-private and overridable; bindData calls it once for each binding to get the
     * controller.
     */
    BoardFlowApi createBinderController() {
        return new BoardCreator();
    }

    /**
     * Load error 406 closes the screen when a view is attached; any other code is only logged.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, errorMessage);
        if (errorCode == 406 && view != null) {
            view.onBackRequested();
        }
    }

    /**
     * Runs when the binder data is available, with ready true when it arrived already up to date.
     * It reads userBinder, so bindData must have run first. For a conversation it takes the first
     * user who is not the current user as peer, replacing any earlier peer.
     */
    @Override
    public void onOnlineChanged(boolean ready) {
        final String id = userBinder.getBoardId();
        Log.d(TAG, "The binder was loaded: {}", id);
        if (binder.isConversation()) {
            for (BoardCollaborator user : binder.getUsers()) {
                if (!user.isMyself2()) {
                    peerMember = user;
                    break;
                }
            }
        }
        if (view != null) {
            view.onPageChanged(BinderUtil.getChatTitle(binder));
            view.showBinderDetails();
            view.onBinderUpdated();
            view.onBinderLoaded();
            view.onLoadingChanged(isBinderOptionsShown());
            view.hideProgress();
            updateCallButton();
            // Same condition as in onLoadStarted, written as a conditional: notification controls
            // are on only when notifications are enabled and the binder is not a channel room.
            view.onBindersUpdated(!MepCoreManager.getInstance().getNotificationManager().isEnabled() ? false : !BinderUtil.isChannelRoom(binder));
            if (ready) {
                // Loaded already up to date, so no later onLoadStarted comes: the entity the
                // screen was opened on (feed_sequence) opens now.
                view.onBinderUpToDate();
                view.openEntity(null, -1L);
            }
        }
        // Unlike in onLoadStarted, the join check here runs whether or not a view is attached.
        ensureChatJoined(userBinder);
        // The subscription result replaces the members list wholesale, dropping whatever the add
        // and remove callbacks built up before it, and then the call button is recomputed.
        binderController.subscribeMembers(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> result) {
                members = result;
                updateCallButton();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * super.cleanup runs first, then the peer, controller, pending file count and connection
     * monitor are cleared, and the registrations from bindData are removed.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        Log.d(TAG, "cleanup()");
        peerMember = null;
        if (binderController != null) {
            binderController.release();
            binderController = null;
        }
        pendingFileCount = 0;
        if (connectionCallback != null) {
            connectionCallback.stopListening();
            connectionCallback = null;
        }
        BinderPresenterRegistry.unregister();
        MepCoreManager.getInstance().getMessageManager().removeRelationListener(binderListener);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, errorMessage);
    }

    @Override
    public void onStarted() {
    }

    /**
     * Treated as the binder being deleted: the view is asked to go back.
     */
    @Override
    public void onCancelled() {
        Log.d(TAG, "onBinderDeleted");
        if (view != null) {
            view.onBackRequested();
        }
    }

    @Override
    public void onBinderFilesChanged(Payload payload) {
        if (view != null) {
            view.onLibraryAction();
        }
    }

    @Override
    public void onPaused() {
    }

    /**
     * Creates the list when no subscription result has arrived yet, then appends the new members
     * without checking for duplicates. For example, three known members plus two added gives a
     * member count of 5. JOINED items go to the chat list stream only when a ChatController with a
     * stream exists.
     */
    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> changed) {
        Log.d(TAG, "onBinderMembersCreated");
        if (members == null) {
            members = new ArrayList<>();
        }
        members.addAll(changed);
        if (task != null && task.getChatListStream() != null) {
            task.getChatListStream().onValue(buildMemberItems(changed, ChatMemberItem.ChangeType.JOINED));
        }
        if (view != null) {
            updateCallButton();
            view.setMemberCount(members.size());
        }
    }

    @Override
    public void onBinderNotificationChanged(Payload payload) {
        // The payload target is a boolean silent flag, and chat is shown as enabled when it is
        // false.
        boolean silent = (boolean) payload.getTarget();
        if (view != null) {
            view.onChatEnabledChanged(!silent);
        }
    }

    @Override
    public void onCountChanged(int state) {
    }

    @Override
    public void onBinderEvent(Payload payload) {
    }

    @Override
    public void onTodoChanged(Payload payload) {
        final Todo todo = (Todo) payload.getTarget();
        if (todo != null && view != null) {
            view.scrollToTodo(todo);
        }
    }

    @Override
    public void onBinderCountChanged(Payload payload) {
        if (view != null) {
            // The badge is reset to 0 whatever the payload holds.
            view.onBadgeChanged(0);
        }
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (view != null) {
            view.onBinderUpdated();
        }
    }

    @Override
    public void onSynced() {
    }

    /**
     * A payload with no collaborator means a call for the whole binder through startAudioCall; a
     * named collaborator gets a direct audio call.
     */
    @Override
    public void onChatRequested(Payload payload) {
        BoardCollaborator boardCollaborator = (BoardCollaborator) payload.getTarget();
        if (boardCollaborator == null) {
            startAudioCall();
        } else {
            startChatWithMember(boardCollaborator);
        }
    }

    /**
     * Builds one BinderMemberVO per user from getUsers(true), carrying its object id and item id,
     * for the view's member picker. Returns null, not an empty list, when there is no board yet.
     */
    public ArrayList<EntityVO> getMemberEntities() {
        if (binder != null) {
            List<BoardCollaborator> userList = binder.getUsers(true);
            ArrayList<EntityVO> entityVO = new ArrayList<>();
            for (BoardCollaborator collaborator : userList) {
                EntityVO memberVO = new BinderMemberVO();
                memberVO.setObjectId(collaborator.getObjectId());
                memberVO.setItemId(collaborator.getId());
                entityVO.add(memberVO);
            }
            return entityVO;
        }
        return null;
    }

    /**
     * When any meet is in progress, the user is returned to it only if its session key matches
     * this binder's; otherwise nothing happens. An empty session key also stops here, before
     * progress is shown. A join, unlike a host start, always sets flags (true, false).
     */
    public void joinMeet(final UserBinder meetBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(meetBinder.getMeetSessionKey())) {
                MeetSessionController.getInstance().returnToMeet();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet " + "meetId" + meetBinder.getMeetSessionKey());
        if (TextUtils.isEmpty(meetBinder.getMeetSessionKey())) {
            return;
        }
        if (this.view != null) {
            this.view.showProgress();
        }

        LiveMeetManager.getInstance().joinMeet(meetBinder.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoinFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoined(String meetId) {
                LiveMeetManager.getInstance().updateMeetFlags(true, false);

                if (view != null) {
                    view.openLiveMeet(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {

            }
        }, null);
    }

    public void fetchEntityBySequence2(final String type, final long sequence) {
        Log.d(TAG, "fetchEntityBySequence()");
        if (binderController != null) {
            binderController.fetchEntityBySequence(type, sequence, new ResultCallback<Entity>() {
                @Override
                public void onSuccess(Entity result) {
                    Log.d(TAG, "fetchEntityBySequence() onCompleted");
                    if (view != null && result != null) {
                        if (result instanceof Feed) {
                            view.onFeedChanged((Feed) result);
                        } else if (result instanceof FeedEntry) {
                            view.onFlowSelected((FeedEntry) result);
                        } else if (result instanceof TaskEntity) {
                            view.openTodo((TaskEntity) result);
                        } else if (result instanceof BinderPage) {
                            view.openPage((BinderPage) result);
                        } else if (result instanceof SignDocument) {
                            view.openSignature((SignDocument) result);
                        } else if (result instanceof FileItem) {
                            view.openFile((FileItem) result);
                        }
                    } else if (view != null && result == null && (type.equals("feed") || type.equals("file") || type.equals("todo"))) {
                        view.notifyFeedNotFound(sequence);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Returns userBinder.isOrgPublicBoard(), or false before a binder is bound. updateCallButton
     * hides the call button when this is true.
     */
    public boolean isBinderClosed() {
        if (userBinder != null) {
            return userBinder.isOrgPublicBoard();
        } else {
            return false;
        }
    }

    /**
     * Changes leave the members list untouched. The call button is recomputed once, and only if
     * the current user is among the changed members, since only that can change what
     * updateCallButton sees. UPDATED items go to the chat stream even for an empty change list.
     */
    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> changed) {
        Log.d(TAG, "onBinderMembersUpdated");
        if (changed != null) {
            for (BoardCollaborator user : changed) {
                if (user.isMyself2()) {
                    updateCallButton();
                    break;
                }
            }
        }

        if (task != null && task.getChatListStream() != null) {
            task.getChatListStream().onValue(buildMemberItems(changed, ChatMemberItem.ChangeType.UPDATED));
        }
    }

    @Override
    public void onFeedsRefreshed(Payload payload) {
        if (view != null) {
            view.onRefresh();
        }
    }

    /**
     * Sends the invite through the controller. On success, owner options show only when the binder
     * is not restricted and the owner capability map has has_board_owner_delegate set to true. A
     * missing key, a false value, a fetch error or a restricted binder all hide them. A failed
     * invite shows the global error dialog and also notifies the view.
     */
    public void inviteMembers(ChatSearchRequest searchRequest) {
        if (binderController != null) {
            binderController.inviteUsersWithoutSms(searchRequest, 200, null, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    // The controller is checked again because cleanup may have released it while
                    // the invite was in flight.
                    if (binderController != null && BinderUtil.isNotRestricted(binder)) {
                        binderController.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                            @Override
                            public void onSuccess(Map<String, Object> result) {
                                if (result.containsKey("has_board_owner_delegate")) {
                                    boolean hasDelegate = (boolean) result.get("has_board_owner_delegate");
                                    Log.d(TAG, "fetchOwnerCap: value={}", hasDelegate);
                                    if (view != null) {
                                        if (hasDelegate) {
                                            view.showOwnerOptions();
                                        } else {
                                            view.hideOwnerOptions();
                                        }
                                    }
                                } else {
                                    if (view != null) {
                                        view.hideOwnerOptions();
                                    }
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                if (view != null) {
                                    view.hideOwnerOptions();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.hideOwnerOptions();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    ErrorDialogUtil.showErrorDialog(errorCode);
                    if (view != null) {
                        view.onInviteFailed(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Drops every known member whose id matches a deleted one, using the iterator's remove so the
     * list is not changed under the loop. LEFT items go to the chat stream. A conversation left
     * with fewer than two members loses its peer before updateCallButton runs, so no call to a
     * departed member stays offered.
     */
    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> deleted) {
        Log.d(TAG, "onBinderMembersDeleted");
        if (members == null) {
            members = new ArrayList<>();
        }
        Iterator<BoardCollaborator> iterator = members.iterator();
        while (iterator.hasNext()) {
            BoardCollaborator current = iterator.next();
            for (BoardCollaborator removing : deleted) {
                if (current.getId().equals(removing.getId())) {
                    iterator.remove();
                }
            }
        }
        if (task != null && task.getChatListStream() != null) {
            task.getChatListStream().onValue(buildMemberItems(deleted, ChatMemberItem.ChangeType.LEFT));
        }
        if (userBinder != null && userBinder.isConversation() && members.size() < 2) {
            peerMember = null;
        }
        if (view != null) {
            updateCallButton();
            view.setMemberCount(members.size());
        }
    }

    /**
     * Attaches the view and shows progress, which onOnlineChanged hides later. The notification
     * toggle here uses isChannelMeet on userBinder rather than the channel-room check used
     * elsewhere. A ChatController cached under this board id, when present, becomes the file
     * import target. The conversation is then opened and meet info is requested.
     */
    public void bindView(BinderView view) {
        super.attachView(view);
        this.view.onBindersUpdated(MepCoreManager.getInstance().getNotificationManager().isEnabled() && !BinderUtil.isChannelMeet(this.userBinder));
        this.view.showProgress();
        // The cache lookup needs userBinder, so bindView throws if bindData has not run. A missing
        // entry leaves task null, which every chat stream update checks for.
        task = (ChatController) ValueCache.getInstance().get(this.userBinder.getBoardId(), "ChatController");
        if (task != null) {
            super.setFileImportListener(task.getPresenter());
        }

        super.setGeotagListener(MEPClientDelegate.getCustomContentHandler());
        BinderUtil.openConversation(userBinder);
        refreshBinder();
    }
}
