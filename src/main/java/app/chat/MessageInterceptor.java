package app.chat;

import app.base.PendingCall;
import app.conversation.Conversation;
import app.model2.Board;

/**
 * Takes over an outgoing message of a board. The interactor that calls it sends nothing itself;
 * the pending call travels in the last argument, so the interceptor can resume it.
 */
public interface MessageInterceptor {

    void intercept(Board board, Conversation message, PendingCall pending);
}
