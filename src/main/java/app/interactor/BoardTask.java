/*
 * Immutable holder that captures the arguments of one board call as public final fields, for later
 * use as a PendingCall.
 */
package app.interactor;

import java.util.List;

import app.model2.Note;

import app.chat.ChatSettings;

import app.base.PendingCall;

import app.conversation.Conversation;

public final class BoardTask implements PendingCall {
    public final ResultCallback callback;
    public final List ids;
    public final Note board;
    public final String boardId;
    public final String name;
    public final Conversation session;
    public final ChatSettings options;
    public final TodoProfileInteractor provider;

    /**
     * Parameter names differ from the fields they set: sortField fills provider, values fills
     * board, board fills boardId, id fills name, isDesc fills ids, and name fills callback.
     */
    public BoardTask(TodoProfileInteractor sortField, Conversation session, Note values, String board, String id, List isDesc, ChatSettings filterVal, ResultCallback name) {
        this.provider = sortField;
        this.session = session;
        this.board = values;
        this.boardId = board;
        this.name = id;
        this.ids = isDesc;
        this.options = filterVal;
        this.callback = name;
    }
}
