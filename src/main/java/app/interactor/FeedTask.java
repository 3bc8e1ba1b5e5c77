package app.interactor;

import java.util.List;

import app.chat.ChatSettings;

import app.base.PendingCall;

import app.conversation.Conversation;

public final class FeedTask implements PendingCall {
    public final ResultCallback callback;
    public final List ids;
    public final String boardId;
    public final Conversation session;
    public final String title;
    public final String message;
    public final TodoProfileInteractor owner;
    public final ChatSettings options;
    public final long timestamp;

    /**
     * Parameter names differ from the fields: mContext fills session, mode fills boardId, values
     * fills title, size fills ids, label fills message, filter fills timestamp, type fills
     * options, and dirty fills callback.
     */
    public FeedTask(TodoProfileInteractor db, Conversation mContext, String mode, String values, List size, String label, long filter, ChatSettings type, ResultCallback dirty) {
        this.owner = db;
        this.session = mContext;
        this.boardId = mode;
        this.title = values;
        this.ids = size;
        this.message = label;
        this.timestamp = filter;
        this.options = type;
        this.callback = dirty;
    }
}
