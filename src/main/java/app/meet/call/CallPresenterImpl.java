/*
 * Presenter for a call screen. attachView shows the user's own name and schedules a 30-second
 * dismiss. initialize binds the session listener to the meet's session key and subscribes to
 * binder changes, so session events and deletion of the meet update or close the screen. User
 * actions start remote requests: setMuted updates the meet's binder status, onMeetingNameUpdated
 * checks for a live meet or joins the scheduled one, and onCallStateUpdated reaches the first
 * active other member through a conversation or message. Every view call outside attachView checks
 * view for null, because detachView may clear it before results arrive.
 */
package app.meet.call;

import app.util.AppLifecycle;
import app.util.MeetUtil;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.livechat.MEPClientDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.BinderInteractor2;
import app.interactor.BinderFeedsInteractor;
import app.interactor.BoardFlowService;
import app.interactor.ChatLifecycle;
import app.interactor.EntityInteractor;
import app.interactor.MeetStatusInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.SessionManager;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.interactor.UserRelationInteractorImpl;

import app.workflow.ServiceLocator;

import app.conversation.ConversationCreator;

import app.request.ChatSearchRequest;

import app.callback.BooleanCallback;

/**
 * Acts as both the session listener passed to statusWatcher.join and the binder listener given to
 * membersWatcher, so the callbacks below come from those two sources once initialize has run.
 */
public class CallPresenterImpl implements CallPresenter, SessionManager.SessionListener, ChatLifecycle.ChatLifecycleListener {

    private static final String TAG = "i";

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the presenter; the timeout runs there.
     */
    private Handler handler = new Handler();

    private CallView view;
    /**
     * The meet this screen belongs to; onBindersRemoved compares removed binders against it with
     * equals, and the status updates use its binder id.
     */
    private UserBinder meet;
    private Runnable timeoutRunnable = null;
    private SessionManager statusWatcher;

    private BinderInteractor2 callTimer;

    /**
     * Kept so cleanup can call release on the same subscriber that initialize started.
     */
    private ChatLifecycle membersWatcher;

    @Override
    public void attachView(CallView view) {
        this.view = view;

        // Reads the current user through the core session manager, so this assumes a signed-in
        // session at attach time.
        String myName = MepCoreManager.getInstance().getSessionManager().getCurrentUser().getDisplayName();
        view.setMyName(myName);

        // Kept in a field so cleanup can remove exactly this callback.
        timeoutRunnable = this::dismissOnTimeout;
        handler.postDelayed(timeoutRunnable, 30 * 1000);
    }

    @Override
    public void detachView() {
        this.view = null;
        // A null token removes every pending callback and message on this handler, including the
        // timeout posted in attachView.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void initialize(UserBinder meet) {
        this.meet = meet;

        statusWatcher = new MeetStatusInteractorImpl();
        // Registers this presenter for the meet identified by its session key, which routes
        // onReady, onConnected, onDisconnected, onProgress and onError here.
        statusWatcher.join(meet.getMeetSessionKey(), this);
        statusWatcher.stop();

        membersWatcher = new UserBindersInteractorImpl();
        // Deletion of the bound meet is reported to onBindersRemoved, which closes the screen.
        membersWatcher.setListener(this);
        // After this call, removals reach onBindersRemoved; additions and updates also arrive but
        // their handlers do nothing.
        membersWatcher.subscribe(false, null);
    }

    @Override
    public boolean isPresenting() {
        return AppLifecycle.isPresenting();
    }

