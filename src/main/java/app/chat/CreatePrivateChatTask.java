/*
 * Opens a private chat with a peer user and reports the board or chat id through a
 * BooleanCallback<String>. execute first looks up an existing conversation with the peer, and
 * startChat runs whatever that lookup returns. startChat reuses a found conversation, or creates a
 * local direct or group conversation when LOCAL_CHAT is on. Otherwise guest users get a relation
 * plus channel, and everyone else gets a server conversation built from user ids or emails. Each
 * path reports through the callback only when it is non-null.
 */
package app.chat;

import android.text.TextUtils;

import app.config.BooleanResourceCache;
import app.interactor.BoardFlowService;
import app.interactor.BinderFeedsInteractor;
import app.interactor.EntityInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserRelationInteractorImpl;
import app.livechat.MEPClientDelegate;
import app.model2.Board;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.binder2.RelationManager;
import app.res.R;
import app.res.MEPClient;
import app.workflow.ServiceLocator;

import com.belrazo.util.Log;

import app.conversation.ConversationCreator;
import app.request.ChatSearchRequest;
import app.callback.BooleanCallback;

import java.util.ArrayList;
import java.util.List;

public class CreatePrivateChatTask extends CallbackTask<User, BooleanCallback<String>> {
    private RelationManager chatService = MepCoreManager.getInstance().getStatus();
    /**
     * Set by the lookup in execute and read by startChat; when it is non-null, its board id is
     * returned instead of creating anything.
     */
    private UserBinder existingConversation;
    /**
     * Handles relation creation and the follow-up flag update on the guest-user path.
     */
    private EntityInteractor relationService = new UserRelationInteractorImpl();

    public CreatePrivateChatTask(BooleanCallback<String> callback) {
        super(callback);
        // The request is sent once per task instance, before execute is called.
        this.relationService.sendRequest(ServiceLocator.getSdkClient(), null);
    }

    private void fetchConversation(User user, ResultCallback<UserBinder> callback) {
        // Looks up the first conversation matching the peer's user id and the conversation type
        // derived from that user.
        String userId = user.getUserId();
        MepCoreManager.getInstance().getMessageManager().fetchFirstMatching(userId, ConversationManager.getConversationType(user), callback);
    }

