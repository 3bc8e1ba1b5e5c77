/*
 * Opens or creates a chat channel (a UserBinder) for a contact and reports the outcome to a
 * ChannelView. initialize must run before any other call: it builds both interactors, sends the
 * relation request and registers syncListener, and cleanup undoes that. Every asynchronous
 * callback checks view for null, because detachView can clear it while a request is still in
 * flight. Each creation path that succeeds loads the board by id through loadChannel and shows it.
 * Welcome messages go through the static sendWelcomeMessage, which WelcomeCallback also calls.
 */
package app.channel;

import android.text.TextUtils;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import app.interactor.AppContext;
import app.core.InteractorFactory;
import app.interactor.BinderFeedsInteractor;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.GroupInteractor;
import app.interactor.MxTag;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.UserRelationInteractorImpl;
import app.livechat.MEPClientDelegate;
import app.media2.BinderUtil;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.Presenter;
import app.res.R;
import app.workflow.ServiceLocator;

import com.belrazo.util.Log;

import java.util.List;

public class ChannelPresenter implements Presenter<ChannelView, Void> {

    private static final String TAG = "ChannelContract";

    /**
     * Package-private so WelcomeCallback can read it; it is null until attachView runs and again
     * after detachView.
     */
    ChannelView view;


    /**
     * Set in initialize and never cleared, so the two check methods need initialize to have run
     * first.
     */
    private GroupInteractor contactManager;
    /**
     * Null before initialize and after cleanup; the methods that use it either test for null or go
     * through createChannelOnServer, which tests for it.
     */
    private UserRelationInteractorImpl channelManager;

    /**
     * Returns the first active binder whose board is a channel, whose social type matches, and
     * whose resolved meet peer has the relation's user id. It returns null for a null list or when
     * no binder matches.
     */
    private UserBinder findRelationChannel(final List<UserBinder> binders, final int socialType, final UserRelation userRelation) {
        if (null != binders) {
            for (UserBinder binder : binders) {
                if (binder.isInactive()) {
                    continue;
                }
                // Binders with no resolvable peer contact are skipped by the null test before any
                // getter runs on the contact.
                final BoardCollaborator meetPeerContact = BinderUtil.resolveMeetPeerContact(binder);
                if (null != meetPeerContact && BinderUtil.isChannelMeet(binder) && binder.getBoard().isChannel()
                        && binder.getSocialType() == socialType && TextUtils.equals(meetPeerContact.getUserId(), userRelation.getUserId())) {
                    return binder;
                }
            }
        }
        return null;
    }

