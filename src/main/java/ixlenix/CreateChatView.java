package ixlenix;

import app.model2.UserBinder;

/**
 * The new-chat screen as its presenter drives it: the created chat, or the error that stopped it.
 */
public interface CreateChatView {

    void onChatCreated(UserBinder binder);

    void onCreateChatFailed(int errorCode, String message);
}
