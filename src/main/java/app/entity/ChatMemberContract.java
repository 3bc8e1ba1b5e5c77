package app.entity;

import app.user.ChatFileContract;

/**
 * A member of a chat, with its presence.
 */
public interface ChatMemberContract extends ChatFileContract {

    enum Presence {
        Unknown,
        Online,
        Busy,
        Offline,
        OutOfOffice
    }
}
