package app.controller;

import app.entity.ChatContract;
import app.model2.User;

/**
 * Asked by a chat controller whether the given user may be opened from the given chat.
 */
public interface NavigatorContract {
    boolean canOpen(ChatContract chat, User user);
}
