package com.belrazo.mepsdk.account;

import app.interactor.AppContext;

import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.interactor.AccountInteractor;
import app.interactor.AccountListInteractorImpl;
import app.interactor.BinderFeedsInteractor;
import app.interactor.BinderListInteractor;
import app.interactor.EntityInteractor;
import app.interactor.MultiMeetStatusInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.SessionManager;
import app.interactor.UserMeetsInteractor;
import app.interactor.UserRelationInteractorImpl;
import app.interactor.BoardFlowService;
import app.interactor.UserBindersInteractorImpl;
import app.livechat.MEPClientDelegate;
import app.media2.BinderLauncher;
import app.meet.call.CallPresenter;
import app.meet.call.CallView;
import app.model2.AccountEntity;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.MeetingEntity;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.util.MeetUtil;
import app.workflow.ServiceLocator;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import folder.BinderFolder;

import app.request.ChatSearchRequest;

import app.callback.BooleanCallback;

/**
 * Drives the incoming-meeting ring screen for one account session. The view may be detached at any
 * time, so every callback checks it for null before use.
 */
public class MultiMeetRingPresenter implements CallPresenter, SessionManager.SessionListener {
    private static final String TAG = "MultiMeetRingPresenter";
    private final String sessionKey;
    private AccountInteractor accountInteractor;
    private SessionManager meetStatusListener;
    private Handler handler = new Handler();
    private CallView view;
    private Runnable dismissRunnable = null;
    private long rsvpUpdatedTime = -1;
    private boolean joinedFromAnotherDevice;
    private MeetingEntity meet;
    private final AccountEntity account;

    /**
     * Registers this presenter for status events on the meet's key right away. The account is
     * looked up once by sessionKey and may be null, in which case the account-based checks below
     * return false.
     */
    public MultiMeetRingPresenter(@NonNull String sessionKey, @NonNull MeetingEntity meet) {
        this.sessionKey = sessionKey;
        this.meet = meet;
        meetStatusListener = new MultiMeetStatusInteractorImpl(sessionKey);
        meetStatusListener.join(meet.getMeetKey(), this);

        accountInteractor = new AccountListInteractorImpl();
        account = accountInteractor.findAccountById(sessionKey);
        Log.d(TAG, "MultiMeetRingPresenterImpl: mSessionKey={}", meet.getMeetKey());
    }