    /**
     * Creation happens in two chained steps: createWithOwner makes the relation, then
     * updateFlagById with false yields the board id. Only after that does the welcome message go
     * out and the channel load; an error at either step reaches the view.
     */
    private void createDirectChannel(final String displayName, final String firstName, final String lastName,
                                     final String email, final String phone, final String welcomeMessage) {
        channelManager.createWithOwner(displayName, firstName, lastName, email,
                "", phone, null,
                new ResultCallback<UserRelation>() {
                    @Override
                    public void onSuccess(UserRelation result) {
                        // A null relation ends the flow silently, so the view gets neither a
                        // channel nor an error.
                        if (result == null) {
                            return;
                        }
                        channelManager.updateFlagById(result, false, new ResultCallback<String>() {
                            @Override
                            public void onSuccess(String boardId) {
                                sendWelcomeMessage(boardId, welcomeMessage);
                                loadChannel(boardId);
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                if (view != null) {
                                    view.showError(errorCode, errorMessage);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.showError(errorCode, errorMessage);
                        }
                    }
                });
    }

    private void createInternalChannel(final String welcomeMessage, final UserRelation userRelation) {
        Log.d(TAG, "createAcmeChannel: ");
        // The same fallback serves both outcomes of the lookup below: no existing conversation, or
        // a failed query.
        final Runnable r = () -> joinChannel(userRelation, welcomeMessage);
        MepCoreManager.getInstance().getMessageManager().queryMyRelationConversation(userRelation.getUserId(), 1, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                // An existing conversation is shown directly without a reload, but it still
                // receives the welcome message.
                if (binder != null) {
                    sendWelcomeMessage(binder.getBoardId(), welcomeMessage);
                    if (view != null) {
                        view.showChannel(binder);
                    }
                } else {
                    r.run();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                r.run();
            }
        });
    }

    /**
     * Looks for an existing channel among the relation's binders fetched with type 6. If none
     * matches, it creates one on the server from the relation's fields. No welcome message is sent
     * on this path.
     */
    private void createSocialChannel(final int socialType, final UserRelation userRelation) {
        Log.d(TAG, "createSocialChannel: ");
        MepCoreManager.getInstance().getMessageManager().getBindersByType(userRelation.getUserId(), 6, new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> binders) {
                final UserBinder binder = findRelationChannel(binders, socialType, userRelation);
                Log.d(TAG, "createChannel(), relationBinder={}", binder);
                if (binder == null) {
                    // The relation's user id is passed along here, unlike createChannel, which
                    // passes null.
                    createChannelOnServer(userRelation.getEmail(), userRelation.getDisplayName(),
                            userRelation.getFirstName(), userRelation.getLastName(), userRelation.getPhoneNumber(),
                            userRelation.getUserId(), socialType, new ResultCallback<String>() {
                                @Override
                                public void onSuccess(String boardId) {
                                    loadChannel(boardId);
                                }

                                @Override
                                public void onError2(int errorCode, String errorMessage) {
                                    if (view != null) {
                                        view.showError(errorCode, errorMessage);
                                    }
                                }
                            });
                } else {
                    if (view != null) {
                        view.showChannel(binder);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * When channelManager is null the callback is never invoked, so the caller's view receives no
     * channel and no error.
     */
    private void createChannelOnServer(final String email, final String displayName, final String firstName, final String lastName, final String phoneNumber, final String userId, final int socialType, final ResultCallback<String> callback) {
        if (channelManager != null) {
            channelManager.createSocialChannel(email, displayName, firstName, lastName, phoneNumber, userId, socialType, callback);
        }
    }

    /**
     * With no channelManager (release() clears it) nothing is sent.
     */
    private void joinChannel(final UserRelation userRelation, final String welcomeMessage) {
        if (channelManager == null) {
            return;
        }
        // Does the same as the inner callback in createDirectChannel: welcome message, then
        // loadChannel on success, and the error to the view on failure.
        final ResultCallback<String> callback = new WelcomeCallback(this, welcomeMessage);
        channelManager.updateFlagById(userRelation, false, callback);
    }

    /**
     * Package-private so WelcomeCallback can call it; each call fetches the binder through a newly
     * created binder interactor.
     */
    final void loadChannel(final String boardId) {
        InteractorFactory.getInstance().createBinderInteractor().getBinderById(boardId, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (view != null) {
                    view.showChannel(userBinder);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Kept as a field so cleanup removes the same instance that initialize registered.
     */
    AclManager.Listener syncListener = new AclManager.Listener() {
        @Override
        public void onChanged() {
            if (view != null) {
                view.onSyncCompleted();
            }
        }
    };

    /**
     * Static so WelcomeCallback can call it without the presenter's state. The board is attached
     * to a fresh interactor whenever the account flag is on, but a comment is posted only for a
     * non-empty message. Its result is only logged, never shown in the view.
     */
    static void sendWelcomeMessage(final String boardId, final String welcomeMessage) {
        if (MepCoreManager.getInstance().getSessionManager().getAccountInfo().isWelcomeEnabled()) {
            final SessionInteractor interactor = new BinderFeedsInteractor();
            // A Board carrying only the id is enough for the interactor to address the target
            // conversation.
            final Board board = new Board();
            board.setBoardId(boardId);
            interactor.attachBoard(board, null);
            interactor.setInterceptor(MEPClientDelegate.getCustomContentHandler());
            if (!TextUtils.isEmpty(welcomeMessage)) {
                interactor.createInstantComment(welcomeMessage, null, null, null, null,
                        new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.i(TAG, "forwardTextMessage: success");
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMessage);
                            }
                        });
            }
        } else {
            Log.d(TAG, "sendWelcomeMessage: welcome message disabled.");
        }
    }

    /**
     * Uses the value of the first profile tag keyed "invitation_message". A missing tag list, no
     * matching tag, or an empty value all fall back to the default resource string.
     */
    void loadInvitationMessage() {
        String invitationMessage = null;
        final List<MxTag> tags = MyProfileInteractorImpl.getInstance().getFlows();
        if (tags != null) {
            for (final MxTag tag : tags) {
                if (TextUtils.equals("invitation_message", tag.getKey())) {
                    invitationMessage = tag.getValue();
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(invitationMessage)) {
            invitationMessage = AppContext.getResourceString(R.string.default_invitation_message);
        }
        if (view != null) {
            view.showInvitationMessage(invitationMessage);
        }
    }

    /**
     * socialType 0 creates a direct channel and sends the welcome message. Any other type creates
     * the channel on the server with a null user id and never sends the welcome message. The
     * address argument reaches the phone-number parameter in both branches.
     */
    public void createChannel(final String displayName, final String firstName, final String lastName, final String email, final String address, final int socialType, final String welcomeMessage) {
        Log.d(TAG, "createChannel(). firstName={}, lastName={}, type={}, msg={}",
                firstName, lastName, socialType, welcomeMessage);
        if (socialType == 0) {
            // Only the direct branch needs this check; the other branch relies on the one inside
            // createChannelOnServer.
            if (channelManager == null) {
                return;
            }
            createDirectChannel(displayName, firstName, lastName, email, address, welcomeMessage);
        } else {
            createChannelOnServer(email, displayName, firstName, lastName, address, null, socialType, new ResultCallback<String>() {
                @Override
                public void onSuccess(String boardId) {
                    loadChannel(boardId);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * The interactors are created before sendRequest and before the listener registration, because
     * syncListener callbacks and later calls assume channelManager exists.
     */
    public void initialize(final Void parameter) {
        channelManager = new UserRelationInteractorImpl();
        contactManager = new BizGroupInteractorImpl();
        channelManager.sendRequest(ServiceLocator.getSdkClient(), null);
        MepCoreManager.getInstance().getNotificationManager().addUserBoardListener(syncListener);
    }

    /**
     * The invitation message is loaded at once, so the view must be ready to display it as soon as
     * it is attached.
     */
    public void attachView(final ChannelView view) {
        this.view = view;
        loadInvitationMessage();
    }

    public void createChannelForUser(final User user, final int socialType, final String welcomeMessage) {
        Log.d(TAG, "createChannel(), userObject={}, type={}", user, socialType);

        // Looks the relation up by user id; its presence chooses between reusing relation data and
        // creating from the User's own fields.
        final UserRelation userRelation = MepCoreManager.getInstance().getStatus().getRelationById(user.getUserId());
        Log.d(TAG, "createChannel(),userRelation={}", userRelation);
        if (userRelation != null) {
            if (socialType == 0) {
                createInternalChannel(welcomeMessage, userRelation);
            } else {
                createSocialChannel(socialType, userRelation);
            }
        } else {
            // No known relation: the channel is created from the User's fields, and welcomeMessage
            // is not used.
            createChannelOnServer(user.getEmail(), user.getDisplayName(), user.getFirstName(),
                    user.getLastName(), user.getPhoneNumber(), user.getUserId(), socialType, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String boardId) {
                            loadChannel(boardId);
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.showError(errorCode, errorMessage);
                            }
                        }
                    });
        }
    }


    public void checkEmailRegistered(final String email) {
        contactManager.checkEmailRegistered3(email,
                new ResultCallback<GroupMember>() {
                    @Override
                    public void onSuccess(GroupMember result) {
                        Log.i(TAG, "checkEmailRegistered() onCompleted, bizGroupMember={}", result);
                        if (view != null) {
                            view.onMemberChecked(result);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.d(TAG, "checkEmailRegistered() onError, errorCode={}, message={}", errorCode, errorMessage);
                        // Errors reach the view as a null member, the same way a null success
                        // result would.
                        if (view != null) {
                            view.onMemberChecked(null);
                        }
                    }
                });
    }

    @Override
    public void cleanup() {
        // init() runs on the interactor before the reference is dropped; the null check keeps a
        // second cleanup from failing.
        if (channelManager != null) {
            channelManager.init();
            channelManager = null;
        }
        // cleanup leaves view untouched; detachView clears it separately.
        MepCoreManager.getInstance().getNotificationManager().removeUserBoardListener(syncListener);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Same contract as checkEmailRegistered: a lookup error reaches the view as a null member.
     */
    public void checkPhoneNumberRegistered(final String phoneNumber) {
        contactManager.checkPhoneNumberRegistered3(phoneNumber,
                new ResultCallback<GroupMember>() {
                    @Override
                    public void onSuccess(GroupMember result) {
                        Log.i(TAG, "checkPhoneNumberRegistered() onCompleted, bizGroupMember={}", result);
                        if (view != null) {
                            view.onMemberChecked(result);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.d(TAG, "checkPhoneNumberRegistered() onError, errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.onMemberChecked(null);
                        }
                    }
                });
    }

}