    /**
     * Second step of the guest path: it flags the relation made by createRelation and reports the
     * chat id returned for it.
     */
    private void createBelrazoChannel(UserRelation relation) {
        if (this.relationService != null) {
            // Passes false as the flag value; the String result is the chat id handed to the
            // callback.
            this.relationService.updateFlagById(relation, false, new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("CreatePrivateChat", "createBelrazoChannel: chatID={}", result);
                    if (CreatePrivateChatTask.this.callback != null) {
                        ((BooleanCallback) CreatePrivateChatTask.this.callback).onSuccess(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e("CreatePrivateChat", "createBelrazoChannel: errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                    if (CreatePrivateChatTask.this.callback != null) {
                        ((BooleanCallback) CreatePrivateChatTask.this.callback).onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    private void startPrivateChat(User user, String message) {
        // Builds the participant list from the peer's user id when it has one, else from the
        // email; a peer with neither leaves both lists unset.
        ChatSearchRequest request = new ChatSearchRequest();
        String email = user.getEmail();
        String userId = user.getUserId();
        if (TextUtils.isEmpty(userId)) {
            if (!TextUtils.isEmpty(email)) {
                request.setEmails(new ArrayList());
                request.getEmails().add(email);
            }
        } else {
            request.setUserIds(new ArrayList());
            request.getUserIds().add(userId);
        }
        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        String currentEmail = interactor.getCurrentUser().getEmail();
        String currentId = interactor.getCurrentUser().getUserId();
        List<String> emails = request.getEmails();
        // The id list is used when no email was added, which is always the case when the peer has
        // a user id.
        if (emails == null || emails.isEmpty()) {
            List<String> ids = request.getUserIds();
            boolean flag = false;
            // Adds the current user unless already listed, so the request holds both sides.
            // Example: peer id u1 and current id u2 give [u1, u2], size 2, and the chat starts. A
            // peer whose id equals u2 gives [u2], size 1, and onError(500, null) is sent.
            for (String item : ids) {
                if (item.equals(currentId)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                ids.add(currentId);
            }
            if (ids.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat user ids is less than one");
                if (this.callback != null) {
                    ((BooleanCallback) this.callback).onError(500, null);
                    return;
                }
                return;
            }
        } else {
            // Same rule for emails: the current user's email is appended unless present, and a
            // list of one means the peer is the current user.
            boolean flag2 = false;
            for (String emailItem : emails) {
                if (emailItem.equals(currentEmail)) {
                    flag2 = true;
                    break;
                }
            }
            if (!flag2) {
                emails.add(currentEmail);
            }
            if (emails.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat emails is less than one");
                if (this.callback != null) {
                    ((BooleanCallback) this.callback).onError(500, null);
                    return;
                }
                return;
            }
        }
        // Reached only when the request holds at least two participants.
        createConversation(request, message);
    }

    private void createConversation(ChatSearchRequest request, final String message) {
        UserBindersInteractorImpl service = new UserBindersInteractorImpl();
        service.startConversation(request, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder result) {
                // A non-blank message is trimmed and posted on the new board through a
                // BinderFeedsInteractor attached to it; a null or blank message skips this step.
                if (message != null && !TextUtils.isEmpty(message.trim())) {
                    SessionInteractor instantMeetComposer = new BinderFeedsInteractor();
                    Board board = new Board();
                    board.setBoardId(result.getBoardId());
                    instantMeetComposer.attachBoard(board, null);
                    instantMeetComposer.setInterceptor(MEPClientDelegate.getCustomContentHandler());
                    instantMeetComposer.createInstantComment(message.trim(), null, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.i("CreatePrivateChat", "forwardTextMessage: success");
                        }

                        @Override
                        public void onError2(int resultCode, String message) {
                            Log.e("CreatePrivateChat", "forwardTextMessage: errorCode={}, message={}", Integer.valueOf(resultCode), message);
                        }
                    });
                }
                // Success is reported right after the comment is sent, without waiting for its
                // result; comment failures are only logged.
                if (CreatePrivateChatTask.this.callback != null) {
                    ((BooleanCallback) CreatePrivateChatTask.this.callback).onSuccess(result.getBoardId());
                }
            }

            @Override
            public void onError2(int resultCode, String userMsg) {
                if (CreatePrivateChatTask.this.callback != null) {
                    ((BooleanCallback) CreatePrivateChatTask.this.callback).onError(resultCode, userMsg);
                }
            }
        });
    }

    private void createLocalChat(User user) {
        // With instant meet enabled, a direct conversation is created; otherwise a group
        // conversation is created for the same user. Both report the resulting id string.
        if (MEPClient.isInstantMeetEnabled()) {
            Log.d("CreatePrivateChat", "createLocalChat: create direct conversation");
            ConversationCreator.createDirectConversation(user, false, true, new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if (CreatePrivateChatTask.this.callback != null) {
                        ((BooleanCallback) CreatePrivateChatTask.this.callback).onSuccess(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (CreatePrivateChatTask.this.callback != null) {
                        ((BooleanCallback) CreatePrivateChatTask.this.callback).onError(errorCode, errorMsg);
                    }
                }
            });
            return;
        }
        ConversationCreator.createGroupConversation(user, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (CreatePrivateChatTask.this.callback != null) {
                    ((BooleanCallback) CreatePrivateChatTask.this.callback).onSuccess(result);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (CreatePrivateChatTask.this.callback != null) {
                    ((BooleanCallback) CreatePrivateChatTask.this.callback).onError(errorCode, errorMsg);
                }
            }
        });
    }

    private void createRelation(User user) {
        // A null peer is only logged; the callback is not called in this case.
        if (user == null) {
            Log.w("CreatePrivateChat", "createRelation: no peer user!");
            return;
        }
        if (this.relationService != null) {
            this.relationService.createWithOwner(user.getDisplayName(), user.getFirstName(), user.getLastName(), user.getEmail(), null, null, null, new ResultCallback<UserRelation>() {
                @Override
                public void onSuccess(UserRelation relation) {
                    Log.i("CreatePrivateChat", "createRelation: success");
                    // Success is not reported here yet; the chat id comes from
                    // createBelrazoChannel.
                    CreatePrivateChatTask.this.createBelrazoChannel(relation);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e("CreatePrivateChat", "createRelation: errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                    if (CreatePrivateChatTask.this.callback != null) {
                        ((BooleanCallback) CreatePrivateChatTask.this.callback).onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    private void startChat(User user) {
        // Order matters: a found conversation wins over every creation path, and the LOCAL_CHAT
        // flag is checked before the guest-user test.
        if (existingConversation != null) {
            if (callback != null) {
                ((BooleanCallback<String>) callback).onSuccess(existingConversation.getBoardId());
            }
        } else if (BooleanResourceCache.getInstance().isEnabled(R.bool.LOCAL_CHAT)) {
            createLocalChat(user);
        } else if (user.isGuestUser()) {
            createRelation(user);
        } else {
            startPrivateChat(user, null);
        }
    }

    @Override
    public void execute(User peerUser) {
        // 定义一个 Runnable 来处理启动聊天的逻辑
        Runnable startChatRunnable = new Runnable() {
            @Override
            public void run() {
                startChat(peerUser);
            }
        };

        // startChat runs after the lookup on both outcomes. A failed lookup leaves
        // existingConversation untouched, so a fresh task goes on to create a chat.
        fetchConversation(peerUser, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                // 查询到会话时，更新会话状态
                CreatePrivateChatTask.this.existingConversation = userBinder;
                startChatRunnable.run();
            }

            @Override
            public void onError2(int resultCode, String errorMsg) {
                // 查询失败时，仍然继续执行
                startChatRunnable.run();
            }
        });
    }
}
