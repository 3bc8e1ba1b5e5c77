/*
 * Immutable holder for the arguments of one entry-list call on a PageInteractorImpl, kept as
 * public final fields for the Callback that consumes them.
 */
package app.interactor;

import app.workflow.Callback;

import java.util.List;

import app.model2.Note;

import app.chat.ChatSettings;

import app.conversation.Conversation;

public final class EntryListTask implements Callback {
    public final Note board;
    public final String boardId;
    public final ResultCallback callback;
    public final List ids;
    public final long timestamp;
    public final String title;
    public final String message;
    public final PageInteractorImpl owner;
    public final Conversation session;
    public final ChatSettings options;

    /**
     * Parameter names differ from the fields: db fills owner, size fills title, type fills ids,
     * mode fills message, values fills timestamp, name fills board, mContext fills session,
     * provider fills options, and sortField fills callback.
     */
    public EntryListTask(PageInteractorImpl db, String boardId, String size, List type, String mode, long values, Note name, Conversation mContext, ChatSettings provider, ResultCallback sortField) {
        this.owner = db;
        this.boardId = boardId;
        this.title = size;
        this.ids = type;
        this.message = mode;
        this.timestamp = values;
        this.board = name;
        this.session = mContext;
        this.options = provider;
        this.callback = sortField;
    }
}
