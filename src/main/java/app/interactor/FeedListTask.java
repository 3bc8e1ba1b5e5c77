package app.interactor;

import app.workflow.Callback;

import java.util.List;

import app.chat.ChatSettings;

import app.conversation.Conversation;

public final class FeedListTask implements Callback {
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
     * Parameter names differ from the fields: db fills owner, size fills title, type fills ids,
     * mode fills message, values fills timestamp, name fills session, mContext fills options, and
     * provider fills callback.
     */
    public FeedListTask(TodoProfileInteractor db, String boardId, String size, List type, String mode, long values, Conversation name, ChatSettings mContext, ResultCallback provider) {
        this.owner = db;
        this.boardId = boardId;
        this.title = size;
        this.ids = type;
        this.message = mode;
        this.timestamp = values;
        this.session = name;
        this.options = mContext;
        this.callback = provider;
    }
}
