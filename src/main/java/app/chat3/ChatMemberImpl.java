/*
 * Wraps a board collaborator as a chat member, adding to the user model its access type,
 * membership status, object id and presence, all worked out once in the constructor from the
 * collaborator's flags and codes.
 */
package app.chat3;

import com.belrazo.util.Log;

import app.core.UserModel;
import app.model2.BoardCollaborator;

import app.entity.ChatContract;
import app.entity.ChatMemberContract;

public class ChatMemberImpl extends UserModel implements ChatMemberContract {

    private final ChatMemberContract.Presence status;
    private final ChatContract.AccessType memberAccessType;
    private final ChatContract.MemberStatus memberStatus;
    private final String chatId;

    public ChatMemberImpl(BoardCollaborator collaborator) {
        super(collaborator);
        memberAccessType = resolveAccessType(collaborator);
        memberStatus = resolveMemberStatus(collaborator);
        chatId = collaborator.getObjectId();
        status = resolveStatus(collaborator.getSocialStatus());
        Log.d("ChatMember", "ChatMemberImpl: chat id={}", chatId);
    }

    /**
     * Checks owner, then full access, then read-only, and the first that holds wins; an owner with
     * full access is OWNER, and a collaborator with none of the three is NONE.
     */
    private ChatContract.AccessType resolveAccessType(BoardCollaborator collaborator) {
        ChatContract.AccessType api3AccessType = ChatContract.AccessType.NONE;
        if (collaborator.isOwner()) {
            api3AccessType = ChatContract.AccessType.OWNER;
        } else if (collaborator.isFullAccess()) {
            api3AccessType = ChatContract.AccessType.EDITOR;
        } else if (collaborator.isReadOnly()) {
            api3AccessType = ChatContract.AccessType.VIEWER;
        }
        return api3AccessType;
    }

    private ChatContract.MemberStatus resolveMemberStatus(BoardCollaborator collaborator) {
        // Only status 0 makes a member; every other value, negative or positive, gives INVITED.
        ChatContract.MemberStatus api3MemberStatus = ChatContract.MemberStatus.INVITED;

        int state = collaborator.getStatus();
        if (state == 0) {
            api3MemberStatus = ChatContract.MemberStatus.MEMBER;
        }

        return api3MemberStatus;
    }

    /**
     * Maps the five listed presence codes to the enum. -1 is Unknown, but any other code, e.g.
     * 150, returns null, so readers of the status must allow for null.
     */
    private static ChatMemberContract.Presence resolveStatus(int status) {
        switch (status) {
            case -1:
                return ChatMemberContract.Presence.Unknown;
            case 100:
                return ChatMemberContract.Presence.Online;
            case 200:
                return ChatMemberContract.Presence.Busy;
            case 300:
                return ChatMemberContract.Presence.Offline;
            case 400:
                return ChatMemberContract.Presence.OutOfOffice;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return "ChatMemberImpl{" +
                "mMemberAccessType=" + memberAccessType +
                ", mMemberStatus=" + memberStatus +
                ", mChatId='" + chatId + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
