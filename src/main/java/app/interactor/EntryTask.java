/*
 * Immutable holder for the arguments of one entry call on a PageInteractorImpl, run as a Task. It
 * carries the same fields as EntryListTask but takes them in another order.
 */
package app.interactor;

import java.util.List;

import app.model2.Note;

import app.chat.ChatSettings;

import tasks.Task;

import app.conversation.Conversation;

public final class EntryTask implements Task {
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
     * Parameter names differ from the fields: type fills session, values fills boardId, size fills
     * title, filter fills ids, name fills message, options fills timestamp, boardId fills board,
     * and provider fills options.
     */
    public EntryTask(PageInteractorImpl db, Conversation type, String values, String size, List filter, String name, long options, Note boardId, ChatSettings provider, ResultCallback sortField) {
        this.owner = db;
        this.session = type;
        this.boardId = values;
        this.title = size;
        this.ids = filter;
        this.message = name;
        this.timestamp = options;
        this.board = boardId;
        this.options = provider;
        this.callback = sortField;
    }
}