    @Override
    public void onReady() {
        // Whatever the log text says, this callback only forwards to view.onUserJoined.
        Log.d(TAG, "onUserJoined: ");
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public void onConnected() {
        // This callback closes the screen rather than showing a connected state.
        Log.d(TAG, "onUserDeclined: ");
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onDisconnected() {
        // Forwards to view.onMeetEnded, which leaves it to the view whether to close.
        Log.d(TAG, "onMeetEnded: ");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    @Override
    public void onProgress(int rsvpStatus, long expiredSeconds) {
        Log.d(TAG, "onUserNotJoin: rsvpStatus={}", rsvpStatus);
        // Only the value 20 closes the screen here; expiredSeconds is ignored, and other values
        // leave the view as is.
        if (rsvpStatus == 20 && view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onError(int newStatus) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", newStatus);
        // The dismiss decision is shared with dismissOnRsvpStatus, which closes for 10, 20 or 30
        // and ignores everything else.
        dismissOnRsvpStatus(newStatus);
    }

    @Override
    public void onBindersAdded(List<UserBinder> binders) {

    }

    @Override
    public void onBindersRemoved(List<UserBinder> binders) {
        // A null list is ignored. The loop stops at the first binder equal to meet, so
        // view.dismiss is called at most once for each notification.
        if (binders != null) {
            for (UserBinder binder : binders) {
                Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, meet);
                if (view != null && binder != null && binder.equals(meet)) {
                    view.dismiss();
                    break;
                }
            }
        }
    }

    @Override
    public boolean isOneOneChat(User contact) {
        return AppLifecycle.isOneOnOneChat(contact);
    }

    @Override
    public boolean shouldHideName(User contact) {
        return AppLifecycle.shouldHideName(contact);
    }

    @Override
    public void onBindersUpdated(List<UserBinder> binders) {

    }

    @Override
    public void setMuted(boolean muted) {
        // The muted flag controls only whether the UI closes at once at the end. The status
        // request is sent either way and its result is only logged.
        Log.d(TAG, "dismiss: closeImmediately={}", muted);

        final UserMeetsInteractor interactor = new UserMeetsInteractor();
        // A UC meet sends status 20 and any other meet sends 30. The same choice is made inline in
        // onCallStateUpdated. With no meet nothing is sent.
        if (meet != null && meet.isUcMeet()) {
            // 1 on 1 ring call
            Log.d(TAG, "dismiss: 1 on 1 call");
            interactor.updateBinderStatus(meet.getBinderId(), 20, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    Log.i(TAG, "dismiss: completed");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else if (meet != null) {
            // normal call
            Log.d(TAG, "dismiss: normal meet");
            interactor.updateBinderStatus(meet.getBinderId(), 30, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    Log.i(TAG, "dismiss: completed");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else {
            Log.w(TAG, "dismiss: invalid meet!");
        }

        // dismiss UI immediately
        if (view != null && muted) {
            // Reached only when muted is true; otherwise the screen stays open and waits for a
            // session or binder event.
            view.dismiss();
        }
    }

    @Override
    public void onMeetingNameUpdated(String name) {
        // A meet with the call flag is not joined here. Instead the name is used to load a board,
        // and the screen switches to it only if that board reports a meet in progress.
        boolean hasFlag = meet != null && meet.hasMxCallFlag();
        if (hasFlag) {
            statusWatcher.refresh();
            // Results arrive asynchronously, so view is checked again inside the callback; a
            // failure is only logged and the screen stays as it is.
            MyProfileInteractorImpl.getInstance().loadFlowSettings(name, new ResultCallback<Board>() {
                @Override
                public void onSuccess(Board value) {
                    if (value != null && value.isMeetInProgress()) {
                        if (view != null) {
                            view.showActiveMeet(value);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
            return;
        }

        // Taken when meet is null or lacks the call flag.
        joinMeet();
    }

    @Override
    public void onCallStateUpdated(final String message, final boolean directCall) {
        final UserMeetsInteractor interactor = new UserMeetsInteractor();
        // Without a meet there is no binder id to update, so nothing is sent and the view is not
        // touched.
        if (meet == null) {
            return;
        }
        // Messaging or opening a conversation starts only after this status update succeeds; if it
        // fails the screen is dismissed and no one is contacted.
        interactor.updateBinderStatus(meet.getBinderId(), meet.isUcMeet() ? 20 : 30, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void value) {
                final List<BoardCollaborator> collaborators = meet.getMembers();
                final AtomicReference<BoardCollaborator> collaboratorRef = new AtomicReference<>();
                // Skips the current user and takes the first active collaborator in member order.
                // For example, with members [me, A inactive, B active, C active], B is chosen.
                for (BoardCollaborator c : collaborators) {
                    if (c.isMyself2()) {
                        continue;
                    }
                    if (c.isActive()) {
                        collaboratorRef.set(c);
                        break;
                    }
                }

                // With no other active member the method returns without dismissing, so the screen
                // stays open until a timeout or event closes it.
                if (collaboratorRef.get() == null) {
                    return;
                }

                final AtomicReference<UserBinder> binderRef = new AtomicReference<>();

                // The AtomicReferences are mutable holders that the lambda and the anonymous
                // callbacks can share, because captured locals must be effectively final.
                final Runnable sendMessage = () -> handleResult(collaboratorRef, binderRef, directCall, message);

                // BoardCollaborator is passed where User is expected, both here and later to
                // forwardMessageToUser.
                MepCoreManager.getInstance().getMessageManager().queryMyRelationConversation(collaboratorRef.get().getUserId(),
                        ConversationManager.getConversationType((User) collaboratorRef.get()),
                        new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder value) {
                                binderRef.set(value);
                                sendMessage.run();
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                // A failed lookup still goes on, with binderRef left null, so
                                // handleResult falls back to a relation or to creating a
                                // conversation.
                                sendMessage.run();
                            }
                        });

            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, errorMessage);
                // This is the only path in onCallStateUpdated that closes the screen before any
                // contact is attempted.
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Each resource is set to null after cleanup, so a second cleanup skips it. The handler is
        // dropped too, so this presenter is not attached again after cleanup.
        if (statusWatcher != null) {
            statusWatcher.refresh();
            statusWatcher = null;
        }

        if (membersWatcher != null) {
            // release ends the binder subscription that initialize started, so later removals no
            // longer reach this presenter.
            membersWatcher.release();
            membersWatcher = null;
        }

        if (handler != null) {
            // Removes only the timeout callback, unlike detachView, which clears everything posted
            // to the handler.
            handler.removeCallbacks(timeoutRunnable);
            handler = null;
            timeoutRunnable = null;
        }

        if (callTimer != null) {
            callTimer.cleanup();
            callTimer = null;
        }
    }

    /**
     * Chooses a target in priority order: an existing relation conversation, then a relation to a
     * user in another org, then a conversation created for the collaborator. directCall picks
     * between opening the target and sending message to it.
     */
    private void handleResult(final AtomicReference<BoardCollaborator> collaboratorRef, final AtomicReference<UserBinder> binderRef, final boolean directCall, final String message) {
        BoardCollaborator collaborator = collaboratorRef.get();
        UserRelation userRelation = null;
        // The relation lookup runs only when the collaborator's org id differs from the current
        // user's. Within the same org, userRelation stays null.
        if (!android.text.TextUtils.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getOrgId(), collaborator.getOrgId())) {
            userRelation = MepCoreManager.getInstance().getStatus().getRelationById(collaborator.getUserId());
        }

        // A conversation found by queryMyRelationConversation takes priority even when a cross-org
        // relation exists.
        final UserBinder b = binderRef.get();
        if (b != null) {
            if (directCall) {
                if (view != null) {
                    view.showMeet(b);
                }
            } else {
                sendMessageToBinder(b, message);
            }
        } else if (userRelation != null) {
            if (directCall) {
                if (view != null) {
                    view.showChannel(userRelation);
                }
            } else {
                forwardToNewChannel(userRelation, message);
            }
        } else {
            // Reached when no conversation was found and either the collaborator shares the user's
            // org or no relation was found.
            forwardMessageToUser(message, directCall, collaborator);
        }
    }

    private void forwardToNewChannel(UserRelation userRelation, String message) {
        final EntityInteractor interactor = new UserRelationInteractorImpl();
        // Prepares the interactor with the SDK client before the channel request; the request's
        // result arrives as a chat id.
        interactor.sendRequest(ServiceLocator.getSdkClient(), null);
        interactor.updateFlagById(userRelation, false, new ResultCallback<String>() {
            @Override
            public void onSuccess(String chatID) {
                Log.i(TAG, "createAcmeChannel: chatID={}", chatID);
                // An empty chat id leaves the screen open with nothing sent. Otherwise a board
                // with only that id is enough to send into the chat.
                if (!TextUtils.isEmpty(chatID)) {
                    Board board = new Board();
                    board.setId(chatID);

                    final SessionInteractor interactor = new BinderFeedsInteractor();
                    interactor.init(board, null);
                    interactor.setContentHandler(MEPClientDelegate.getCustomContentHandler());
                    // The screen is dismissed whether the send succeeds or fails; the outcome only
                    // affects the log.
                    interactor.sendTextMessage(message, null, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            Log.i(TAG, "forwardTextMessage: success");
                            if (view != null) {
                                view.dismiss();
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMsg);

                            if (view != null) {
                                view.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "createAcmeChannel: errorCode={}, message={}", errorCode, errorMessage);

                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    /**
     * With directCall, a direct conversation is created and opened. Otherwise a conversation is
     * started for the contact and the current user, and message is posted to it.
     */
    private void forwardMessageToUser(final String message, boolean directCall, User user) {
        if (directCall) {
            // Only the id returned by the create call is set on a new UserBinder before it is
            // passed to showMeet.
            ConversationCreator.createDirectConversation(user, false, true, new ResultCallback<String>() {
                @Override
                public void onSuccess(String value) {
                    if (view != null) {
                        UserBinder b = new UserBinder();
                        b.setBinderId(value);
                        view.showMeet(b);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        } else {
            ChatSearchRequest request = new ChatSearchRequest();
            final String contactEmail = user.getEmail();
            final String contactId = user.getUserId();
            // The contact's user id is preferred; the email is used only when the id is empty, so
            // the request carries one kind of identifier.
            if (!TextUtils.isEmpty(contactId)) {
                request.setUserIds(new ArrayList<>());
                List<String> listIds = request.getUserIds();
                listIds.add(contactId);
            } else if (!TextUtils.isEmpty(contactEmail)) {
                request.setEmails(new ArrayList<>());
                List<String> listEmail = request.getEmails();
                listEmail.add(contactEmail);
            }
            final BoardFlowService boardFlowService = MyProfileInteractorImpl.getInstance();
            final String myEmail = boardFlowService.getCurrentUser().getEmail();
            final String myUserId = boardFlowService.getCurrentUser().getUserId();
            List<String> emails = request.getEmails();
            // The current user is added using the same kind of identifier as the contact, unless
            // already present. For example, contact id u2 and own id u1 give user ids [u2, u1],
            // while contact id u1 stays [u1].
            if (emails == null || emails.isEmpty()) {
                List<String> ids = request.getUserIds();
                boolean mittedMyId = false;
                for (String id : ids) {
                    if (id.equals(myUserId)) {
                        mittedMyId = true;
                        break;
                    }
                }
                if (!mittedMyId) {
                    ids.add(myUserId);
                }
            } else {
                boolean mittedMyEmail = false;
                for (String email : emails) {
                    if (email.equals(myEmail)) {
                        mittedMyEmail = true;
                        break;
                    }
                }
                if (!mittedMyEmail) {
                    emails.add(myEmail);
                }
            }
            // The conversation is started from a one-off interactor instead of membersWatcher.
            new UserBindersInteractorImpl().startConversation(request, false, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder value) {
                    // An empty message skips sending, and the screen is not dismissed on this
                    // path.
                    if (!TextUtils.isEmpty(message)) {
                        final SessionInteractor interactor = new BinderFeedsInteractor();
                        Board board = new Board();
                        board.setId(value.getBinderId());
                        interactor.init(board, null);
                        interactor.setContentHandler(MEPClientDelegate.getCustomContentHandler());
                        interactor.sendTextMessage(message, null, null, null, null, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void value) {
                                Log.i(TAG, "forwardTextMessage: success");
                                if (view != null) {
                                    view.dismiss();
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMsg) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMsg);

                                if (view != null) {
                                    view.dismiss();
                                }
                            }
                        });
                    }
                }

                // A failure to start the conversation closes the screen without sending anything.
                @Override
                public void onError2(int errorCode, String errorMessage) {

                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    private void sendMessageToBinder(UserBinder binder, String message) {
        // On success the screen stays open and shows that the message was sent; only a failure
        // dismisses it.
        MeetUtil.sendMeetInvitationToWorkspace(binder.getBinderId(), message, null, new BooleanCallback<Void>() {
            @Override
            public void onSuccess(Void value) {
                if (view != null) {
                    view.showMessageSent();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    private void dismissOnRsvpStatus(final int rsvpStatus) {
        // 10, 20 and 30 fall through to one dismiss, and any other status is ignored.
        switch (rsvpStatus) {
            case 10:
            case 20:
            case 30:
                if (view != null) {
                    view.dismiss();
                }
                break;
            default:
                break;
        }
    }

    private void joinMeet() {
        // The listener does nothing on state changes and only logs failures, so a failed join
        // leaves the screen open; only a successful join updates the view.
        LiveMeetManager.getInstance().joinScheduledMeet(meet, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {

            }

            @Override
            public void onJoinFailed(int error, String errorMessage) {
                Log.e(TAG, "onMeetJoinFailed: errCode={}, errMsg={}", error, errorMessage);
            }

            @Override
            public void onJoined(String params) {
                Log.i(TAG, "onMeetJoined: meetId={}", params);

                if (view != null) {
                    view.showMeetJoined();
                }
            }
        });
    }

    /**
     * Runs 30 s after attachView unless detachView or cleanup removed it first.
     */
    private void dismissOnTimeout() {
        if (view != null) {
            view.dismiss();
        }
    }
}
