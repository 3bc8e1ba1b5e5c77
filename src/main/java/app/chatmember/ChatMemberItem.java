package app.chatmember;

import app.entity.ChatMemberContract;

/**
 * A chat member together with how it changed (joined, updated or left); a chat controller's chat
 * list stream carries lists of these.
 */
public class ChatMemberItem {

    public enum ChangeType {
        JOINED,
        UPDATED,
        LEFT
    }

    private final ChangeType changeType;
    private final ChatMemberContract member;

    public ChatMemberItem(ChangeType changeType, ChatMemberContract member) {
        this.changeType = changeType;
        this.member = member;
    }
}
