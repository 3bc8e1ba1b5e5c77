package app.binder.share;

import android.text.TextUtils;

import app.binder2.ObjectListener;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.model2.BoardCollaborator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Invites people to a conversation through its board: adds a member, resends an invitation (by SMS
 * to a member known only by phone, else by email), and tells the listener of the members that the
 * board reports added until release.
 */
public class AccountInfo {

    private final BoardFlowApi board;
    private final ObjectListener<BoardCollaborator> memberListener;

    public AccountInfo(BoardFlowApi board, final ItemsListener listener) {
        this.board = board;
        memberListener = new ObjectListener<BoardCollaborator>() {
            @Override
            public void onLoaded(Collection<BoardCollaborator> data) {
            }

            @Override
            public void onCreated(Collection<BoardCollaborator> data) {
                listener.onItemsAdded(new ArrayList<>(data));
            }

            @Override
            public void onUpdated(Collection<BoardCollaborator> data) {
            }

            @Override
            public void onDeleted(Collection<BoardCollaborator> data) {
            }
        };
        board.addMemberListener(memberListener);
    }

    public void inviteMember(BoardCollaborator member, ResultCallback<Void> callback) {
        board.addMember(member, callback);
    }

    /** The callback hears the member's user id once the invitation is sent again. */
    public void resendInvitation(final BoardCollaborator member, boolean notify, final ResultCallback<String> callback) {
        board.resendInvitation(member.getUserId(), invitationType(member), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(member.getUserId());
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }

    /** How an invitation reaches the member: by SMS when only a phone number is known, else by email. */
    static String invitationType(BoardCollaborator member) {
        return TextUtils.isEmpty(member.getEmail()) && !TextUtils.isEmpty(member.getPhoneNumber()) ? "sms" : "email";
    }

    public void release() {
        board.removeMemberListener(memberListener);
    }
}
