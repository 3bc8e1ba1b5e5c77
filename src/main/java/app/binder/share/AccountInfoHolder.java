package app.binder.share;

import app.interactor.BoardCreator;
import app.interactor.ResultCallback;
import app.model2.BoardCollaborator;
import app.model2.GroupMember;

import java.util.List;

/**
 * Holds the members of a conversation for its share screen: loads them on reload and hands them to
 * the listener, invites a requesting user (as a client or not), and sends an invitation again (by
 * SMS to a member known only by phone, else by email). Nothing reaches the listener after release.
 */
public class AccountInfoHolder {

    private final BoardCreator board;
    private MeetEditModel listener;

    public AccountInfoHolder(BoardCreator board, MeetEditModel listener) {
        this.board = board;
        this.listener = listener;
    }

    public void reload() {
        board.getMembers(new ResultCallback<List<BoardCollaborator>>() {
            @Override
            public void onSuccess(List<BoardCollaborator> members) {
                if (listener != null) {
                    listener.onUsersChanged(members);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }

    /** The callback hears the invited user's id. */
    public void inviteUser(BoardCollaborator user, boolean isClient, final ResultCallback<String> callback) {
        board.inviteRequestingUser(user, isClient, new ResultCallback<GroupMember>() {
            @Override
            public void onSuccess(GroupMember member) {
                callback.onSuccess(member != null ? member.getUserId() : user.getUserId());
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }

    public void resendInvitation(BoardCollaborator member, ResultCallback<Void> callback) {
        board.resendInvitation(member.getUserId(), AccountInfo.invitationType(member), callback);
    }

    public void release() {
        listener = null;
    }
}
