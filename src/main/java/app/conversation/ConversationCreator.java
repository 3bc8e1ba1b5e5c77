package app.conversation;

import android.text.TextUtils;

import java.util.ArrayList;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.model2.User;
import app.model2.UserBinder;
import app.request.ChatSearchRequest;

/**
 * Creates a chat with one peer user when the local chat feature is on, and reports the new
 * chat's board id: a direct conversation of the two users, or a group conversation (a binder named
 * after the peer, with the peer invited).
 */
public final class ConversationCreator {

    private ConversationCreator() {
    }

    /**
     * A direct conversation with the peer (by user id, else email). With includeSelf the current
     * user is named in the request too; notifyInvitees invites the peer directly.
     */
    public static void createDirectConversation(User peer, boolean notifyInvitees, boolean includeSelf,
                                                final ResultCallback<String> callback) {
        ChatSearchRequest request = toRequest(peer);
        if (includeSelf) {
            User self = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (request.getUserIds() != null) {
                if (!request.getUserIds().contains(self.getUserId())) {
                    request.getUserIds().add(self.getUserId());
                }
            } else if (request.getEmails() != null && !request.getEmails().contains(self.getEmail())) {
                request.getEmails().add(self.getEmail());
            }
        }
        new UserBindersInteractorImpl().startConversation(request, notifyInvitees, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder result) {
                if (callback != null) {
                    callback.onSuccess(result.getBoardId());
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    /** A binder named after the peer, with the peer invited into it. */
    public static void createGroupConversation(User peer, final ResultCallback<String> callback) {
        final ChatSearchRequest request = toRequest(peer);
        final UserBindersInteractorImpl service = new UserBindersInteractorImpl();
        service.createBinder(peer.getDisplayName(), new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(final UserBinder binder) {
                service.inviteMembers(binder, request, 200, null, false, false, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (callback != null) {
                            callback.onSuccess(binder.getBoardId());
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError2(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    /** The peer by user id, or by email when the id is empty. */
    private static ChatSearchRequest toRequest(User peer) {
        ChatSearchRequest request = new ChatSearchRequest();
        if (!TextUtils.isEmpty(peer.getUserId())) {
            request.setUserIds(new ArrayList<>());
            request.getUserIds().add(peer.getUserId());
        } else if (!TextUtils.isEmpty(peer.getEmail())) {
            request.setEmails(new ArrayList<>());
            request.getEmails().add(peer.getEmail());
        }
        return request;
    }
}
