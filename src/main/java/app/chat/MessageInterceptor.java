package app.chat;

import app.base.Parcelable2;
import app.conversation.Conversation;
import app.model2.Board;

/**
 * Takes over an outgoing message of a board. The interactor that calls it sends nothing itself;
 * the pending call travels in the last argument, so the interceptor can resume it.
 */
public interface MessageInterceptor {

    void intercept(Board board, Conversation message, Parcelable2 pending);
}