    /**
     * Retrieves the meet by key, then joins it as a scheduled meet. The callback may be null. If
     * no meet is delivered or launchBinderIfAllowed returns true, the method returns early and the
     * callback is never invoked.
     */
    static void joinMeetByKey(String accountId, String meetKey, final BooleanCallback<Void> callback) {
        Log.d(TAG, "acceptToJoinMeet: accountId={}, meetKey={}", accountId, meetKey);
        LiveMeetManager.getInstance().retrieveMeet(meetKey, true, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(@Nullable UserBinder userBinder) {
                if (userBinder == null) {
                    Log.w(TAG, "joinMeetByKey: invalid meet!");
                    return;
                }
                MeetUtil.showInviteDialog(userBinder);
                if (BinderLauncher.launchBinderIfAllowed(userBinder, AppContext.getAppContext())) {
                    return;
                }

                LiveMeetManager.getInstance().joinScheduledMeet(userBinder, new LiveMeetManager.MeetJoinListener() {
                    @Override
                    public void onJoinFailed(int errCode, String errMsg) {
                        Log.e(TAG, "joinScheduledMeet: errCode={}, errMsg={}", errCode, errMsg);
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                    }

                    @Override
                    public void onJoined(@Nullable String meetId) {
                        Log.i(TAG, "joinScheduledMeet: meetId={}", meetId);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onStateChanged(@NonNull LiveMeetManager.PersonalRoomState state) {

                    }
                });
            }

            @Override
            public void onError2(int errCode, @NonNull String errMsg) {
                Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    private void dismissView() {
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * Only these three status values close the screen. Any other value leaves it open.
     */
    private void dismissIfRsvpFinished(int newStatus) {
        if (newStatus == 10 || newStatus == 20 || newStatus == 30) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    /**
     * Resolves the relation to a chat id first, then posts the text there. When the returned id is
     * empty, nothing is sent and the view stays open. Once a send is attempted, the screen is
     * dismissed whether it succeeds or fails.
     */
    private void forwardToChannel(@NonNull UserRelation chat, @NonNull final String text) {
        EntityInteractor request = new UserRelationInteractorImpl();
        request.sendRequest(ServiceLocator.getSdkClient(), null);
        request.updateFlagById(chat, false, new ResultCallback<String>() {
            @Override
            public void onSuccess(@Nullable String chatId) {
                Log.i(TAG, "createBelrazoChannel: chatID={}", chatId);
                if (!TextUtils.isEmpty(chatId)) {
                    Board board = new Board();
                    board.setId(chatId);
                    SessionInteractor messageRequest = new BinderFeedsInteractor();
                    messageRequest.attachBoard(board, null);
                    messageRequest.setInterceptor(MEPClientDelegate.getCustomContentHandler());
                    messageRequest.createInstantComment(text, null, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(TAG, "forwardTextMessage: success");
                            if (MultiMeetRingPresenter.this.view != null) {
                                MultiMeetRingPresenter.this.view.dismiss();
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                            if (MultiMeetRingPresenter.this.view != null) {
                                MultiMeetRingPresenter.this.view.dismiss();
                            }
                        }
                    });
                }

            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, message);
                if (MultiMeetRingPresenter.this.view != null) {
                    MultiMeetRingPresenter.this.view.dismiss();
                }
            }
        });
    }

    /**
     * With existing set, the one-on-one chat with the user is opened and shown. Otherwise a new
     * chat is created containing the user and the current user, and the text is posted into it.
     */
    private void forwardToChat(@NonNull final String text, boolean existing, final BoardCollaborator user) {
        if (existing) {
            BinderFolder.openChat(user, false, true, new ResultCallback<String>() {
                @Override
                public void onSuccess(String binderId) {
                    if (MultiMeetRingPresenter.this.view != null) {
                        UserBinder userBinder = new UserBinder();
                        userBinder.setBinderId(binderId);
                        MultiMeetRingPresenter.this.view.showMeet(userBinder);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        } else {
            ChatSearchRequest request = new ChatSearchRequest();
            String email = user.getEmail();
            String userId = user.getUserId();
            // The user id takes precedence; the email is used only when there is no id.
            if (!TextUtils.isEmpty(userId)) {
                request.setUserIds(new ArrayList<>());
                request.getUserIds().add(userId);
            } else if (!TextUtils.isEmpty(email)) {
                request.setEmails(new ArrayList<>());
                request.getEmails().add(email);
            }
            BoardFlowService profile = MyProfileInteractorImpl.getInstance();
            String loginId = profile.getCurrentUser().getEmail();
            String userId2 = profile.getCurrentUser().getUserId();
            // The current user is added to whichever list was filled, unless already present. For
            // example, emails ["a@x"] with login "a@x" stay a single entry, while ["b@x"] becomes
            // ["b@x", "a@x"].
            List<String> emails = request.getEmails();
            if (emails != null && !emails.isEmpty()) {
                boolean found = false;
                for (String e : emails) {
                    if (e.equals(loginId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    emails.add(loginId);
                }
            } else {
                List<String> userIds = request.getUserIds();
                boolean found = false;
                for (String id : userIds) {
                    if (id.equals(userId2)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    userIds.add(userId2);
                }
            }
            new UserBindersInteractorImpl().startConversation(request, false, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(@Nullable UserBinder userBinder) {
                    // An empty text sends nothing, and the screen is not dismissed in that case.
                    if (userBinder != null && text != null && !TextUtils.isEmpty(text)) {
                        SessionInteractor request = new BinderFeedsInteractor();
                        Board board = new Board();
                        board.setId(userBinder.getBoardId());
                        request.attachBoard(board, null);
                        request.setInterceptor(MEPClientDelegate.getCustomContentHandler());
                        request.createInstantComment(text, null, null, null, null, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(TAG, "forwardTextMessage: success");
                                if (MultiMeetRingPresenter.this.view != null) {
                                    MultiMeetRingPresenter.this.view.dismiss();
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                if (MultiMeetRingPresenter.this.view != null) {
                                    MultiMeetRingPresenter.this.view.dismiss();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Posts the text into the binder's workspace. On success the view shows that the message was
     * sent; on failure it is dismissed.
     */
    private void updateRsvp(final UserBinder binder, final String text) {
        MeetUtil.sendMeetInvitationToWorkspace(binder.getBoardId(), text, null, new BooleanCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showMessageSent();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    @Override
    public void onProgress(int recipientCount, long rsvpUpdatedTime) {
        Log.i(TAG, "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", recipientCount, this.rsvpUpdatedTime, rsvpUpdatedTime);
        if (recipientCount == 20) {
            if (view != null) {
                view.dismiss();
            }
        } else if (this.rsvpUpdatedTime != -1 && this.rsvpUpdatedTime != rsvpUpdatedTime) {
            onError(recipientCount);
        }
        this.rsvpUpdatedTime = rsvpUpdatedTime;
    }

    @Override
    public void onError(int newStatus) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", newStatus);
        dismissIfRsvpFinished(newStatus);
    }

    @Override
    public void onMeetingNameUpdated(String meetKey) {
        Log.d(TAG, "acceptToJoinMeet: ");
        joinMeetByKey(sessionKey, meetKey, new BooleanCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showMeetJoined();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "internalAcceptToJoinMeet: errCode={}, errMsg={}", errCode, errMsg);
            }
        });
    }

    @Override
    public void onCallStateUpdated(final String text, final boolean existing) {
        BinderListInteractor call = new UserMeetsInteractor();
        if (meet != null) {
            call.updateBinderStatus(meet.getId(), meet.hasCallFlag() ? 20 : 30, new ResultCallback<Void>() {
                private void handleResult(AtomicReference<BoardCollaborator> userRef, AtomicReference<UserBinder> binderRef, boolean existing, String text) {
                    BoardCollaborator member = userRef.get();
                    UserRelation chat = null;
                    // The conversation is looked up only when the current user and the member
                    // differ in internal status. Otherwise chat stays null.
                    if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser() != member.isInternalUser()) {
                        chat = MepCoreManager.getInstance().getStatus().getRelation(member.getUserId());
                    }
                    UserBinder binder = binderRef.get();
                    // Precedence is an existing binder, then a conversation, then a newly created
                    // chat. existing picks showing the target over sending text to it.
                    if (binder != null) {
                        if (existing) {
                            if (view != null) {
                                view.showMeet(binder);
                            }
                        } else {
                            updateRsvp(binder, text);
                        }
                    } else if (chat != null) {
                        if (existing) {
                            if (view != null) {
                                view.showChannel(chat);
                            }
                        } else {
                            forwardToChannel(chat, text);
                        }
                    } else {
                        forwardToChat(text, existing, member);
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    // Uses the first member who is not the current user and is read-only. If none
                    // exists, the method returns without dismissing the view.
                    List<BoardCollaborator> members = meet.getBoard().getMembers();
                    final AtomicReference<BoardCollaborator> userRef = new AtomicReference<>();
                    for (BoardCollaborator member : members) {
                        if (!member.isMyself2() && member.isReadOnly()) {
                            userRef.set(member);
                            break;
                        }
                    }
                    if (userRef.get() == null) {
                        return;
                    }
                    // The holders stay final so the lambda can capture them, and the fetch result
                    // can be written into them later. On a fetch error binderRef stays null, so
                    // handleResult falls through to the conversation or chat path.
                    final AtomicReference<UserBinder> binderRef = new AtomicReference<>();
                    final Runnable handleResult = () -> handleResult(userRef, binderRef, existing, text);
                    MepCoreManager.getInstance().getMessageManager().fetchFirstMatching(userRef.get().getUserId(), ConversationManager.getConversationType(userRef.get()),
                            new ResultCallback<UserBinder>() {
                                @Override
                                public void onSuccess(@Nullable UserBinder userBinder) {
                                    binderRef.set(userBinder);
                                    handleResult.run();
                                }

                                @Override
                                public void onError2(int errorCode, String message) {
                                    handleResult.run();
                                }
                            });
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public boolean isPresenting() {
        // False when no account was found for the session key.
        boolean ret = account != null && account.isBasic();
        Log.d(TAG, "canShowDisplayID: ret={}", ret);
        return ret;
    }

    /**
     * Resets the per-ring state. handler is nulled here, and attachView and detachView dereference
     * it, so they must run before cleanup.
     */
    @Override
    public void cleanup() {
        joinedFromAnotherDevice = false;
        if (meetStatusListener != null) {
            meetStatusListener.start();
            meetStatusListener = null;
        }
        if (handler != null) {
            handler.removeCallbacks(dismissRunnable);
            handler = null;
            dismissRunnable = null;
        }
        rsvpUpdatedTime = -1;
    }

    @Override
    public void detachView() {
        this.view = null;
        // Also drops the pending 30-second auto-dismiss.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void initialize(@NonNull UserBinder userBinder) {
        meetStatusListener.stop();
        if (account != null) {
            Log.d(TAG, "initialize: read group data for account");
            account.readGroupObject(null);
        }
    }

    @Override
    public void attachView(@NonNull CallView view) {
        this.view = view;
        if (account != null) {
            view.setMyName(account.getGroupName());
        }
        // Closes the ring screen automatically after 30 seconds
        dismissRunnable = () -> dismissView();
        // Every attach posts a new runnable and overwrites the reference. An earlier pending one
        // is removed only by detachView.
        handler.postDelayed(dismissRunnable, 30000);
    }

    @Override
    public boolean shouldHideName(@NonNull User user) {
        // Returns false whenever no account was found.
        return account != null && (account.isPremium() || user.isInternalUser() || account.getSettings().isNameHidden());
    }

    @Override
    public void setMuted(boolean muted) {
        // The account is looked up again here instead of using the field. A null result means no
        // RSVP update is sent.
        boolean isUCMeet = meet.hasCallFlag();
        Log.d(TAG, "dismiss: mIsUCMeet={}, closeImmediately={}, mIsJoinedFromAnotherDevice={}", isUCMeet, muted, joinedFromAnotherDevice);
        AccountInteractor interactor = new AccountListInteractorImpl();
        AccountEntity account = interactor.findAccountById(sessionKey);
        // Meets with the call flag get status 20, unless the user already joined on another
        // device, in which case nothing is sent. Other meets always get 30. The current account
        // updates through the retrieved binder, and a background account updates through a meeting
        // entity fetched for its user id.
        if (isUCMeet && !joinedFromAnotherDevice) {
            if (account != null && account.isCurrentUser()) {
                Log.d(TAG, "dismiss: current account");
                LiveMeetManager.getInstance().retrieveMeet(meet.getMeetKey(), true, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(@Nullable UserBinder binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            interactor.updateAosmStatus(sessionKey, binder, 20, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, @NonNull String errMsg) {
                        Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            } else if (account != null) {
                Log.d(TAG, "dismiss: background account");
                LiveMeetManager.getInstance().retrieveMeetByAccount(account.getUserId(), meet.getMeetKey(), new ResultCallback<MeetingEntity>() {
                    @Override
                    public void onSuccess(@Nullable MeetingEntity meetingEntity) {
                        if (meetingEntity != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            interactor.updateAosmStatusForMeeting(sessionKey, meetingEntity, 20, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, @NonNull String errMsg) {
                        Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            }
        } else if (!isUCMeet) {
            if (account != null && account.isCurrentUser()) {
                Log.d(TAG, "dismiss: current account");
                LiveMeetManager.getInstance().retrieveMeet(meet.getMeetKey(), true, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(@Nullable UserBinder binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            interactor.updateAosmStatus(sessionKey, binder, 30, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, @NonNull String errMsg) {
                        Log.e(TAG, "dismiss: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            } else if (account != null) {
                Log.d(TAG, "dismiss: background account");
                LiveMeetManager.getInstance().retrieveMeetByAccount(account.getUserId(), meet.getMeetKey(), new ResultCallback<MeetingEntity>() {
                    @Override
                    public void onSuccess(@Nullable MeetingEntity meetingEntity) {
                        if (meetingEntity != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            interactor.updateAosmStatusForMeeting(sessionKey, meetingEntity, 30, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, @NonNull String errMsg) {
                        Log.e(TAG, "dismiss: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            }
        }
        // The dismissal does not wait for the RSVP update, which completes asynchronously. Only
        // muted decides whether the view closes.
        if (view != null && muted) {
            view.dismiss();
        }
    }

    @Override
    public void onReady() {
        Log.d(TAG, "onUserJoined: ");
        // This flag stops setMuted from sending an RSVP update for call-flag meets, until release
        // resets it.
        joinedFromAnotherDevice = true;
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public boolean isOneOneChat(User user) {
        // Returns false whenever no account was found.
        return account != null && (account.isBasic() || account.getSettings().isChatAllowed() || user.isMyself2());
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onUserDeclined: ");
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onMeetEnded: ");
        if (view != null) {
            view.onMeetEnded();
        }
    }
}
